/*
 * Checks the home screen. The tests cover the carousel page colours and the page count when an
 * event loses its images, and the help panel with its web page, video and store links and the back
 * key. They also check a tip that stays closed once dismissed, and a change of device language
 * that sends the program back through Main to reload its tables. The After method puts back the
 * default locale that the language test changes.
 */
package com.aldemex.ng.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.bellevan.mgb.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InicioTest extends AppTest {

	/**
	 * Sets the JVM default locale back to US English after each test, so the Spanish one set by
	 * the language test does not carry into the next test.
	 */
	@After
	public void english() {
		Locale.setDefault(Locale.US);
	}

	@Test
	public void carouselPagesTakeTheirEventsColourAndKeepEventsWithoutImages() throws Exception {
		Inicio home = launch();
		idle(300);
		// The first page's background is its event's colour as an opaque ARGB value.
		assertEquals(0xFF1565C0, background(home.vpager.getChildAt(0)));
		// Event 102 gets NULL images, yet a new home screen must still show three pages.
		sql("UPDATE eventos SET imagenes=NULL WHERE _id=102");
		Inicio again = Robolectric.buildActivity(Inicio.class).setup().get();
		assertEquals(3, again.vpager.getAdapter().getCount());
	}

	@Test
	public void helpPanelShowsPagesVideoAndStoreAndBackClosesStepByStep() throws Exception {
		Inicio home = launch();
		View panel = home.findViewById(R.id.help_root);
		assertEquals(View.GONE, panel.getVisibility());
		click(home, R.id.ihdr_bot_info);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(home, R.id.help_credits);
		assertEquals(View.VISIBLE, home.findViewById(R.id.help_ll_webview).getVisibility());
		WebView page = (WebView) ((android.view.ViewGroup) home.findViewById(R.id.help_ll_webview)).getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.startsWith("<h3>Credits</h3>"));
		// The first back press only closes the web page and shows the help menu again.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, home.findViewById(R.id.help_ll_webview).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.help_ll_menu).getVisibility());

		click(home, R.id.help_video);
		Intent video = shadowOf(home).getNextStartedActivity();
		assertEquals(Video.class.getName(), video.getComponent().getClassName());
		assertEquals(home.getString(R.string.HELP_VIDEO_URL), video.getStringExtra("uri"));
		click(home, R.id.help_rate);
		// The rate button opens the store page for the app's own package.
		assertEquals("market://details?id=com.bellevan.mgb", shadowOf(home).getNextStartedActivity().getDataString());

		// The second back press closes the panel, which is checked after looper time.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(500);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void aTipShowsUntilItIsClosedOnce() throws Exception {
		Inicio home = launch();
		assertEquals(View.VISIBLE, home.findViewById(R.id.tip_root).getVisibility());
		assertEquals("Swipe the events or tap one to open it. The buttons below open the sections.\n", text(home, R.id.tip_txt));
		click(home, R.id.tip_close);
		assertEquals(View.GONE, home.findViewById(R.id.tip_root).getVisibility());
		// A new home screen still hides the tip, so the closing outlives the activity that
		// recorded it.
		Inicio again = Robolectric.buildActivity(Inicio.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.tip_root).getVisibility());
		click(home, R.id.ifoot_bot_foot2);
		AgendaHoy today = next(home, AgendaHoy.class);
		assertEquals("another screen's tip still shows", View.VISIBLE, today.findViewById(R.id.tip_root).getVisibility());
	}

	@Test
	public void aNewDeviceLanguageGoesBackToMainWhichReloadsTheTables() throws Exception {
		Inicio home = launch();
		// Both the JVM default locale and the resource qualifiers change, as a device language
		// switch would. The next screen opened finishes and starts Main.
		Locale.setDefault(new Locale("es", "ES"));
		RuntimeEnvironment.setQualifiers("es");
		click(home, R.id.ifoot_bot_foot1);
		MuseoMenu menu = next(home, MuseoMenu.class);
		assertTrue(menu.isFinishing());
		Main main = next(menu, Main.class);
		Inicio inicio = next(main, Inicio.class);
		// Main reloads the tables in Spanish, so the new home screen shows Spanish titles and
		// labels.
		assertEquals(3, inicio.vpager.getAdapter().getCount());
		idle(300);
		assertEquals("Luz y espacio", text(inicio.vpager.getChildAt(0), R.id.idesc_titulo));
		assertEquals("Museo", text(inicio, R.id.ifoot_foot1txt));
		click(inicio, R.id.ifoot_bot_foot2);
		AgendaHoy today = next(inicio, AgendaHoy.class);
		assertEquals("Taller en familia", text(((android.widget.ListView) today.findViewById(R.id.lista)).getChildAt(2), R.id.titulo));
	}
}
