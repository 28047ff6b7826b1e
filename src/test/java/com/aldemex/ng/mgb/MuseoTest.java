/*
 * Checks the museum section's screens, reached from the home footer. museum() launches the app,
 * opens the menu, clicks one option and returns the screen that option starts. Each test then
 * drives that screen by clicks or raw touches and checks its texts, visibilities and the intents
 * it fires. tap() sends a down and an up at one point, 50 ms apart, then idles so the screen's
 * reaction is in place before the asserts. The expected texts and ids come from the fixed sample
 * content the tests run against.
 */
package com.aldemex.ng.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bellevan.mgb.R;

import org.junit.Test;
import org.syrorel.utils.HorizontalListView;
import org.syrorel.utils.svg.SVGView;

public class MuseoTest extends AppTest {

	<T extends Activity> T museum(int option, Class<T> screen) throws Exception {
		// The option id and the screen class must match, because the menu starts that screen for
		// that option.
		Inicio home = launch();
		click(home, R.id.ifoot_bot_foot1);
		MuseoMenu menu = next(home, MuseoMenu.class);
		click(menu, option);
		return next(menu, screen);
	}

	static void tap(View v, float x, float y) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		// Both events carry the same down time t, as one gesture needs, and the up follows only 50
		// ms later so the pair reads as a short tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
	}

	@Test
	public void menuOpensItsFiveScreensAndGoesBackHome() throws Exception {
		Inicio home = launch();
		click(home, R.id.ifoot_bot_foot1);
		MuseoMenu menu = next(home, MuseoMenu.class);
		// The two arrays are parallel: option i must start screens[i], five pairs in all.
		Class<?>[] screens = { MuseoHistoria.class, MuseoRed.class, MuseoPlano.class, MuseoConecta.class, MuseoRanking.class };
		int[] options = { R.id.opc1, R.id.opc2, R.id.opc3, R.id.opc4, R.id.opc5 };
		for (int i = 0; i < options.length; i++) {
			click(menu, options[i]);
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// screen its own click started.
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		click(menu, R.id.bot_back);
		Intent back = shadowOf(menu).getNextStartedActivity();
		assertEquals(Inicio.class.getName(), back.getComponent().getClassName());
		// Back opens home with CLEAR_TOP, so the home already in the task is brought forward
		// instead of a second one being stacked on top.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void historyTabsCutTextsAtAWordAndSeeMoreOpensTheSheetAndItsImages() throws Exception {
		MuseoHistoria history = museum(R.id.opc1, MuseoHistoria.class);
		HorizontalListView list = (HorizontalListView) history.findViewById(R.id.lista);
		idle(300);
		assertEquals(2, list.getChildCount());
		assertEquals("1991", text(list.getChildAt(0), R.id.txt_anyo));
		String cut = text(list.getChildAt(0), R.id.txt_texto);
		// A cut text ends in the three dots and stays under 150 characters; with no space before
		// the dots, the trailing space at the word break was trimmed.
		assertTrue(cut, cut.endsWith("...") && cut.length() < 150);
		assertTrue(cut, cut.startsWith("The city and the foundation agree") && !cut.contains(" ..."));

		// The chronology tab relabels the same list with year ranges in place of single years.
		click(history, R.id.bot_cronologia);
		idle(300);
		assertEquals("1991 - 1997", text(list.getChildAt(0), R.id.txt_anyo));
		list.getChildAt(1).findViewById(R.id.bot_vermas).performClick();
		MuseoHistoriaFicha sheet = next(history, MuseoHistoriaFicha.class);
		assertEquals("1997 - 2007", text(sheet, R.id.txt_anyo));
		assertEquals("Large exhibitions of sculpture and painting.", text(sheet, R.id.txt_arte));
		assertEquals("Millions of visitors.", text(sheet, R.id.txt_more));
		android.widget.Gallery gallery = (android.widget.Gallery) sheet.findViewById(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		ImagenZoom zoom = next(sheet, ImagenZoom.class);
		// The zoom screen gets its image as a path in the imagePath extra; here it is the first
		// gallery image of the second history entry.
		assertTrue(zoom.getIntent().getStringExtra("imagePath").endsWith("static/images/historia/h2.jpg"));
		assertNotNull(((ImageView) zoom.findViewById(R.id.imagen1)).getDrawable());
	}

	@Test
	public void networkRowsOpenTheirDetailAndItsWebPage() throws Exception {
		MuseoRed red = museum(R.id.opc2, MuseoRed.class);
		LinearLayout rows = (LinearLayout) red.findViewById(R.id.contenedor);
		assertEquals(3, rows.getChildCount());
		View venice = rows.getChildAt(1);
		assertEquals("Venice", text(venice, R.id.ciudad));
		// The expand part starts GONE; one click on the bar shows it and a second click hides it
		// again once the idle has run.
		assertEquals(View.GONE, venice.findViewById(R.id.expand).getVisibility());
		venice.findViewById(R.id.barra).performClick();
		assertEquals(View.VISIBLE, venice.findViewById(R.id.expand).getVisibility());
		venice.findViewById(R.id.expand).performClick();
		// Expand hands the row's web address to the system as an ACTION_VIEW intent.
		Intent web = shadowOf(red).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.example.org/museums/venice", web.getDataString());
		venice.findViewById(R.id.barra).performClick();
		idle(500);
		assertEquals(View.GONE, venice.findViewById(R.id.expand).getVisibility());
	}

	@Test
	public void planRoomsServicesAndExteriorOpenTheirItems() throws Exception {
		MuseoPlano plan = museum(R.id.opc3, MuseoPlano.class);
		ImageView image = (ImageView) plan.findViewById(R.id.imagen);
		// escala converts plan coordinates to the shown image's pixels, so the room point (77,
		// 272) is scaled before it is tapped.
		float escala = plan.escala;
		sql("UPDATE eventos SET imagenes='' WHERE _id=102");
		// room 201 on the second floor
		tap(image, 77 * escala, 272 * escala);
		assertEquals(View.VISIBLE, plan.findViewById(R.id.recuadro).getVisibility());
		assertEquals("Room 201", text(plan, R.id.titulo));
		LinearLayout items = (LinearLayout) plan.findViewById(R.id.contenedor);
		// Room 201 lists two items, the event first and the work second.
		assertEquals(2, items.getChildCount());
		assertEquals("Sculpture of the Century", text(items.getChildAt(0), R.id.titulo));
		assertEquals("Red Tower", text(items.getChildAt(1), R.id.titulo));
		click(plan, R.id.servicios_bot);
		assertEquals(View.VISIBLE, plan.findViewById(R.id.servicios).getVisibility());
		click(plan, R.id.srv6);
		// Choosing a service closes the services panel and redraws the plan image with that
		// service's icons.
		assertEquals(View.GONE, plan.findViewById(R.id.servicios).getVisibility());
		Bitmap lifts = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// the lift icon is drawn where each id-ascensor path starts, as at (20, 135) on floor 1
		String drawn = shadowOf(lifts).getDescription();
		// split yields one more piece than there are matches, hence the minus one: exactly three
		// lift icons drawn.
		assertEquals(drawn, 3, drawn.split("drawable/ico_ascensor").length - 1);
		assertTrue(drawn, drawn.contains("drawable/ico_ascensor at (25,168)"));

		// Each row opens the sheet for its kind: the work row FichaObra with id 502, the event row
		// FichaEvento with id 102.
		items.getChildAt(1).performClick();
		assertEquals(502, next(plan, FichaObra.class).getIntent().getIntExtra("id", 0));
		items.getChildAt(0).performClick();
		assertEquals(102, next(plan, FichaEvento.class).getIntent().getIntExtra("id", 0));

		click(plan, R.id.bot_tab2);
		// This tap is given in image pixels without escala, and lands 5 px inside the point (160,
		// 360).
		tap(image, 160 + 5, 360 + 5);
		LinearLayout exterior = (LinearLayout) plan.findViewById(R.id.contenedor);
		assertEquals(1, exterior.getChildCount());
		assertEquals("Tall Flower", text(exterior.getChildAt(0), R.id.titulo));
		exterior.getChildAt(0).performClick();
		assertEquals(834, next(plan, FichaObra.class).getIntent().getIntExtra("id", 0));
	}

	@Test
	public void connectOptionsOpenTheirPagesAndMails() throws Exception {
		MuseoConecta connect = museum(R.id.opc4, MuseoConecta.class);
		click(connect, R.id.opc2);
		assertEquals("http://twitter.com/#!/@ExampleMuseum", shadowOf(connect).getNextStartedActivity().getDataString());
		click(connect, R.id.opc4);
		// The opinion and recommend options wrap their send intent in a chooser, so the address
		// and text are read from the EXTRA_INTENT inside it.
		Intent opinion = shadowOf(connect).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("app@museum.example", opinion.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(connect, R.id.opc5);
		Intent recommend = shadowOf(connect).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(recommend.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.bellevan.mgb"));
	}

	@Test
	public void aPointOnThePlanHitsItsRoomOrNothing() throws Exception {
		launch();
		// getSVGObjectTouched takes a floor number and a point and returns the named object there,
		// or null when the point is in no room.
		assertEquals("id-104", SVGView.getSVGObjectTouched(1, 200, 150).getName());
		assertEquals("id-302", SVGView.getSVGObjectTouched(2, 2 * 200, 2 * 500).getName());
		assertEquals("floor outside the rooms", null, SVGView.getSVGObjectTouched(1, 150, 50));
		assertEquals("between the floors", null, SVGView.getSVGObjectTouched(1, 100, 210));
	}
}
