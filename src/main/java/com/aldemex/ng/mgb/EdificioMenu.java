/*
 * Building menu with five options, each opening EdificioView with a gallery file and, for some, an
 * infographic or biography file. onCreate tags each clickable option view with its index and gives
 * them all one listener, which maps the index to the file names. The back button and the Back key
 * both return to Inicio, and the menu panel slides in from the bottom on each resume.
 */
package com.aldemex.ng.mgb;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.bellevan.mgb.R;

public class EdificioMenu extends CustomActivity {
	/**
	 * idOpc and idOcl are parallel by index: the option text views to set up, and the clickable
	 * views whose index tag picks the option.
	 */
	private static final int[]
			idOpc = {R.id.txt_op1, R.id.txt_op2, R.id.txt_op3, R.id.txt_op4, R.id.txt_op5},
			idOcl = {R.id.opc1, R.id.opc2, R.id.opc3, R.id.opc4, R.id.opc5};

	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.edificio_menu;
		thisActivityName = R.string.BUILDING_SCREEN_TITLE;
		super.onCreate(savedInstanceState);
		setFooterIcon(2);

		findTextViewById(R.id.txt_back);
		findTextViewById(R.id.txt_head);
		for (int i = 0; i < idOpc.length; i++)
			findTextViewById(idOpc[i]);

		findViewById(R.id.bot_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackTo(Inicio.class);
			}
		});
		for (int i = 0; i < idOcl.length; i++) {
			View v = findViewById(idOcl[i]);
			// The index tag lets the single ocl_opc listener tell the five options apart.
			v.setTag(i);
			v.setOnClickListener(ocl_opc);
		}
	}

	@Override
	protected void onResume()  {
		// Runs on every resume, including the return from EdificioView, so the panel animates in
		// each time.
		findViewById(R.id.desplegable).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));
		super.onResume();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        	goBackTo(Inicio.class);
        else
            handled = super.onKeyDown(keyCode, event);
        return handled;
	}


    /**
     * A null extra means the option has no infographic or biography file.
     */
    private void launchEdificioView(String jsonfile, String infograf, String biograf) {
        Intent intent=new Intent(context, EdificioView.class);
        intent.putExtra("jsonFilePath", jsonfile);
        intent.putExtra("jsonInfograf", infograf);
        intent.putExtra("fileBiografia", biograf);
        startActivity(intent);
    }
	// ===========================  listeners
	View.OnClickListener ocl_opc=new View.OnClickListener() {
		@Override
		public void onClick(View text) {
			int id=(Integer)text.getTag();
			// The index comes from the tag set in onCreate; values outside 0 to 4 do nothing.
			switch (id) {
			case 0:
                launchEdificioView("galeria-edificio-museo.xml", null, null);
                break;
			case 1:
                launchEdificioView("galeria-edificio-construccion.xml", null, null);
				break;
			case 2:
                launchEdificioView("galeria-edificio-exterior.xml", "infografia-exterior.xml", null);
				break;
			case 3:
                launchEdificioView("galeria-edificio-interior.xml", "infografia-interior.xml", null);
				break;
			case 4:
                launchEdificioView("galeria-edificio-gehry.xml", null, "bio-gehry.txt");
				break;
			default:
				break;
			}
		}
	};
   
}
