/*
 * Opens the collection screen from the home screen and checks its two tabs. The artists tab has
 * one row per artist with sections A to E. The chronology tab has eleven rows whose sections are
 * two-digit years. Expanding a row shows its work thumbnails, and tapping one opens the work
 * sheet, whose up and down arrows must step through the tab's order. Last, the test blanks data
 * with SQL and rebuilds the screen, to show that rows without works or dates stay listed.
 */
package com.aldemex.ng.mgb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.bellevan.mgb.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ColeccionTest extends AppTest {

	@Test
	public void artistsAndChronologyTabsOpenTheWorksInCollectionOrder() throws Exception {
		Inicio home = launch();
		click(home, R.id.ifoot_bot_foot4);
		Coleccion collection = next(home, Coleccion.class);
		click(collection, R.id.bot_lupa);
		// The collection screen stays alive under the search screen, so the test goes on using it
		// afterwards.
		assertEquals("search names the screen it came from", "Collection", text(next(collection, Buscar.class), R.id.txt_back));
		ListView list = (ListView) collection.findViewById(R.id.lista);
		idle(200);
		assertEquals(5, list.getAdapter().getCount());
		assertArrayEquals(new Object[] { "A", "B", "C", "D", "E" }, ((SectionIndexer) list.getAdapter()).getSections());
		View ana = list.getChildAt(0);
		assertEquals("Ana Alvarez", text(ana, R.id.texto1));
		assertEquals("A", text(ana, R.id.head));
		// Tapping the row's bar shows its thumbnail strip. The strip's first child holds one view
		// per work.
		ana.findViewById(R.id.barra).performClick();
		ViewGroup thumbs = (ViewGroup) ((ViewGroup) ana.findViewById(R.id.scroll)).getChildAt(0);
		assertEquals(View.VISIBLE, ana.findViewById(R.id.scroll).getVisibility());
		assertEquals(2, thumbs.getChildCount());
		assertEquals("Paper Garden", text(thumbs.getChildAt(1), R.id.titulo));
		thumbs.getChildAt(0).findViewById(R.id.imagen).performClick();
		FichaObra work = next(collection, FichaObra.class);
		assertEquals("Blue Horizon", ((android.widget.TextView) work.findViewById(R.id.texto_tit)).getText().toString().split(",")[0]);
		// artists in A-Z order, each by their first work, wrapping around
		assertNeighbours(work, 821, 502);

		click(collection, R.id.bot_tab2);
		idle(200);
		assertEquals(11, list.getAdapter().getCount());
		// A section is the year's last two digits, so the first row's 1962 gives "62".
		assertArrayEquals(new Object[] { "62", "75", "88", "92", "95", "98", "99", "05", "09" }, ((SectionIndexer) list.getAdapter()).getSections());
		assertEquals("Blue Horizon, 1962", text(list.getChildAt(0), R.id.texto2));
		list.getChildAt(0).findViewById(R.id.barra).performClick();
		((ViewGroup) ((ViewGroup) list.getChildAt(0).findViewById(R.id.scroll)).getChildAt(0)).getChildAt(0).findViewById(R.id.imagen).performClick();
		FichaObra byDate = next(collection, FichaObra.class);
		// A sheet opened from the chronology tab carries order 1 as an extra.
		assertEquals(1, byDate.getIntent().getIntExtra(FichaObra.PARAM_OBRAORDER, -1));
		// works by the first four characters of lugar: the first wraps to the last
		assertNeighbours(byDate, 803, 504);

		// sql edits the installed tables directly, so a new activity has to be built to read them
		// again.
		sql("UPDATE artistas SET obras='' WHERE nombre='Ana Alvarez'");
		sql("UPDATE obras SET lugar='' WHERE _id=501");
		Coleccion again = Robolectric.buildActivity(Coleccion.class).setup().get();
		list = (ListView) again.findViewById(R.id.lista);
		idle(200);
		assertEquals("an artist without works stays listed", 5, list.getAdapter().getCount());
		click(again, R.id.bot_tab2);
		idle(200);
		assertEquals("a work without a date stays listed", 11, list.getAdapter().getCount());
	}

	/**
	 * Taps the up and down arrows and reads the work id in each intent they start. The down intent
	 * must also name the collection screen as its origin, and the sheet built from it must show
	 * its up arrow.
	 */
	void assertNeighbours(FichaObra work, int previous, int next) throws Exception {
		work.findViewById(R.id.flecha_up).performClick();
		Intent up = org.robolectric.Shadows.shadowOf(work).getNextStartedActivity();
		assertEquals(previous, up.getIntExtra("id", 0));
		work.findViewById(R.id.flecha_down).performClick();
		Intent down = org.robolectric.Shadows.shadowOf(work).getNextStartedActivity();
		assertEquals(next, down.getIntExtra("id", 0));
		assertEquals(work.getString(R.string.COLLECTION_SCREEN_TITLE), down.getStringExtra("fromAct"));
		FichaObra following = Robolectric.buildActivity(FichaObra.class, down).setup().get();
		assertEquals(View.VISIBLE, following.findViewById(R.id.flecha_up).getVisibility());
	}
}
