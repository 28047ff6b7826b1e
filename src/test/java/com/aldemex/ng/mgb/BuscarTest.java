/*
 * Drives the search screen from the home screen. It types queries into its field, lets the list
 * refresh, then checks the result counts, the first titles and the intents the rows start. The
 * queries cover works, artists, galleries, events and visit information, and the test ends with an
 * empty query and the clear button. Every count and id comes from the bundled data that AppTest
 * serves and installs.
 */
package com.aldemex.ng.mgb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.bellevan.mgb.R;

import org.junit.Test;

public class BuscarTest extends AppTest {

	/**
	 * Taps the row at that position as a user would, passing the adapter's id for it, and returns
	 * the intent the search screen started, or null if it started none. Rows are read with
	 * getChildAt, so the position must be one the list has already laid out.
	 */
	static Intent open(Buscar search, ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		return shadowOf(search).getNextStartedActivity();
	}

	@Test
	public void searchFindsWorksArtistsEventsGalleriesAndVisitInfoAndOpensThem() throws Exception {
		Inicio home = launch();
		click(home, R.id.bot_lupa);
		Buscar search = next(home, Buscar.class);
		EditText query = (EditText) search.findViewById(R.id.busqueda);
		ListView list = (ListView) search.findViewById(R.id.lista);

		query.setText("TOWER");
		// Runs the main looper for 100 ms so the list holds this query's results before its count
		// is read.
		idle(100);
		assertEquals("two works and the artist of arches and towers", 3, list.getAdapter().getCount());
		assertEquals("Red Tower", text(list.getChildAt(0), R.id.titulo));
		assertEquals(502, open(search, list, 0).getIntExtra("id", 0));
		Intent artist = open(search, list, 2);
		assertEquals(Biografia.class.getName(), artist.getComponent().getClassName());
		assertEquals(5, artist.getIntExtra("id", 0));

		query.setText("atrium");
		idle(100);
		assertEquals("the interior's stairs, then the museum's atrium", 2, list.getAdapter().getCount());
		// A gallery row passes the gallery's file name, and the second row also names image 1
		// within that gallery.
		assertEquals("galeria-edificio-interior.xml", open(search, list, 0).getStringExtra(EdificioView.PARAM_JSONFILENAME));
		Intent gallery = open(search, list, 1);
		assertEquals("galeria-edificio-museo.xml", gallery.getStringExtra(EdificioView.PARAM_JSONFILENAME));
		assertEquals("second image of the museum gallery", 1, gallery.getIntExtra("id", -1));

		query.setText("workshop");
		idle(100);
		assertEquals(103, open(search, list, 0).getIntExtra("id", 0));
		query.setText("tickets");
		idle(100);
		Intent info = open(search, list, 0);
		assertEquals(VisitaInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(1, info.getIntExtra("id", -1));

		// There is no idle here, so an empty query must empty the list at once.
		query.setText("");
		assertEquals(0, list.getAdapter().getCount());
		query.setText("museum");
		click(search, R.id.bot_clear);
		assertEquals("", query.getText().toString());
		assertEquals(0, list.getAdapter().getCount());
	}
}
