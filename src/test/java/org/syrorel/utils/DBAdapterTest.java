/*
 * Checks how DBAdapter loads XML table files and how it stores typed variables. setUp calls
 * AppTest.releaseDatabase, initializes DBAdapter.me against the application and makes a temporary
 * folder. write() wraps the rows in a root element named after the table and saves them there as
 * table.xml, the folder layout fillTable reads.
 */
package org.syrorel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
	DBAdapter db;
	File dir;

	@Before
	public void setUp() throws Exception {
		com.aldemex.ng.mgb.AppTest.releaseDatabase();
		DBAdapter.initialize(RuntimeEnvironment.getApplication());
		db = DBAdapter.me;
		dir = Files.createTempDirectory("tables").toFile();
	}

	void write(String table, String rows) throws Exception {
		Files.write(new File(dir, table + ".xml").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><" + table + ">" + rows + "</" + table + ">").getBytes("UTF-8"));
	}

	@Test
	public void fillTableLoadsRowsDropsHiddenRowsAndUnknownFieldsAndKeepsQuotes() throws Exception {
		write("artistas", "<DBRow><id>1</id><nombre>Peter O'Hara</nombre><obras>5,6</obras><unknown>x</unknown></DBRow>"
				+ "<DBRow><ocultar>1</ocultar><id>2</id><nombre>Hidden</nombre></DBRow>"
				+ "<DBRow><id>3</id><nombre><![CDATA[<b>Bold</b>]]></nombre><ocultar>0</ocultar></DBRow>");
		// Rows with ocultar 1 are dropped and an explicit 0 keeps its row; unknown fields are left
		// out, while the apostrophe and the CDATA markup come back unchanged.
		db.fillTable("artistas", dir.getPath(), false);
		JSONArray rows = db.getRowsByWhere("artistas", null, "_id");
		assertEquals(2, rows.length());
		assertEquals("Peter O'Hara", rows.getJSONObject(0).getString("nombre"));
		assertFalse(rows.getJSONObject(0).has("unknown"));
		assertEquals("<b>Bold</b>", rows.getJSONObject(1).getString("nombre"));

		// The new file uses upper-case DBROW tags, and without force the filled table ignores it.
		write("artistas", "<DBROW><id>9</id><nombre>Upper case rows</nombre></DBROW>");
		db.fillTable("artistas", dir.getPath(), false);
		assertEquals("a filled table is kept without force", 2, db.getRowsByWhere("artistas", null, null).length());
		// With force set the table is emptied and refilled, so only row 9 remains.
		db.fillTable("artistas", dir.getPath(), true);
		assertEquals("Upper case rows", db.getRowByID("artistas", 9).getString("nombre"));
		assertEquals(1, db.getRowsByWhere("artistas", null, null).length());
	}

	@Test
	public void eventDatesBecomeTimestamps() throws Exception {
		write("eventos", "<DBRow><id>1</id><fechainicio_app>Thu Jan 01 00:00:00 UTC 2026</fechainicio_app>"
				+ "<fechafin_app>Thu Jan 01 00:00:00 CET 2026</fechafin_app></DBRow><DBRow><id>2</id><fechainicio_app>someday</fechainicio_app></DBRow>");
		db.fillTable("eventos", dir.getPath(), true);
		JSONObject ev = db.getRowByID("eventos", 1);
		// Dates are stored as epoch milliseconds in strings; the CET value is 3600000 ms, one
		// hour, below the UTC one. An unreadable date becomes 0, and a missing one stays null.
		assertEquals("1767225600000", ev.getString("fechainicio_app"));
		assertEquals("1767222000000", ev.getString("fechafin_app"));
		assertEquals("0", db.getRowByID("eventos", 2).getString("fechainicio_app"));
		assertTrue(db.getRowByID("eventos", 2).isNull("fechafin_app"));
	}

	@Test
	public void variablesReadBackWithTheirType() {
		db.setVariable("s", "text");
		db.setVariable("i", 7);
		db.setVariable("l", 1L << 40);
		db.setVariable("b", true);
		db.setVariable("f", 1.5f);
		db.setVariable("d", 2.25d);
		db.setVariable("y", new byte[] { 1, 2 });
		// Setting s a second time replaces its value.
		db.setVariable("s", "again");
		assertEquals("again", db.getVariable("s"));
		// Each value comes back as the Java type it was stored with; a missing name gives null, or
		// the default passed in.
		assertEquals(7, db.getVariable("i"));
		assertEquals(1L << 40, db.getVariable("l"));
		assertEquals(true, db.getVariable("b"));
		assertEquals(1.5f, db.getVariable("f"));
		assertEquals(2.25d, db.getVariable("d"));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) db.getVariable("y"));
		assertNull(db.getVariable("none"));
		assertEquals(false, db.getVariable("none", false));
	}
}
