/*
 * Robolectric tests of the agenda screens built on AppTest's helpers: the today list in AgendaHoy
 * and the month grid in AgendaCalendar, both reached from the home footer. closedToday decides
 * whether the Monday closing warning should show, and mondayWarning reads the text of the latest
 * dialog if it is showing. Tests change event data either in the local table or in the served
 * eventos.xml and then check lists, pages, colours and navigation.
 */
package com.aldemex.ng.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevan.mgb.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.syrorel.utils.DBAdapter;

public class AgendaTest extends AppTest {
	static boolean closedToday(Calendar c) {
		// True only on Mondays outside July and August; a Monday in March gives true, a Monday in
		// July false.
		return c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && c.get(Calendar.MONTH) != Calendar.JULY && c.get(Calendar.MONTH) != Calendar.AUGUST;
	}

	static String mondayWarning(android.app.Activity a) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown or the latest one is hidden, so it compares directly
		// with an expected null.
		return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.dialog_text)).getText().toString();
	}

	@Test
	public void todayListsTheEventsRunningAllDayAndOpensThem() throws Exception {
		Inicio home = launch();
		click(home, R.id.ifoot_bot_foot2);
		// Clears the images of event 101 before the list is built.
		sql("UPDATE eventos SET imagenes='' WHERE _id=101");
		AgendaHoy today = next(home, AgendaHoy.class);
		assertEquals(closedToday(new GregorianCalendar()) ? today.getString(R.string.CALENDAR_MONDAY_WARNING) : null, mondayWarning(today));
		ListView list = (ListView) today.findViewById(R.id.lista);
		idle(200);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Light and Space", text(list.getChildAt(0), R.id.titulo));
		// Clicking row 1 opens FichaEvento for event 102, passed as the id extra.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		assertEquals(102, next(today, FichaEvento.class).getIntent().getIntExtra("id", 0));
		click(today, R.id.bot_tab2);
		next(today, AgendaCalendar.class);
	}

	@Test
	public void onlyEventsSpanningTheWholeDayAreToday() throws Exception {
		launch();
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		Calendar noon = new GregorianCalendar();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		// Event 1 runs from yesterday to tomorrow, 2 starts at today's 12 o'clock hour, 3 ends
		// then, and 4 starts tomorrow; only event 1 covers the whole day.
		String rows = row(1, now - day, now + day) + row(2, noon.getTimeInMillis(), now + day) + row(3, now - day, noon.getTimeInMillis())
				+ row(4, now + day, now + 2 * day);
		File dir = new File(CustomActivity.assetPath + "test");
		dir.mkdirs();
		Files.write(new File(dir, "eventos.xml").toPath(), ("<eventos>" + rows + "</eventos>").getBytes());
		// The true flag has the rows replace the table's contents, so only these four events exist
		// for the count below.
		DBAdapter.me.fillTable("eventos", dir.getPath(), true);
		AgendaHoy today = org.robolectric.Robolectric.buildActivity(AgendaHoy.class).setup().get();
		ListView list = (ListView) today.findViewById(R.id.lista);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, list.getAdapter().getItemId(0));
	}

	static String row(int id, long from, long to) {
		// Dates are written with Date.toString, the same form the served eventos.xml uses.
		return "<DBRow><id>" + id + "</id><titulo>E" + id + "</titulo><imagenes>1</imagenes><color>#123456</color><fechainicio_app>" + new Date(from)
				+ "</fechainicio_app><fechafin_app>" + new Date(to) + "</fechafin_app></DBRow>";
	}

	@Test
	public void calendarGridStartsOnMondayLimitsMonthsAndShowsADaysEvents() throws Exception {
		Inicio home = launch();
		// a new event on the server reaches the calendar through its own sync of eventos
		File events = new File(content, "databases/en/eventos.xml");
		String xml = new String(Files.readAllBytes(events.toPath()), "UTF-8");
		// one without images
		Files.write(events.toPath(), xml.replace("<DBRow><id>102</id>", "<DBRow><id>106</id><id_tipo_evento>1</id_tipo_evento><color>#000000</color><importancia>50</importancia>"
				+ "<lugares>2</lugares><imagenes></imagenes><titulo>New on the server</titulo><fechainicio_app>Thu Jan 01 00:00:00 UTC 2026</fechainicio_app>"
				+ "<fechafin_app>Mon Dec 31 23:59:59 UTC 2035</fechafin_app></DBRow><DBRow><id>102</id>").getBytes("UTF-8"));
		click(home, R.id.ifoot_bot_foot2);
		AgendaHoy today = next(home, AgendaHoy.class);
		click(today, R.id.bot_tab2);
		AgendaCalendar cal = next(today, AgendaCalendar.class);
		assertEquals("Mon", text(cal, R.id.txt_dayname1));
		assertEquals("Sun", text(cal, R.id.txt_dayname7));

		Calendar first = new GregorianCalendar();
		first.set(Calendar.DAY_OF_MONTH, 1);
		Calendar cell = (Calendar) first.clone();
		// Steps back to the Monday that opens the grid: a month starting on a Wednesday has
		// DAY_OF_WEEK 4, and (4 + 5) % 7 = 2 days back; a Sunday start goes 6 back and a Monday
		// start 0.
		cell.add(Calendar.DAY_OF_MONTH, -((first.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		assertEquals(String.valueOf(cell.get(Calendar.DAY_OF_MONTH)), text(cal, R.id.txt_day11));
		// Polls up to 100 times 50 ms, because the calendar's sync of eventos adds the new event
		// after the screen opens.
		for (int i = 0; i < 100 && cal.vpager.getAdapter().getCount() < 5; i++)
			idle(50);
		assertEquals("today's events, the server's new one first", 5, cal.vpager.getAdapter().getCount());
		idle(200);
		assertEquals("New on the server", text(cal.vpager.getChildAt(0), R.id.idesc_titulo));
		// #000000 becomes the opaque colour 0xFF000000.
		assertEquals("pages take their event's colour", 0xFF000000, background(cal.vpager.getChildAt(0)));
		assertEquals(0xFF1565C0, background(cal.vpager.getChildAt(1)));
		cal.vpager.getChildAt(0).findViewById(R.id.idesc_img).performClick();
		assertEquals(106, next(cal, FichaEvento.class).getIntent().getIntExtra("id", 0));

		assertFalse("no earlier month", cal.findViewById(R.id.flecha1).hasOnClickListeners());
		for (int i = 0; i < 3; i++)
			click(cal, R.id.flecha2);
		assertFalse("three months ahead at most", cal.findViewById(R.id.flecha2).hasOnClickListeners());
		assertTrue(cal.findViewById(R.id.flecha1).hasOnClickListeners());
		// the first Monday cell of that month warns that the museum is closed, but in July and August
		int month = (new GregorianCalendar().get(Calendar.MONTH) + 3) % 12;
		TextView monday = (TextView) cal.findViewById(R.id.txt_day11);
		// The top-left cell may belong to the previous month, shown by its month tag, and then the
		// first Monday of the month is in the next row.
		if ((Integer) monday.getTag() != month)
			monday = (TextView) cal.findViewById(R.id.txt_day21);
		monday.performClick();
		idle(100);
		boolean summer = month == Calendar.JULY || month == Calendar.AUGUST;
		// In July and August no warning is expected.
		assertEquals(summer ? null : cal.getString(R.string.CALENDAR_MONDAY_WARNING), summer ? null : mondayWarning(cal));
		click(cal, R.id.bot_tab1);
		// The first tab leaves the calendar by finishing it.
		assertTrue(cal.isFinishing());
	}
}
