/*
 * Each test gets a local HttpServer on a free port, started in startServer and stopped in
 * stopServer. await() idles the main looper and sleeps until a condition holds, for up to 400
 * rounds of 25 ms (about 10 s), then asserts the condition. serve() answers one path with a fixed
 * body. told() builds a download block that records the reply code it runs with, first setting the
 * slot to -1 so a test can wait for that value to change.
 */
package org.syrorel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.bellevan.mgb.R;
import com.sun.net.httpserver.HttpServer;
import com.syrorel.compat.Compatibility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The utilities as their callers use them: the download cache against a local HTTP server, the
 * dialog, the screen size, files, zip and NetUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	HttpServer http;
	String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base.
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.start();
		base = "http://localhost:" + http.getAddress().getPort();
	}

	@After
	public void stopServer() {
		http.stop(0);
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	static void serve(HttpServer http, String path, byte[] body) {
		http.createContext(path, x -> {
			// The length is sent before the body, so the client reads exactly body.length bytes.
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
	}

	/** A download block that records the reply it is posted with. */
	static DownloadCache.RunnableDownCache told(DownloadCache cache, int[] reply) {
		// The slot is reused across downloads, so each new block resets it to the not-yet-replied
		// marker.
		reply[0] = -1;
		return cache.new RunnableDownCache() {
			public void run() {
				reply[0] = bloque.reply;
			}
		};
	}

	@Test
	public void downloadCacheKeepsWholeFilesRedirectsAndItsQueue() throws Exception {
		DownloadCache cache = new DownloadCache(RuntimeEnvironment.getApplication(), DownloadCache.SAVETO_INTERNAL);
		// The cache works on its own thread, started here and stopped with stopThread at the end.
		cache.start();
		Handler main = new Handler(Looper.getMainLooper());
		int[] reply = new int[1];

		// a body cut off midway leaves no file to be served from the cache
		try (ServerSocket cut = new ServerSocket(0)) {
			Thread cutter = new Thread(() -> {
				while (true) {
					try (Socket s = cut.accept()) {
						s.getInputStream().read(new byte[4096]);
						OutputStream out = s.getOutputStream();
						// One chunk of 0x a = 10 bytes is sent and then the connection closes
						// without the closing zero-length chunk, so the body is cut short.
						out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
						out.flush();
					} catch (Exception e) {
						// accept fails once try-with-resources closes the server socket, which
						// ends this thread.
						return;
					}
				}
			});
			cutter.setDaemon(true);
			cutter.start();
			cache.add("http://localhost:" + cut.getLocalPort() + "/cut.jpg", "cut.jpg", main, told(cache, reply));
			await("told", () -> reply[0] != -1);
		}
		assertNotEquals(DownloadCache.REPLY_OK, reply[0]);
		assertNull("no partial file", cache.getFileCache("cut.jpg"));

		// a redirect's target is kept beside the file
		http.createContext("/moved.jpg", x -> {
			x.getResponseHeaders().add("Location", "https://elsewhere.example/moved.jpg");
			// A length of -1 tells HttpServer to send no body.
			x.sendResponseHeaders(302, -1);
			x.close();
		});
		cache.add(base + "/moved.jpg", "moved.jpg", main, told(cache, reply));
		await("told", () -> reply[0] != -1);
		// The redirect target is saved in a separate file whose name is the file's name plus
		// _302_.
		assertEquals("https://elsewhere.example/moved.jpg", new String(Files.readAllBytes(cache.getFileCache("moved.jpg._302_").toPath())));

		// a block queued while another downloads survives that one's end
		CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
		http.createContext("/slow.jpg", x -> {
			arrived.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			x.sendResponseHeaders(200, 4);
			x.getResponseBody().write("slow".getBytes());
			x.close();
		});
		serve(http, "/fast.jpg", "fast".getBytes());
		int[] slow = new int[1];
		cache.add(base + "/slow.jpg", "slow.jpg", main, told(cache, slow));
		assertTrue(arrived.await(5, TimeUnit.SECONDS));
		// clearQueue runs while slow.jpg is still downloading; the block added after it must still
		// be fetched and reported as REPLY_OK once slow ends.
		cache.clearQueue();
		cache.add(base + "/fast.jpg", "fast.jpg", main, told(cache, reply));
		release.countDown();
		await("the later block is downloaded and told", () -> reply[0] == DownloadCache.REPLY_OK);
		assertEquals("fast", new String(Files.readAllBytes(cache.getFileCache("fast.jpg").toPath())));
		cache.stopThread();
	}

	@Test
	public void downloadCacheLimitPurgesFilesDatedInTheFuture() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		dir.mkdirs();
		for (int i = 0; i < 3; i++) {
			File f = new File(dir, "future" + i);
			Files.write(f.toPath(), new byte[2048]);
			// The files are dated 1, 2 and 3 hours ahead, 2048 bytes each, so future0 has the
			// nearest date, counts as the oldest and goes first.
			f.setLastModified(System.currentTimeMillis() + 3600_000L * (i + 1));
		}
		// The cache is built on a daemon thread joined for 5 s, so a purge that never ends fails
		// the test instead of hanging it.
		Thread build = new Thread(() -> new DownloadCache(RuntimeEnvironment.getApplication(), DownloadCache.SAVETO_INTERNAL, 2));
		build.setDaemon(true);
		build.start();
		build.join(5000);
		assertFalse("the purge ends", build.isAlive());
		assertFalse("the oldest went first", new File(dir, "future0").exists());
		assertTrue(new File(dir, "future2").exists());
	}

	@Test
	public void dialogTakesAViewAMessageAndAButtonAfterItShows() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		iPhoneDialog dialog = new iPhoneDialog(activity);
		dialog.setTitle("Title");
		dialog.show();
		// setView, setMessage and setButton all come after show, which is the order under test.
		dialog.setView(R.layout.item_colec_img);
		assertNotNull(dialog.findViewByIdFromCustom(R.id.imagen));
		dialog.setMessage("Later text");
		TextView message = (TextView) dialog.findViewById(R.id.dialog_text);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals("Later text", message.getText().toString());
		int[] which = { 0 };
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (d, w) -> which[0] = w);
		// The click calls the listener with BUTTON_POSITIVE and dismisses the dialog.
		dialog.findViewById(R.id.dialog_boton_positivo).performClick();
		assertEquals(DialogInterface.BUTTON_POSITIVE, which[0]);
		assertFalse(dialog.isShowing());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void screenSizeIsTheDisplaysOwnPixels() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int[] size = Compatibility.getScreenSize(activity);
		// getScreenSize gives the shorter side first and the longer side second, whatever the
		// orientation.
		assertEquals(Math.min(metrics.widthPixels, metrics.heightPixels), size[0]);
		assertEquals(Math.max(metrics.widthPixels, metrics.heightPixels), size[1]);
	}

	@Test
	public void filesZipAndPostsComeWhole() throws Exception {
		File dir = Files.createTempDirectory("utils").toFile();
		File text = new File(dir, "text.txt");
		Files.write(text.toPath(), "content".getBytes());
		// Counting entries in /proc/self/fd before and after 40 reads shows whether readFile
		// closes its files; a leak would add about one descriptor per read.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 40; i++)
			assertEquals("content", new String(FileUtils.readFile(text)));
		assertTrue("the files are closed", new File("/proc/self/fd").list().length - before < 10);

		// an archive need not list the folders of its files
		File zip = new File(dir, "data.zip");
		// Only file entries are written, with no folder entries, so unzip has to create static/en
		// itself.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("static/en/a.txt"));
			out.write("a".getBytes());
			out.putNextEntry(new ZipEntry("b.txt"));
			out.write("b".getBytes());
		}
		new ZipDecompress(zip.getPath(), dir.getPath() + "/out/").unzip();
		assertEquals("a", new String(Files.readAllBytes(new File(dir, "out/static/en/a.txt").toPath())));
		assertEquals("b", new String(Files.readAllBytes(new File(dir, "out/b.txt").toPath())));

		// a reply without a length, sent in two parts
		http.createContext("/upload", x -> {
			x.getRequestBody().readAllBytes();
			// A length of 0 makes HttpServer send the body chunked with no declared length, and
			// the 300 ms pause splits it into two writes that sendFile must join.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write("first part, ".getBytes());
			x.getResponseBody().flush();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			x.getResponseBody().write("second part".getBytes());
			x.close();
		});
		assertEquals("first part, second part", new String(NetUtils.sendFile(base + "/upload", text, null, null)));
	}
}
