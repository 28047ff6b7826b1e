/*
 * Shows the visit menu with three options, each tagged with its index 0 to 2 and sharing ocl_opc,
 * which opens the information, routes or personal visit screen. The personal visit opens only when
 * its table has rows; otherwise a warning dialog shows. Both the back button and the back key
 * return to Inicio, and each resume replays a slide-in animation on the drop-down panel.
 */
package com.aldemex.ng.mgb;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bellevan.mgb.R;

import org.syrorel.utils.DBAdapter;

public class VisitaMenu extends CustomActivity
{
	/**
	 * idOpc holds text views and idOcl holds the clickable options, in the same order; the index
	 * becomes each option's tag.
	 */
	private final static int[] idOpc = new int[] {R.id.txt_op1, R.id.txt_op2, R.id.txt_op3};
	private final static int[] idOcl = new int[] {R.id.opc1, R.id.opc2, R.id.opc3};
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	currentLayout 		= R.layout.visita_menu;
    	thisActivityName 	= R.string.VISIT_SCREEN_TITLE;
        super.onCreate(savedInstanceState);
        
        setFooterIcon(4);
        
		// *** Relleno	
 		findTextViewById(R.id.txt_back);
 		findTextViewById(R.id.txt_head);
 		
 		for(int i=0; i < idOpc.length; i++)
 	 		findTextViewById(idOpc[i]);
		
		findViewById(R.id.bot_back).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				goBackTo(Inicio.class);
			}
		});
		
		// Each option's tag is its index, which ocl_opc switches on.
		for(int i=0; i < idOcl.length; i++)
		{
	 		View v = findViewById(idOcl[i]);
	 		v.setTag(Integer.valueOf(i));
	 		v.setOnClickListener(ocl_opc);
		}
    }

	
	@Override
	protected void onResume()
	{
		
		View vAnim = findViewById(R.id.desplegable);
		// The animation is loaded and started on every resume, so the panel slides in each time
		// the screen comes back.
		Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
		vAnim.startAnimation(fadeIn);
		
		super.onResume();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	    boolean consumido = true;
	    // Back goes to Inicio and is reported as handled; other keys go to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    	goBackTo(Inicio.class);
		else
			consumido = super.onKeyDown (keyCode, event);
	   	return consumido;
    }

	View.OnClickListener ocl_opc = new View.OnClickListener() {
		public void onClick(View v) {
			int id = (Integer) v.getTag();
			
			switch(id)
			{
				case 0: startActivity(VisitaInfo.class);	break;
				case 1: startActivity(VisitaRutas.class);break;
				case 2: 
						// The table is checked first, so an empty personal visit shows a warning
						// instead of opening an empty list.
						if(DBAdapter.me.isEmptyMiVisita())
							showDialog(getString(R.string.MY_ROUTE_EMPTY_WARNING));
						else
							startActivity(VisitaMiVisita.class);
						break;
			}
		    
		}
	  };
}
