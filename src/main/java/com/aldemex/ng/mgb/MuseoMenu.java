/*
 * Shows the museum menu screen and routes each option to its screen. onCreate sets the layout and
 * title, styles the text views, and wires the back button and the five option views. Each option
 * view is tagged with its index so that the shared listener ocl_opc can switch on the tag.
 * onResume slides the drop-down panel in from the bottom every time the screen comes back to the
 * front. Both the back button and the back key go to Inicio.
 */
package com.aldemex.ng.mgb;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bellevan.mgb.R;

public class MuseoMenu extends CustomActivity
{
	
		/**
		 * Text views that get the app font. Separate from idOcl, whose views take the clicks.
		 */
		private static final int idOpc[] = { R.id.txt_op1, R.id.txt_op2, R.id.txt_op3, R.id.txt_op4, R.id.txt_op5 };
		/**
		 * Clickable option containers. Position i here must match case i in ocl_opc, so reordering
		 * this array changes which screen each option opens.
		 */
		private static final int idOcl[] = { R.id.opc1, R.id.opc2, R.id.opc3, R.id.opc4, R.id.opc5 };
		
		 public void onCreate(Bundle savedInstanceState)
		  {
			// Both fields are assigned before super.onCreate, so they already hold this screen's
			// values when it runs.
			currentLayout = R.layout.museo_menu;
			thisActivityName = R.string.MUSEUM_SCREEN_TITLE;
		    super.onCreate(savedInstanceState);
			
			setFooterIcon(0);
			
			// Carga de strings
			
			findTextViewById(R.id.txt_back);
			findTextViewById(R.id.txt_head);
			  
			   for (int i=0; i<idOpc.length; i++){
				   findTextViewById(idOpc[i]);
				 
			   }
	
			     
			// Fin carga strings
			
			 findViewById(R.id.bot_back).setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) { goBackTo(Inicio.class);}
			 });
			 

			   for (int i=0; i<idOcl.length; i++){
				   View v = findViewById(idOcl[i]);
				   // The boxed index is read back by ocl_opc with an Integer cast.
				   v.setTag(i);
				   v.setOnClickListener(ocl_opc);
			   }

			   
		  }

		 
			/**
			 * Animacion
			 */
			
			 protected void onResume() {
				 Animation animation;
				  animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
				  findViewById(R.id.desplegable).startAnimation(animation); 
				  
				super.onResume();
			}
		
	
		/**
		 * Cuando presionas el botón atrás.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean handled = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				goBackTo(Inicio.class);
				handled = true;
			} else
				handled = super.onKeyDown(keyCode, event);
			return handled;
		}

		/**
		 * Listener de las opciones del menu
		 */
		View.OnClickListener ocl_opc = new View.OnClickListener() {
			public void onClick(View v) {
				int id = (Integer) v.getTag();
				// Tags outside 0..4 match no case, and the click does nothing.
				switch (id) {
				case 0:
					startActivity(MuseoHistoria.class);
					break;
				case 1:
					startActivity(MuseoRed.class);
					break;
				case 2:
					startActivity(MuseoPlano.class);
					break;
				case 3:
					startActivity(MuseoConecta.class);
					break;
				case 4:
					startActivity(MuseoRanking.class);
					break;
				}
			}
		};

		
		

}
