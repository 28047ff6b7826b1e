/*
 * Shows one history entry in detail, read from a JSON string passed under PARAM_JSON, such as the
 * one MuseoHistoria builds with a "tab" field. onCreate parses the string, fills a Gallery with
 * the entry's images through ListaAdapter.populate, and wires the arrows and the back button.
 * actualizarDatos then fills the text sections and hides empty ones. Tab 1 entries take their
 * header from "cabecera" and show "titulo"; other entries take their header from "titulo". Tapping
 * an image opens ImagenZoom with its path and whether it is local or a URL.
 */
package com.aldemex.ng.mgb;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevan.mgb.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MuseoHistoriaFicha extends CustomActivity {	
		

	/**
	 * The same key serves the incoming intent extra and the saved instance state, so a recreated
	 * activity reads the data back the same way.
	 */
	public static final String PARAM_JSON = "data";
	/**
	 * The raw JSON text is kept so onSaveInstanceState can save it unchanged.
	 */
	private String data;	
	private JSONObject json;
	
	ImageView 		arrow1, arrow2;	
	Gallery 		gallery;
	ListaAdapter 	adapter;
	/**
	 * Position of the selected gallery item, updated on selection and read by showArrows.
	 */
	private int 	currentPage = 0;	

	
	//-------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.museo_historia_ficha;
		super.onCreate(savedInstanceState);
		
		// Saved state takes priority over intent extras; with neither, data is "{}", an empty
		// entry.
		if (savedInstanceState == null) savedInstanceState = getIntent().getExtras();
		if (savedInstanceState != null) {
			data = savedInstanceState.getString(PARAM_JSON);							
		}else{
			data = "{}";
		}		
		
		try {
			json = new JSONObject(data);
		}catch (Exception e) {
		}
				
		// titulos		
		findTextViewById(R.id.txt_back);
				
		//imagenes
        gallery = (Gallery) findViewById(R.id.gallery);
        // With fling callbacks off, selection is reported only once a fling settles, so the arrows
        // update once per swipe.
        gallery.setCallbackDuringFling(false);
        gallery.setOnItemClickListener(oicl_image);
        adapter = new ListaAdapter();
        // populate is also called at the end of actualizarDatos; since it clears the list first,
        // the second call does not duplicate images.
        adapter.populate();
        gallery.setAdapter(adapter);
        gallery.setOnItemSelectedListener(  new AdapterView.OnItemSelectedListener(){
        	@Override
            public void onItemSelected(AdapterView<?> parent, View item, int pos, long id) {
        		currentPage = pos;
        		showArrows();
        	}
        	@Override
            public void onNothingSelected(AdapterView<?> parent) {
        		// When nothing is selected, the gallery is moved back to the first image.
        		parent.setSelection(0);
        	}        	
        });       
        arrow1 = (ImageView) findViewById(R.id.arrow1);
        arrow2 = (ImageView) findViewById(R.id.arrow2);
		// This must follow the two findViewById calls, because showArrows sets visibility on both
		// arrows.
		showArrows();			
		
		
		// Back
		findViewById(R.id.bot_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {								
				myFinish(true);	
			}						
		});

		// Datos
		actualizarDatos();	
		
	}
	
	
	
	//-------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		outState.putString(PARAM_JSON, data);
		super.onSaveInstanceState(outState);
	}	
	
	//-------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myFinish(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	//-------------------------------------------------------------------------------------------------------------------
	AdapterView.OnItemClickListener oicl_image = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> adapt, View item, int pos, long id){
			Intent intent = new Intent(context, ImagenZoom.class);						
			// The path comes from the adapter item, which populate filled, at the tapped position.
			String kImage = adapter.getItem(pos).image;						
			intent.putExtra("imagePath", kImage);
			// Tells ImagenZoom where the image lives: a local file or an http URL.
			int origin = ImagenZoom.ROOT_SDCARD;
			if (kImage.startsWith("http"))
				origin = ImagenZoom.ROOT_URL;
			intent.putExtra("root", origin);
			startActivity(intent);						
		}
	};
	
	
	//-------------------------------------------------------------------------------------------------------------------
    private void showArrows(){
    	// The left arrow hides on the first image and the right arrow on the last. With 3 images,
    	// page 0 shows only the right arrow and page 2 shows only the left. With 0 images, 0 >= -1
    	// hides the right arrow too.
    	arrow1.setVisibility(currentPage==0?View.GONE:View.VISIBLE);
    	arrow2.setVisibility(currentPage>=adapter.getCount()-1?View.GONE:View.VISIBLE);
    }
    
    
	
	//-------------------------------------------------------------------------------------------------------------------
    private void actualizarDatos(){
    	// optInt gives 0 when "tab" is missing, which takes the non-1 path and reads the header
    	// from "titulo".
    	int tab = json.optInt("tab");
    	
    	String cab = json.optString(tab==1?"cabecera":"titulo",null);
    	String tit = null;
    	// For tabs other than 1, tit stays null, so visualizaSeccion hides txt_titulo.
    	if (tab == 1) tit = json.optString("titulo",null);
    	
    	visualizaSeccion(cab,0,R.id.txt_anyo);
    	visualizaSeccion(tit,0,R.id.txt_titulo);
    	visualizaSeccion(json.optString("subtitulo",null),0,R.id.txt_subtitulo);
    	
    	// A missing texto yields "", and visualizaSeccion then hides txt_texto.
    	String text = json.optString("texto","");
		if (text != null)
			visualizaSeccion(text.replace("\n", "<br>"),0,R.id.txt_texto);
		else
			findViewById(R.id.txt_texto).setVisibility(View.GONE);
		
		// A null arte, like a null iniciativas below, hides both the section title and its body.
		text = json.optString("arte",null);
		if (text != null)
			visualizaSeccion(text.replace("\n", "<br>"),R.id.txt_arte_tit,R.id.txt_arte);
		else{
			findViewById(R.id.txt_arte_tit).setVisibility(View.GONE);
			findViewById(R.id.txt_arte).setVisibility(View.GONE);
		}
		
		text = json.optString("iniciativas",null);
		if (text != null)
			visualizaSeccion(text.replace("\n", "<br>"),R.id.txt_inic_tit,R.id.txt_inic);
		else{
			findViewById(R.id.txt_inic_tit).setVisibility(View.GONE);
			findViewById(R.id.txt_inic).setVisibility(View.GONE);
		}
		
		// getMas returns null when "mas" is absent or JSON null, which hides both "more" views.
		visualizaSeccion(getMas(),R.id.txt_more_tit,R.id.txt_more);
		
    	// Refills the gallery from the same json, replacing the items added during onCreate.
    	adapter.populate();
    }
    
    
	//-------------------------------------------------------------------------------------------------------------------
    private void visualizaSeccion(String txt, int header, int texto){
    	TextView tv = findTextViewById(header);
    	if (header == 0 || txt == null){
    		// tv is null-checked because header may be 0.
    		if (tv!=null) tv.setVisibility(View.GONE);
    	}	    		    		
    	tv = findTextViewById(texto);
    	if (txt != null && !txt.equals("")) 
    		setTextViewHTML(tv, txt);
    	else
    		tv.setVisibility(View.GONE);
    }
    
	    
    
	//-------------------------------------------------------------------------------------------------------------------
    private String getMas(){
    	
    	String mas = "";	    	    
    	// isNull is true for a missing key or a JSON null. An array turns each element into a
    	// line: ["a","b"] gives "a<br />b<br />". Any other value is taken as a string.
    	if (!json.isNull("mas")){
	    	JSONArray array = json.optJSONArray("mas");
	    	if (array != null){
	    		for (int i=0; i<array.length(); ++i)
	    			mas += array.optString(i)+"<br />";
	    	}else{
	    		mas = json.optString("mas");
	    	}
    	}else 
    		mas = null;
    	
    	return mas;
    }
	
  
    
	//-------------------------------------------------------------------------------------------------------------------
	private class ListaAdapter extends BaseAdapter {
		ArrayList<Holder> list = null;
		LayoutInflater inflate = null;

		public void clear() {
			list.clear();
		}
		
		public ListaAdapter() {
			inflate = LayoutInflater.from(context);
			list = new ArrayList<ListaAdapter.Holder>();
		}		
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Holder getItem(int pos) {
			return list.get(pos);
		}
		
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder vh;
			Holder h = list.get(pos);
			
			if (view == null) {
				vh = new ViewHolder();
				// The gallery is passed as the parent only for layout parameters; false keeps the
				// view from being attached here.
				view = inflate.inflate(R.layout.item_historia_imagen, gallery, false);						
				vh.imagen = (ImageView) view.findViewById(R.id.imagen);				
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			vh.imagen.setTag(Integer.valueOf(pos));
			
			try{
				String path = h.image;
		        // Local paths are decoded from storage; http URLs go through downloadImageCache.
		        if (!path.startsWith("http")){
		        	vh.imagen.setImageBitmap(BitmapFactory.decodeFile(path));
		        }else{
		        	downloadImageCache(path,vh.imagen,0);
		        }    				
			}catch (Exception e) {	
				// A failing path or decode is only logged, and the view is still returned.
				e.printStackTrace();
			}		
			
			return view;
		}
		
		/**
		 * Lee las imagenes del JSON y rellena el array.
		 */
		public void populate() {
			
			ArrayList<String> imagenes = new ArrayList<String>();
			// "imagen" may be an array or a single string; entries starting with "/" are prefixed
			// with assetPath, and others, such as URLs, are kept as they are.
			JSONArray array = json.optJSONArray("imagen");
			if (array != null) {
				for (int i = 0; i < array.length(); ++i) {
					String imageSrc = array.optString(i);
					if (imageSrc.startsWith("/"))
						imagenes.add(assetPath + imageSrc);
					else
						imagenes.add(imageSrc);
				}
			} else {
				String cad = json.optString("imagen", null);
				if (cad != null) {
					if (cad.startsWith("/"))
						imagenes.add(assetPath + cad);
					else
						imagenes.add(cad);
				}
			}

			// Clearing first keeps repeated populate calls from stacking duplicate images.
			list.clear();
			for (int i = 0; i < imagenes.size(); i++) {
				Holder h = new Holder();
				h.image = imagenes.get(i);
				list.add(h);
			}

			// Notifying lets the Gallery redraw when populate runs after the adapter is already
			// attached.
			notifyDataSetChanged();
		}
		
		//--------------------------------------------------------------------------------------
		private class Holder{
			String image;
		}
		
		//--------------------------------------------------------------------------------------
		private class ViewHolder{
			int pos;
			ImageView imagen;
		}
	}
}
