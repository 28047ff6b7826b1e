/*
 * Checks the first and second launch. The first launch puts the bundled resource map in place,
 * syncs with the server and fills the home carousel by importance, and its timer turns the pages.
 * After resetStatics, a second launch must keep the files and rows already stored instead of
 * unpacking over them.
 */
package com.aldemex.ng.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bellevan.mgb.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.FileUtils;

public class StartTest extends AppTest {

	@Test
	public void firstLaunchShowsHomeEventsByImportanceThatAdvanceAndOpen() throws Exception {
		Inicio home = launch();
		// the bundled resource map was put in place before the first sync, with the server's fingerprints
		assertEquals(server.fingerprint("databases/en/eventos.xml"),
				new com.aldemex.communications.util.PersistentDictionary(CustomActivity.assetPath + "bundle_0.resourcemap").getEntry("databases/en/eventos.xml"));
		// Three events are marked for home, ordered by importance with Light and Space first.
		assertEquals(3, home.vpager.getAdapter().getCount());
		idle(300);
		assertEquals("Light and Space", text(home.vpager.getChildAt(0), R.id.idesc_titulo));
		assertEquals("Sculpture of the Century", text(home.vpager.getChildAt(1), R.id.idesc_titulo));
		// the carousel's timer runs on the wall clock
		for (int i = 0; i < 200 && home.vpager.getCurrentItem() == 0; i++) {
			idle(50);
			Thread.sleep(40);
		}
		assertEquals(1, home.vpager.getCurrentItem());

		home.vpager.getChildAt(0).findViewById(R.id.idesc_img).performClick();
		FichaEvento sheet = next(home, FichaEvento.class);
		assertEquals("Light and Space", text(sheet, R.id.texto_tit));
	}

	@Test
	public void secondLaunchSkipsUnpackingAndKeepsStoredData() throws Exception {
		launch();
		File bio = new File(CustomActivity.assetPathStaticLang + "bio-gehry.txt");
		// A file and a visit row are changed after the first launch, so a second unpack would show
		// up as lost changes.
		Files.write(bio.toPath(), "kept".getBytes());
		DBAdapter.me.addToMiVisita(1, 501);

		resetStatics();
		Inicio home = launch();
		assertEquals("kept", FileUtils.readStringFile(bio.getPath()));
		assertFalse(DBAdapter.me.isEmptyMiVisita());
		assertEquals(3, home.vpager.getAdapter().getCount());
	}
}
