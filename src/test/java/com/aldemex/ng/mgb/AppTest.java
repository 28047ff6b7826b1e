package com.aldemex.ng.mgb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.apps.MGB.MGBConnectivityFacade;
import com.aldemex.communications.context.AndroidCommunicationsContext;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.syrorel.utils.DBAdapter;

/**
 * Base of the app's tests: resets the program's static state, serves a copy of the bundled data
 * from the content server stand-in, points the app at it through the library's stored endpoint,
 * and starts the program from Main as a device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ContentServer server;
	protected File content;

	/**
	 * Released adapters stay referenced: DBAdapter's finalizer releases whichever adapter is
	 * current, so a collected old one would close the next test's database.
	 */
	static final java.util.List<DBAdapter> RETIRED = new java.util.ArrayList<DBAdapter>();

	public static void releaseDatabase() {
		if (DBAdapter.me != null)
			RETIRED.add(DBAdapter.me);
		DBAdapter.release();
	}

	/** The program's static state, as a new process finds it. */
	protected static void resetStatics() throws Exception {
		releaseDatabase();
		if (CustomActivity.dcache != null)
			CustomActivity.dcache.stopThread();
		CustomActivity.dcache = null;
		CustomActivity.finishing = false;
		Field shared = MGBConnectivityFacade.class.getDeclaredField("_pzfSharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
	}

	/**
	 * The test's resumed screens with a slide timer (Inicio, AgendaCalendar). Their timers are
	 * stopped after it, as else they post into the main looper while the next test starts.
	 */
	final java.util.List<Activity> timed = new java.util.ArrayList<Activity>();

	@Before
	public void resetAndServe() throws Exception {
		resetStatics();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity a) {
				if (a instanceof Inicio || a instanceof AgendaCalendar)
					timed.add(a);
			}

			public void onActivityCreated(Activity a, android.os.Bundle b) {
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
		content = Files.createTempDirectory("content").toFile();
		copy(new File("src/main/data").toPath(), content.toPath());
		// The data's media addresses name port 8642 on this machine
		try {
			server = new ContentServer(8642, content);
		} catch (java.net.BindException e) {
			server = new ContentServer(0, content);
		}
		server.start();
		new AndroidCommunicationsContext(RuntimeEnvironment.getApplication(), "ARTEMPUS").getPersonalStorage()
				.setConfigurationParameter(ConnectivityFacade.__WB_SERVER_ENDPOINT, "http://localhost:" + server.getPort() + "/server");
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		for (Activity a : timed) {
			java.lang.reflect.Method stop = a.getClass().getDeclaredMethod("stopTimer");
			stop.setAccessible(true);
			stop.invoke(a);
		}
		if (CustomActivity.dcache != null)
			CustomActivity.dcache.stopThread();
	}

	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Runs the main looper for that much clock time, letting background threads work between steps. */
	protected static void idle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(2);
		}
	}

	/** Waits until the activity starts another one, and builds that one. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
		Intent intent = null;
		for (int i = 0; i < 2000 && intent == null; i++) {
			idle(50);
			intent = shadowOf(from).getNextStartedActivity();
		}
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("expected " + expected.getSimpleName() + ", started " + intent);
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Starts the program at its launcher activity and runs the splash until the home screen shows. */
	protected Inicio launch() throws InterruptedException {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		while (true) {
			Intent intent = null;
			for (int i = 0; i < 2000 && intent == null; i++) {
				idle(50);
				intent = shadowOf(main.get()).getNextStartedActivity();
			}
			if (intent == null)
				throw new AssertionError("Main opened nothing");
			// A first start has no stored language yet, so Main's resume sends it back to Main once.
			if (!intent.getComponent().getClassName().equals(Main.class.getName()))
				return Robolectric.buildActivity(Inicio.class, intent).setup().get();
			// The finished Main is destroyed, as on a device, where its splash, no longer drawn, never
			// ends. Robolectric runs the animations of a window that is gone, so its splash steps
			// are dropped: else it would open a second Inicio.
			main.pause().stop().destroy();
			main.get().handler.removeCallbacksAndMessages(null);
			main = Robolectric.buildActivity(Main.class, intent).setup();
		}
	}

	/** Changes the installed data as the tables could hold it, e.g. a row without images. */
	protected static void sql(String statement) {
		DBAdapter.me.open(false);
		DBAdapter.me.execSQL(statement);
		DBAdapter.me.close();
	}

	/** A view's background colour. */
	protected static int background(View v) {
		return ((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor();
	}

	protected static void click(Activity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		idle(100);
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((android.widget.TextView) root.findViewById(id)).getText().toString();
	}
}
