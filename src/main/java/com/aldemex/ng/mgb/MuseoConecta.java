/*
 * Shows a screen of five contact options and a back control, where each option opens a web page or
 * composes an email. onCreate sets the layout and help-tip name, then tags each option view with
 * its index so the single listener ocl_opc can pick the action by that tag. Both the on-screen
 * back button and the hardware back key call myFinish(true).
 */
package com.aldemex.ng.mgb;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.bellevan.mgb.R;

public class MuseoConecta extends CustomActivity {	


	/**
	 * Title text views of the five options, looked up once in onCreate; index i here matches index
	 * i in idOcl.
	 */
	private static final int[] idOpc = { R.id.txt_op1,
										 R.id.txt_op2,
										 R.id.txt_op3,
										 R.id.txt_op4,
										 R.id.txt_op5 };
	
	/**
	 * Clickable option views; each one's position in this array becomes its tag and so its case
	 * number in ocl_opc.
	 */
	private static final int[] idOcl = { R.id.opc1,
		 								 R.id.opc2,
		 								 R.id.opc3,
		 								 R.id.opc4,
		 								 R.id.opc5 };

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both fields are assigned before super.onCreate runs, so they are already set during the
		// superclass setup.
		currentLayout = R.layout.museo_conecta;
		tip_name = "help_museum_social.txt";
		super.onCreate(savedInstanceState);

		// Títulos
		findTextViewById(R.id.txt_back);
		for(int i=0; i< idOpc.length; ++i)
			findTextViewById(idOpc[i]);
		
		
		// Back
		findViewById(R.id.bot_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {								
				myFinish(true);	
			}						
		});		
		

		// Opciones
		for (int i = 0; i < idOcl.length; i++) {
			View v = findViewById(idOcl[i]);
			// Stores the index as a boxed Integer; ocl_opc casts the tag back with (Integer), so
			// the tag must stay an Integer.
			v.setTag(Integer.valueOf(i));
			v.setOnClickListener(ocl_opc);
		}		
						
	}
	
	
	//-------------------------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myFinish(true);
			// Returning true consumes the key, so the default back handling does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	//-------------------------------------------------------------------------------------------
	View.OnClickListener ocl_opc = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = (Integer) v.getTag();
			
			switch (id) {
				case 0:  launchWebBrowser("http://www.youtube.com/user/examplemuseum"); break;
				case 1:  launchWebBrowser("http://twitter.com/#!/@ExampleMuseum"); break;
				case 2:  launchWebBrowser("http://www.facebook.com/examplemuseum"); break;
				case 3:  sendEmail("app@museum.example", getString(R.string.OPINION_MAIL_SUBJECT), getString(R.string.OPINION_MAIL_BODY)); break;
				// A null recipient leaves the address to the user; the body format receives a
				// store link built from this app's package name.
				case 4:  sendEmail(null, getString(R.string.RECOMEND_MAIL_SUBJECT), getString(R.string.RECOMEND_MAIL_BODY_FMT,"http://market.android.com/details?id="+getPackageName())); break;
			}						
		}
	};	
}
