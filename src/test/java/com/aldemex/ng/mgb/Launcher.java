/*
 * Drives the app end to end under Robolectric and prints what a user would see, without asserting
 * anything. print walks a view tree depth-first and prints the non-empty text of each visible
 * TextView. show puts a heading over that walk for one activity. run chains screens through the
 * AppTest helpers: home, then an event sheet where it likes the event, then a pass over the
 * carousel, then the museum menu and its ranking.
 */
package com.aldemex.ng.mgb;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldemex.communications.apps.MGB.MGBConnectivityFacade;
import com.bellevan.mgb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program: the content server stand-in on port 8642, then Main under Robolectric,
 * pointed at it, until the home screen shows. Prints the home screen, the registration, likes the
 * first event from its sheet and prints the museum's ranking. Run: mvn -q test -Dtest=Launcher
 */
public class Launcher extends AppTest {

	static void print(View v) {
		// A view that is not VISIBLE hides its whole subtree, so the walk returns here rather than
		// printing texts the user cannot see.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}

	static void show(String title, Activity a) {
		System.out.println("== " + title);
		print(a.getWindow().getDecorView());
	}

	@Test
	public void run() throws Exception {
		System.out.println("Content server stand-in on port " + server.getPort());
		Inicio home = launch();
		idle(1000);
		show("Home screen (Inicio)", home);
		MGBConnectivityFacade facade = MGBConnectivityFacade.getInstance();
		System.out.println("== Registered as " + facade.getLongCode() + " (short code " + facade.getShortCode() + ")");

		home.vpager.getChildAt(0).findViewById(R.id.idesc_img).performClick();
		FichaEvento sheet = next(home, FichaEvento.class);
		show("Event sheet", sheet);
		click(sheet, R.id.head2);
		// The like is confirmed through the dialog's positive button, and the idle gives that time
		// to settle before the carousel is read.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_boton_positivo).performClick();
		idle(500);

		// Every child of the pager is read on each pass, so the same event can be met more than
		// once; the linked set drops repeats and keeps first-seen order.
		java.util.Set<String> events = new java.util.LinkedHashSet<String>();
		for (int i = 0; i < home.vpager.getAdapter().getCount(); i++) {
			home.vpager.setCurrentItem(i);
			idle(100);
			for (int c = 0; c < home.vpager.getChildCount(); c++)
				events.add(text(home.vpager.getChildAt(c), R.id.idesc_titulo) + " (" + text(home.vpager.getChildAt(c), R.id.idesc_fecha) + ")");
		}
		System.out.println("== The carousel's " + events.size() + " events: " + events);
		home.vpager.setCurrentItem(0);
		click(home, R.id.ifoot_bot_foot1);
		MuseoMenu menu = next(home, MuseoMenu.class);
		click(menu, R.id.opc5);
		MuseoRanking ranking = next(menu, MuseoRanking.class);
		idle(1500);
		show("Ranking (MuseoRanking)", ranking);
	}
}
