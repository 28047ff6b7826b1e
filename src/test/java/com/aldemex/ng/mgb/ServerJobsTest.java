/*
 * Checks the jobs that run through the connectivity library and the content server: the storage
 * fallback, a changed table reaching the home carousel, likes sent and kept, and the ranking
 * screen. answer() presses a button on the latest dialog and idles so its effect runs. ranking()
 * polls the library's ranking, because likes only show up there after a while.
 */
package com.aldemex.ng.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.aldemex.communications.apps.MGB.MGBConnectivityFacade;
import com.aldemex.communications.apps.MGB.RatingItem;
import com.aldemex.communications.time.TimeServer;
import com.bellevan.mgb.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ServerJobsTest extends AppTest {

	static void answer(int button) throws InterruptedException {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle(300);
	}

	static List<String> ranking() throws InterruptedException {
		List<String> items = new ArrayList<String>();
		// Polls up to 40 times, 50 ms apart (about 2 s), until at least three items appear; each
		// pass rebuilds the list, so the result is the last reading and may hold fewer than three
		// if time runs out.
		for (int i = 0; i < 40 && items.size() < 3; i++) {
			items.clear();
			for (RatingItem r : MGBConnectivityFacade.getInstance().getRanking())
				items.add(r.idObject + "" + r.type);
			Thread.sleep(50);
		}
		return items;
	}

	@Test
	public void withoutAWritableCardTheLibraryKeepsItsFilesInTheAppsFolder() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		MGBConnectivityFacade facade = MGBConnectivityFacade.getInstance(org.robolectric.RuntimeEnvironment.getApplication(), MGBConstants.SERVER_END_POINT);
		// With external storage reported as removed, the facade must use the app's internal files
		// folder as its base.
		assertFalse(facade.isSDAvailable());
		assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(), facade.getContext().getFileUtils().getFolderBase());
	}

	@Test
	public void aTableChangedOnTheServerReachesTheHomeCarousel() throws Exception {
		Inicio home = launch();
		File events = new File(content, "databases/en/eventos.xml");
		String xml = new String(Files.readAllBytes(events.toPath()), "UTF-8");
		// Raising importance from 15 to 40 and turning home_app on for one event should add it to
		// the carousel, ahead of the three events already there.
		Files.write(events.toPath(), xml.replace("<importancia>15</importancia>", "<importancia>40</importancia>")
				.replace("<home_app>0</home_app><fechainicio_app>Mon Feb 01", "<home_app>1</home_app><fechainicio_app>Mon Feb 01").getBytes("UTF-8"));
		// four hours later, by the library's clock, the home screen syncs the language's databases again
		TimeServer.updateTimeReference(TimeServer.getTimestamp() + 5 * 3600);
		home = Robolectric.buildActivity(Inicio.class).setup().get();
		// Waits through up to 100 idles of 50 ms while the carousel still shows its first three
		// events.
		for (int i = 0; i < 100 && home.vpager.getAdapter().getCount() == 3; i++)
			idle(50);
		assertEquals(4, home.vpager.getAdapter().getCount());
		idle(300);
		assertEquals("Winter drawings", text(home.vpager.getChildAt(0), R.id.idesc_titulo));
	}

	@Test
	public void likesFromTheSheetsReachTheServerAndStayOn() throws Exception {
		Inicio home = launch();
		home.vpager.getChildAt(0).findViewById(R.id.idesc_img).performClick();
		FichaEvento event = next(home, FichaEvento.class);
		click(event, R.id.head2);
		answer(R.id.dialog_boton_positivo);
		((LinearLayout) event.findViewById(R.id.relac_contenedor)).getChildAt(0).performClick();
		FichaObra work = next(event, FichaObra.class);
		click(work, R.id.head2);
		answer(R.id.dialog_boton_positivo);
		// A confirmed like removes head2's click listener, so the same item cannot be liked twice.
		assertFalse(work.findViewById(R.id.head2).hasOnClickListeners());

		click(home, R.id.ifoot_bot_foot5);
		VisitaMenu visit = next(home, VisitaMenu.class);
		click(visit, R.id.opc2);
		VisitaRutas routes = next(visit, VisitaRutas.class);
		click(routes, R.id.opc1);
		VisitaRuta route = next(routes, VisitaRuta.class);
		click(route, R.id.bot_megusta);
		// The route's like is answered with the negative button, and it still has to appear in the
		// ranking below.
		answer(R.id.dialog_boton_negativo);

		List<String> liked = ranking();
		assertTrue(liked.toString(), liked.containsAll(List.of("101e", "501w", "1375r")));
		// A copy of the work's intent builds a new sheet, which must show the like as on from
		// stored state rather than from the first activity.
		Intent again = new Intent(work.getIntent());
		FichaObra reopened = Robolectric.buildActivity(FichaObra.class, again).setup().get();
		assertFalse("the like stays on", reopened.findViewById(R.id.head2).hasOnClickListeners());
		assertEquals(R.drawable.but_megusta_on, shadowOf(((ImageView) reopened.findViewById(R.id.headimg2)).getDrawable()).getCreatedFromResId());
		VisitaRuta routeAgain = Robolectric.buildActivity(VisitaRuta.class, route.getIntent()).setup().get();
		assertFalse(routeAgain.findViewById(R.id.bot_megusta).hasOnClickListeners());
	}

	@Test
	public void rankingScreenListsTheServersRankingAndOpensEachItem() throws Exception {
		Inicio home = launch();
		MGBConnectivityFacade facade = MGBConnectivityFacade.getInstance();
		// Work 502 is rated twice and the others once; ranking() must still see exactly three
		// entries, and 502 heads the list.
		facade.rateItemWork(502);
		facade.rateItemWork(502);
		facade.rateItemEvent(102);
		facade.rateItemRoute(373);
		assertEquals(3, ranking().size());
		click(home, R.id.ifoot_bot_foot1);
		MuseoMenu menu = next(home, MuseoMenu.class);
		click(menu, R.id.opc5);
		MuseoRanking screen = next(menu, MuseoRanking.class);
		ListView list = (ListView) screen.findViewById(R.id.lista);
		// The list fills only once the server's ranking arrives; by then the progress bar must be
		// gone.
		for (int i = 0; i < 100 && list.getAdapter().getCount() < 3; i++)
			idle(50);
		assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		idle(200);
		assertEquals("Red Tower, 1975", text(list.getChildAt(0), R.id.lugar));

		// Each row opens the sheet of its kind with that item's id.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(502, next(screen, FichaObra.class).getIntent().getIntExtra("id", 0));
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(102, next(screen, FichaEvento.class).getIntent().getIntExtra("id", 0));
		list.performItemClick(list.getChildAt(2), 2, 2);
		VisitaRuta route = next(screen, VisitaRuta.class);
		assertEquals(373, route.getIntent().getIntExtra("id", 0));
		assertEquals("Families", text(route, R.id.txt_titulo));
	}
}
