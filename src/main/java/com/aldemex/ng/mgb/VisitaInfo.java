/*
 * Builds a collapsible list of visit-information entries from a localized XML asset that is
 * converted to JSON. Each entry's header bar is tagged with its position and shares the listener
 * ocl, which keeps at most one detail panel open through currentOpen. openCont wraps the entry's
 * HTML detail in a style block with embedded fonts and renders it in a fresh WebView. closeCont
 * hides the panel and removes that WebView. When param_id is non-negative, that entry opens as
 * soon as the screen is created.
 */
package com.aldemex.ng.mgb;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.bellevan.mgb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syrorel.utils.FileUtils;

public class VisitaInfo extends CustomActivity
{
	/**
	 * cont, exp and txt are parallel arrays indexed by entry position, which is the same number
	 * stored as each bar's tag.
	 */
	LinearLayout[]		cont;
	ImageView[]			exp;
	String[]			txt;
	WebView				webview;
	
	/**
	 * -1 means no panel is open; any other value is the index of the single open entry.
	 */
	int					currentOpen		= -1;

	View.OnClickListener ocl 	= new View.OnClickListener() {
	    public void onClick(View v) {
	    	// The tag is the Integer position that onCreate stored on the bar.
	    	int id = (Integer) v.getTag();
	    	if(currentOpen == id)
	    	{
	    		 closeCont(id);
	    		 currentOpen = -1;
	    	}
	    	else if(currentOpen == -1)
	    	{
	    		openCont(id);
	    		currentOpen = id;
                v.requestFocusFromTouch();
	    	}
	    	else
	    	{
    		 // The previous panel is closed before the new one opens, so only one shows at a time;
    		 // for example, with 2 open, a tap on 4 closes 2, opens 4 and sets currentOpen to 4.
    		 closeCont(currentOpen);
	    		openCont(id);
	    		currentOpen = id;
                v.requestFocusFromTouch();
	    	}
	    }
      };
	      
	      
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// These inherited fields are filled before the superclass onCreate runs.
		currentLayout 	= R.layout.visita_info;
		tip_name 		= "help_visit_info.txt";
		super.onCreate(savedInstanceState);
		
        LinearLayout contenedor = (LinearLayout)findViewById(R.id.contenedor);
        // Existing children are cleared so the container holds only the generated entries.
        contenedor.removeAllViews();
        
        
 		findTextViewById(R.id.txt_back);
 		
