/*
 * Shows a screen of six visit-route buttons and opens the VisitaRuta activity for whichever route
 * is tapped. onCreate tags each button with its position, and the shared click listener uses that
 * position to pick the route's id, big image, name and duration from the parallel arrays at the
 * bottom, passing them as Intent extras.
 */
package com.aldemex.ng.mgb;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.bellevan.mgb.R;

import org.syrorel.utils.DBAdapter;

public class VisitaRutas extends CustomActivity {

	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.visita_rutas;
		thisActivityName = R.string.VISIT_ROUTES_SCREEN_TITLE;
		tip_name = "help_visit_routes.txt";

		// The layout, title and help file name are set before super.onCreate runs, so the
		// inherited onCreate can already see them.
		super.onCreate(savedInstanceState);

		findTextViewById(R.id.txt_back);
		findViewById(R.id.bot_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBackTo(Inicio.class);
			}
		});

		// The tag is the index into routeId, routeImg and routeName, so all four arrays must keep
		// the same length and order; for example the fifth button, R.id.opc5, gets tag 4 and opens
		// route 1458.
		for (int i = 0; i < routeClick.length; i++) {
			View v = findViewById(routeClick[i]);
			v.setTag(i);
			v.setOnClickListener(ocl_opc);
			setTextViewFont(v);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = true;

		switch (keyCode) {
			// Atras
			case KeyEvent.KEYCODE_BACK: {
				// Back finishes this screen and reports the key as handled; every other key goes
				// to the base class.
				myFinish(true);
				break;
			}
			default:
				processed = super.onKeyDown(keyCode, event);
				break;
		}

		return processed;
	}

	View.OnClickListener ocl_opc = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = ((Integer) v.getTag());

			Intent i = new Intent(context, VisitaRuta.class);
			i.putExtra("id", routeId[id]);
			i.putExtra("imageBig", routeImg[id]);
			i.putExtra("rutaName", routeName[id]);
			// The duration is looked up when the button is tapped, from the subtitulo field of the
			// eventos row whose id is this route's id.
			i.putExtra("duration", DBAdapter.me.getRowByID("eventos", routeId[id]).optString("subtitulo"));
			startActivity(i);
		}
	};

	public static final int[] routeId = { 1375, 1393, 1436, 373, 1458, 1470 };
	public static final int[] routeClick = { R.id.opc1, R.id.opc2, R.id.opc3, R.id.opc4, R.id.opc5, R.id.opc6 };
	public static final int[] routeImg = { R.drawable.ico_visitaexpress_big, R.drawable.ico_undiaenelmuseo_big, R.drawable.ico_arquitectura_big, R.drawable.ico_familia_big, R.drawable.ico_colecciones_big, R.drawable.ico_exposicionestemporales_big };
	public static final int[] routeName = { R.string.ROUTE_1_NAME, R.string.ROUTE_2_NAME, R.string.ROUTE_3_NAME, R.string.ROUTE_4_NAME, R.string.ROUTE_5_NAME, R.string.ROUTE_6_NAME };
}
