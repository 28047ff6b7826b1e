/*
 * Builds the museum network screen from a localised XML asset, which FileUtils converts to JSON,
 * one inflated row per node. Each row has a title bar and a hidden panel. Tapping the bar runs
 * ocl_expand to animate the panel open or closed, and tapping the panel runs ocl_goUrl to open the
 * node's URL. The bar's tag holds the row index into items and the panel's tag holds the URL, both
 * set in populateList.
 */
package com.aldemex.ng.mgb;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bellevan.mgb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syrorel.utils.FileUtils;

/**
 * It shows the museum network as an expandable list.
 */
public class MuseoRed extends CustomActivity
{	
	ScrollView scroll;
	LinearLayout contenedor;
	/**
	 * Indexed by node position, matching the integer tag on each row's bar.
	 */
	LinearLayout[] items;

	View.OnClickListener ocl_expand=new View.OnClickListener()
	{
		public void onClick(View v)
		{
			final int id=(Integer) v.getTag();
			final View view=items[id].findViewById(R.id.expand);
			
			if(view.getVisibility() != View.VISIBLE)
			{												
				((ImageView)items[id].findViewById(R.id.img_exp)).setImageResource(R.drawable.flechalista_open);
				view.setVisibility(View.VISIBLE);
				
				Animation anim;
				final boolean moveToFocus;
				
				// For example, with parent top 900, bar height 80 and scale 1.5, the bottom edge
				// is 900+80+192=1172; at scrollY 0 and a scroll height of 1100 that is greater, so
				// focus moves.
				LinearLayout parent=(LinearLayout)v.getParent();				

				// Bring the expanded item into view when it would fall below the visible area
				if((float)(parent.getTop() + v.getHeight() + 128*scale) > (float)(scroll.getScrollY()+scroll.getHeight()))
				{					
					moveToFocus=true;	
				}
				else
				{
					moveToFocus=false;
				}
				
				anim=AnimationUtils.loadAnimation(context, R.anim.item_expand);
				anim.setAnimationListener(new Animation.AnimationListener() 
				{
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) 
					{
						if(moveToFocus)
						{							
							// Done once the animation ends so the panel has its full size; giving
							// the inner view focus makes the ScrollView scroll it into view.
							items[id].findViewById(R.id.focusable).requestFocusFromTouch();
						}
					}
				});
				
				view.startAnimation(anim);
				
			}
			else
			{
				((ImageView)items[id].findViewById(R.id.img_exp)).setImageResource(R.drawable.flechalista_closed);
				
			    Animation anim=AnimationUtils.loadAnimation(context, R.anim.item_contract);
			    anim.setAnimationListener(new Animation.AnimationListener() 
			    {
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) 
					{										
						// The last row's panel becomes INVISIBLE rather than GONE, keeping its
						// space, which matches the initial state set in populateList.
						view.setVisibility(id==items.length-1 ? View.INVISIBLE : View.GONE);
					}
				});
			    
			    view.startAnimation(anim);
			}
		}
	};
	
	View.OnClickListener ocl_goUrl=new View.OnClickListener()
	{
		public void onClick(View v) 
		{						
			// The tag is the node's url string set in populateList.
			launchWebBrowser((String) v.getTag());
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		currentLayout=R.layout.museo_red;
		tip_name="help_museum_network.txt";
		super.onCreate(savedInstanceState);
				
		findTextViewById(R.id.txt_back);							
		scroll=(ScrollView)findViewById(R.id.scroll);
		contenedor=(LinearLayout)findViewById(R.id.contenedor);
		
		findViewById(R.id.bot_back).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				myFinish(true);
			}
		});
		
		populateList();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean hecho=true;
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_BACK: 
				myFinish(true);
			break;
			default: hecho=super.onKeyDown(keyCode, event); 
			break;
		}
		return hecho;
    }

	
	private void populateList()
	{
		String filename=assetPathStaticLang+"/red-guggenheim.xml";
		JSONArray red=null;
		JSONObject item;
		View view;
		View v;
		
		// Reset first so a failed parse leaves an empty container and no stale rows.
		items=null;
		contenedor.removeAllViews();
		
		try
		{		
			// Any parsing failure is swallowed and leaves red null, so no rows are built and items
			// stays null.
			red=FileUtils.convertToJSON(filename).optJSONObject("red").optJSONArray("nodo");
		}catch(Exception e){}
		
		if(red != null)
		{
			items=new LinearLayout[red.length()];
			LayoutInflater inflater=LayoutInflater.from(context);
			
			for(int i=0;i<red.length();i++)
			{
				item=red.optJSONObject(i);
				view=inflater.inflate(R.layout.item_museo_red, contenedor,false);
				items[i]=(LinearLayout)view;
				
				findTextViewById(view,R.id.ciudad).setText(item.optString("lugar"));
				findTextViewById(view,R.id.titulo).setText(item.optString("nombre"));
				findTextViewById(view,R.id.texto).setText(item.optString("direccion"));
						
				v=view.findViewById(R.id.barra);
				v.setTag(i);
				v.setOnClickListener(ocl_expand);
				
				v=view.findViewById(R.id.expand);
				v.setTag(item.optString("url"));
				v.setOnClickListener(ocl_goUrl);
				
				try
				{
					((ImageView)v.findViewById(R.id.imagen)).setImageBitmap(BitmapFactory.decodeFile(assetPath+item.optString("imagen")));
				}catch(Exception e){}
				
				// All panels start closed; only the last keeps its space as INVISIBLE, as in the
				// collapse handler.
				v.setVisibility(i==items.length-1?View.INVISIBLE:View.GONE);
				
				contenedor.addView(view);
			}
		}
	}	
		
}