 		findViewById(R.id.bot_back).setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					myFinish(true);
				}
			});
 		
 		JSONArray result = null;

 		// A parse failure or a missing "visita" object throws inside the try and leaves result
 		// null.
 		try	//try to load real data
		{
			JSONObject json = FileUtils.convertToJSON(assetPathStaticLang +"planea-visita.xml");
			JSONObject jo = json.optJSONObject("visita");
 			result = jo.optJSONArray("opcion");
 		}
		catch(Exception e)
		{
 		}
 		// Without the visit data there are no entries to show
 		if(result == null)
 			result = new JSONArray();
 		
 		// The arrays are sized to the entry count; zero entries gives empty arrays and no bars.
 		cont = new LinearLayout[result.length()];
 		exp = new ImageView[result.length()];
 		txt = new String[result.length()];
 		
 		LayoutInflater inflate = LayoutInflater.from(context);
 		
        for(int i=0; i < result.length(); i++)
		{
 			JSONObject item = result.optJSONObject(i);
 			// The item is inflated against the container for its layout params but not attached;
 			// it is added explicitly once filled.
 			View view = inflate.inflate(R.layout.item_visita_info, contenedor, false);
 			exp[i] = (ImageView)view.findViewById(R.id.img_exp);
 			
 			findTextViewById(view, R.id.texto).setText(item.optString("texto"));
 			((ImageView)view.findViewById(R.id.img_icon)).setImageResource(getImage(item.optString("icono")));
 			
 			View v = view.findViewById(R.id.barra);
 			v.setOnClickListener(ocl);
 			// The position i is what ocl reads back to pick the panel.
 			v.setTag(Integer.valueOf(i));
 			
 			// The detail is adapted for HTML, with newlines becoming <br> and em/strong becoming
 			// i/b so the italic and bold font rules in openCont apply; for example,
 			// "a\n<em>b</em>" becomes "a<br><i>b</i>".
 			txt[i] = item.optString("detalle").replace("\n", "<br>");
 			txt[i] = txt[i].replace("<em>", "<i>").replace("</em>", "</i>");
 			txt[i] = txt[i].replace("<strong>", "<b>").replace("</strong>", "</b>");
 			
 			cont[i] = (LinearLayout)view.findViewById(R.id.webcont);
 			// Every panel starts collapsed.
 			cont[i].setVisibility(View.GONE);
 			contenedor.addView(view);
		}
        
        webview = new WebView(this);
		LayoutParams layout_word = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        webview.setLayoutParams(layout_word);
		webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setFocusable(false);

    	// The entry is opened and also recorded in currentOpen, so the first tap on its bar closes
    	// it rather than opening a second panel.
    	if(param_id >= 0)
    	{
    		openCont(param_id);
    		currentOpen = param_id;
    	}
	}
	
	void closeCont(int id)
	{
		// Removing the WebView means the next openCont builds a new one instead of stacking a
		// second view in the panel.
		cont[id].setVisibility(View.GONE);
		cont[id].removeAllViews();
		exp[id].setImageResource(R.drawable.flechalista_closed);
	}
	
	void openCont(int id)
	{
		// links of this entry are opened through the document viewer; only prefix them once
		if(id == 5 && !txt[id].contains("href=\"http://docs.google.com/viewer?url="))
			txt[id] = txt[id].replace("href=\"", "href=\"http://docs.google.com/viewer?url=");
		
		// The style block is prepended to the entry HTML; its font URLs are relative and resolve
		// against the asset base URL passed at load time.
		String cad = 
			"<style type='text/css'>" +
			" @font-face { font-family: 'Verlag'; src: url('fonts/Verlag-Book.otf'); } " +
			" @font-face { font-family: 'VerlagItalic'; src: url('fonts/Verlag-BookItalic.otf'); } " +
			" @font-face { font-family: 'VerlagBold'; src: url('fonts/Verlag-Bold.otf'); } " +
			" body { margin:0; color:#000; font-family: \"Verlag\"; font-size:15.0; } " +
			" b { font-family: 'VerlagBold'; font-size:15.0; } " +
			" i { font-family: 'VerlagItalic'; font-size:15.0;} " +
			"</style>" +
			txt[id] ;
		
        // A new WebView is created on every open and added to this entry's panel.
        webview = new WebView(this);
		LayoutParams layout_word = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        webview.setLayoutParams(layout_word);
		webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setFocusable(false);
		webview.loadDataWithBaseURL("file:///android_asset/", cad, "text/html", "utf-8", null);
		
		cont[id].addView(webview);

    	cont[id].setVisibility(View.VISIBLE);
    	webview.setLayoutParams(layout_word);
  		exp[id].setImageResource(R.drawable.flechalista_open);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	    // Back calls myFinish(true) and reports the key as handled; other keys go to the
	    // superclass.
	    boolean consumido = true;
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    	myFinish(true);
		else
			consumido = super.onKeyDown (keyCode, event);
	   	return consumido;
    }
	
	/**
	 * icons and rIcons are parallel, so a file name at position i maps to the drawable at the same
	 * position.
	 */
	String[] icons = new String[]
	{
			"icovisita_horarios.png",
			"icovisita_entradas.png",
			"icovisita_comollegar.png",
			"icovisita_visitaguiada.png",
			"icovisita_servicios.png",
			"icovisita_accesib.png",
			"icovisita_restaurante.png",
			"icovisita_tienda.png"
	};
	int[] rIcons = new int[]
	{
			R.drawable.icovisita_horarios,
			R.drawable.icovisita_entradas,
			R.drawable.icovisita_comollegar,
			R.drawable.icovisita_visitaguiada,
			R.drawable.icovisita_servicios,
			R.drawable.icovisita_accesib,
			R.drawable.icovisita_restaurante,
			R.drawable.icovisita_tienda
	};
	/**
	 * A linear search over icons; a name that is not listed returns -1.
	 */
	private int getImage(String img)
	{
		for(int i=0; i<icons.length; i++)
		{
			if(icons[i].equals(img))
				return rIcons[i];
		}
		return -1;
	}	
}
