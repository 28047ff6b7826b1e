/*
 * Checks the visit section, opened from the home footer through visit(): the info list, the routes
 * with their stages and votes, and my visit, which is built from the sheets' add buttons.
 * dialogText() reads the message of the latest dialog so the tests can compare it with the app's
 * string resources. Some tests change rows with sql() and then build a screen again with
 * Robolectric, to check what it shows from the changed data.
 */
package com.aldemex.ng.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevan.mgb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VisitaTest extends AppTest {

	VisitaMenu visit(Inicio home) throws Exception {
		click(home, R.id.ifoot_bot_foot5);
		return next(home, VisitaMenu.class);
	}

	static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
	}

	@Test
	public void infoOpensOneEntryAtATimeInAWebView() throws Exception {
		VisitaMenu menu = visit(launch());
		click(menu, R.id.opc1);
		VisitaInfo info = next(menu, VisitaInfo.class);
		LinearLayout entries = (LinearLayout) info.findViewById(R.id.contenedor);
		// Eight entries; opening one shows a WebView and closes the entry opened before it, so
		// only one is open at a time.
		assertEquals(8, entries.getChildCount());
		assertEquals("Getting here", text(entries.getChildAt(2), R.id.texto));
		entries.getChildAt(2).findViewById(R.id.barra).performClick();
		ViewGroup open = (ViewGroup) entries.getChildAt(2).findViewById(R.id.webcont);
		assertEquals(View.VISIBLE, open.getVisibility());
		assertTrue(open.getChildAt(0) instanceof WebView);
		entries.getChildAt(5).findViewById(R.id.barra).performClick();
		assertEquals(View.GONE, open.getVisibility());
		// The PDF link reaches the WebView already wrapped in the docs viewer address.
		assertTrue(shadowOf((WebView) ((ViewGroup) entries.getChildAt(5).findViewById(R.id.webcont)).getChildAt(0)).getLastLoadDataWithBaseURL().data
				.contains("href=\"http://docs.google.com/viewer?url=http://www.example.org/museum/access-en.pdf\""));
		// A second click on the same bar closes its own entry.
		entries.getChildAt(5).findViewById(R.id.barra).performClick();
		assertEquals(View.GONE, entries.getChildAt(5).findViewById(R.id.webcont).getVisibility());

		new java.io.File(CustomActivity.assetPathStaticLang + "planea-visita.xml").delete();
		// A new VisitaInfo built after the data file is deleted must still open.
		VisitaInfo empty = org.robolectric.Robolectric.buildActivity(VisitaInfo.class).setup().get();
		assertEquals("without its data the screen opens empty", 0, ((LinearLayout) empty.findViewById(R.id.contenedor)).getChildCount());
	}

	@Test
	public void routesShowTheirStagesVoteOnceAndOpenAStage() throws Exception {
		VisitaMenu menu = visit(launch());
		click(menu, R.id.opc2);
		VisitaRutas routes = next(menu, VisitaRutas.class);
		click(routes, R.id.opc4);
		VisitaRuta families = next(routes, VisitaRuta.class);
		assertEquals("Families", text(families, R.id.txt_titulo));
		// The duration is shown on two lines: the figure with its unit, then approx.
		assertEquals("1\u00bd h\napprox", text(families, R.id.txt_duracion));
		routes.findViewById(R.id.opc1).performClick();
		VisitaRuta route = next(routes, VisitaRuta.class);
		assertEquals("Express visit", text(route, R.id.txt_titulo));
		assertEquals("1 h\napprox", text(route, R.id.txt_duracion));
		LinearLayout stages = (LinearLayout) route.findViewById(R.id.lista);
		assertEquals("the hidden stage is left out", 2, stages.getChildCount());
		assertEquals("2", text(stages.getChildAt(1), R.id.txt_num));
		String cut = text(stages.getChildAt(0), R.id.txt_texto);
		// Stage texts are cut to at most 200 characters and end in the dots, with no space left
		// before them.
		assertTrue(cut, cut.endsWith("...") && cut.length() <= 200 && cut.startsWith("Walk through the atrium"));
		assertFalse(cut, cut.contains(" ..."));

		click(route, R.id.bot_megusta);
		// The vote first asks VOTE_Q; after the negative button the latest dialog reads VOTE_OK
		// and the like button has no listener left.
		assertEquals(route.getString(R.string.VOTE_Q), dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_boton_negativo).performClick();
		assertEquals(route.getString(R.string.VOTE_OK), dialogText());
		assertFalse(route.findViewById(R.id.bot_megusta).hasOnClickListeners());

		stages.getChildAt(0).findViewById(R.id.bot_vermas).performClick();
		FichaRuta stage = next(route, FichaRuta.class);
		assertEquals("1", text(stage, R.id.texto_orden));
		assertEquals("The atrium", text(stage, R.id.texto_tit));
		LinearLayout related = (LinearLayout) stage.findViewById(R.id.relac_contenedor);
		assertEquals("the activity is filtered out, the work stays", 1, related.getChildCount());
		assertEquals("Ana Alvarez", text(related.getChildAt(0), R.id.titulo));
		related.getChildAt(0).performClick();
		assertEquals(501, next(stage, FichaObra.class).getIntent().getIntExtra("id", 0));
		click(stage, R.id.image_mapa);
		ImagenZoom map = next(stage, ImagenZoom.class);
		assertEquals(View.VISIBLE, map.findViewById(R.id.imagen2).getVisibility());

		// The stage is rebuilt from its own intent, so it reads the changed rows afresh.
		sql("UPDATE etapas SET items_relacionados='1,2' WHERE _id=11");
		sql("UPDATE eventos SET imagenes='' WHERE _id=102");
		sql("UPDATE artistas SET obras='504' WHERE obras='501,504'");
		related = (LinearLayout) org.robolectric.Robolectric.buildActivity(FichaRuta.class, stage.getIntent()).setup().get().findViewById(R.id.relac_contenedor);
		assertEquals("a work of no listed artist and an event without images", 2, related.getChildCount());
		assertEquals("", text(related.getChildAt(0), R.id.titulo));
		assertEquals("Sculpture of the Century", text(related.getChildAt(1), R.id.titulo));
	}

	@Test
	public void myVisitListsWhatWasAddedAndDeletesWithConfirmation() throws Exception {
		Inicio home = launch();
		VisitaMenu menu = visit(home);
		click(menu, R.id.opc3);
		// With nothing added yet, option 3 shows the empty warning.
		assertEquals(menu.getString(R.string.MY_ROUTE_EMPTY_WARNING), dialogText());

		home.vpager.getChildAt(0).findViewById(R.id.idesc_img).performClick();
		FichaEvento event = next(home, FichaEvento.class);
		click(event, R.id.head5);
		assertEquals(event.getString(R.string.ADDED_TO_ROUTE_TEXT), dialogText());
		click(event, R.id.head5);
		// Adding the same event a second time only warns, so my visit keeps a single row for it.
		assertEquals(event.getString(R.string.MY_ROUTE_ALREADY_ADDED), dialogText());
		((LinearLayout) event.findViewById(R.id.relac_contenedor)).getChildAt(0).performClick();
		FichaObra work = next(event, FichaObra.class);
		click(work, R.id.head5);

		// Event 101 loses its images before the list is built, and its row must still show by
		// title.
		sql("UPDATE eventos SET imagenes='' WHERE _id=101");
		click(menu, R.id.opc3);
		VisitaMiVisita mine = next(menu, VisitaMiVisita.class);
		LinearLayout list = (LinearLayout) mine.findViewById(R.id.lista);
		// Two rows, the event first and the work second, numbered in the order they were added.
		assertEquals(2, list.getChildCount());
		assertEquals("Light and Space", text(list.getChildAt(0), R.id.txt_titulo));
		assertEquals("2", text(list.getChildAt(1), R.id.txt_num));
		list.getChildAt(1).findViewById(R.id.bot_vermas).performClick();
		assertEquals(501, next(mine, FichaObra.class).getIntent().getIntExtra("id", 0));

		list.getChildAt(0).findViewById(R.id.bot_borrar).performClick();
		assertEquals(mine.getString(R.string.MY_ROUTE_DELETE_WARNING), dialogText());
		// The negative button cancels the delete, so both rows stay.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_boton_negativo).performClick();
		assertEquals(2, list.getChildCount());
		list.getChildAt(0).findViewById(R.id.bot_borrar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_boton_positivo).performClick();
		assertEquals(1, list.getChildCount());
		assertEquals("Blue Horizon", text(list.getChildAt(0), R.id.txt_titulo));
		list.getChildAt(0).findViewById(R.id.bot_borrar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_boton_positivo).performClick();
		assertTrue("the last one gone, the screen closes", mine.isFinishing());
	}
}
