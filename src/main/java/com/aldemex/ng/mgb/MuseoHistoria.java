/*
 * Lists museum history entries in a horizontal list with two tabs: tab 1 for highlights and tab 2
 * for a chronology. The current tab comes from saved state or intent extras. Switching tabs
 * restyles the two labels and calls populateList, which parses a per-language asset into JSON and
 * refills ListaAdapter. Each row shows a header, an optional title and subtitle, a shortened text
 * and the first image. Its button opens MuseoHistoriaFicha with the entry's JSON plus the tab
 * number. The tab field is shared with the adapter, so add and getView read whichever tab is
 * current.
 */
package com.aldemex.ng.mgb;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevan.mgb.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syrorel.utils.FileUtils;
import org.syrorel.utils.HorizontalListView;

public class MuseoHistoria extends CustomActivity {	
		
	HorizontalListView lista = null;
	ListaAdapter adapter = null;	
	/**
	 * 1 selects highlights and 2 the chronology; any other value loads the chronology file, but
	 * add then fills only json, imagen and texto.
	 */
	private int tab = 1;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.museo_historia;
		tip_name = "help_museum_history.txt";
		super.onCreate(savedInstanceState);
		// Saved state takes priority, then the launching intent's extras; a bundle without a "tab"
		// key yields 0 from getInt.
		if (savedInstanceState == null) savedInstanceState = getIntent().getExtras();		
		if (savedInstanceState != null) {
			tab = savedInstanceState.getInt("tab");
		}

		// Varios
		findTextViewById(R.id.txt_back);
		TextView txt = findTextViewById(R.id.txt_destac);
		setTextViewFont(txt, "Verlag-Bold.otf");
		findTextViewById(R.id.txt_crono);
		
		lista = (HorizontalListView) findViewById(R.id.lista);		
		adapter = new ListaAdapter();
		lista.setAdapter(adapter);
		
		// Back
		findViewById(R.id.bot_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {								
				goBackTo(MuseoMenu.class);
			}						
		});		
		
		// Destacados
		findViewById(R.id.bot_destacados).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The guard keeps a tap on the already active tab from restyling and reloading the
				// list.
				if (tab != 1){
					tab = 1;
					View b2 = findViewById(R.id.txt_crono);
					// Background resource 0 removes the glow from the label that is being
					// deselected.
					b2.setBackgroundResource(0);
					setTextViewFont((TextView)b2, "Verlag-Book.otf");					
					b2 = findViewById(R.id.txt_destac);												
					b2.setBackgroundResource(R.drawable.glow);
					setTextViewFont((TextView)b2, "Verlag-Bold.otf");
					populateList();
				}
			}						
		});	
		
		// Cronología
		findViewById(R.id.bot_cronologia).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (tab != 2){
					tab = 2;
					View b2 = findViewById(R.id.txt_destac);
					b2.setBackgroundResource(0);
					setTextViewFont((TextView)b2, "Verlag-Book.otf");												
					b2 = findViewById(R.id.txt_crono);															
					b2.setBackgroundResource(R.drawable.glow);
					setTextViewFont((TextView)b2, "Verlag-Bold.otf");					
					populateList();
				}

			}						
		});	

		populateList();
	}	

	//-------------------------------------------------------------------------------------------
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("tab", tab);
		super.onSaveInstanceState(outState);
	}	
	
	//-------------------------------------------------------------------------------------------
	
    private void populateList(){
		// For example, tab 1 gives assetPathStaticLang + "hitos-museo.xml"; the file is still
		// parsed as JSON by FileUtils.convertToJSON.
		String kFile = assetPathStaticLang + (tab==1?"hitos":"historia") +  "-museo.xml";				

		// Clearing and notifying first means the list shows empty if loading or parsing fails
		// below.
		adapter.clear();
		adapter.notifyDataSetChanged();
		// Any failure, such as a missing file or a missing "hitos" or "history" object
		// (optJSONObject returns null), is swallowed and leaves the list empty.
		try {
			JSONObject json = FileUtils.convertToJSON(kFile);
			if (tab == 1) {
				adapter.add(json.optJSONObject("hitos").optJSONArray("hito"));
			}else{
				adapter.add(json.optJSONObject("history").optJSONArray("etapa"));
			}
		} catch (Exception e) {
		}
		adapter.notifyDataSetChanged();	
    }
    
	//-------------------------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBackTo(MuseoMenu.class);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}    
    
	//-------------------------------------------------------------------------------------------		
	private class ListaAdapter extends BaseAdapter {		
		ArrayList<Holder> list = null;
		LayoutInflater inflate = null;
		
		public ListaAdapter(){
			inflate = LayoutInflater.from(context);			
			list = new ArrayList<MuseoHistoria.ListaAdapter.Holder>(); 
		}		

		//---------------
		public void clear(){list.clear();}		
		
		//---------------
		@Override
		public int getCount() {return list.size();}
		
		//---------------
		@Override
		public Holder getItem(int pos) {return list.get(pos);}
		
		//---------------
		@Override
		public long getItemId(int pos) {return pos;}
		
		//---------------
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder vh;
			Holder h = list.get(pos);
			
			if (view == null){
				view = inflate.inflate(R.layout.item_museo_historia, parent, false);
				vh = new ViewHolder();
				vh.anyo = findTextViewById(view,R.id.txt_anyo);				
				vh.titulo = findTextViewById(view,R.id.txt_titulo);
				vh.subtitulo = findTextViewById(view,R.id.txt_subtitulo);
				vh.texto = findTextViewById(view,R.id.txt_texto);
				vh.imagen = (ImageView)view.findViewById(R.id.imagen);
				vh.boton = view.findViewById(R.id.bot_vermas);
				findTextViewById(view,R.id.txt_bot);
				vh.boton.setOnClickListener(ocl_bot);
				view.setTag(vh);
			}else{
				vh = (ViewHolder)view.getTag();
			}
			vh.pos = pos;
			// The button's tag carries this entry's JSON, so the shared ocl_bot opens whatever
			// entry the recycled row now shows.
			vh.boton.setTag(h.json);
			
			vh.anyo.setText(h.cabecera);
			
			if (h.titulo != null){
				vh.titulo.setVisibility(View.VISIBLE);
				setTextViewHTML(vh.titulo, h.titulo);
			} else
				vh.titulo.setVisibility(View.GONE);
			
			if (h.subtitulo != null){
				vh.subtitulo.setVisibility(View.VISIBLE);
				setTextViewHTML(vh.subtitulo, h.subtitulo);
			} else
				vh.subtitulo.setVisibility(View.GONE);
			
			// Recorta el texto en el primer espacio a partir de "crop" caracteres
			int crop = tab==1?140:192;
			String doted = h.texto;
			// add stores a missing texto as "", so this fallback to arte also covers an absent
			// texto; arte is only filled on tab 2.
			if (doted == null || doted.equals(""))
				doted = h.arte;
			if (doted == null)
				doted = "";
			if (doted.length()>crop){
				while(crop < doted.length() && !doted.substring(crop-1, crop).equals(" "))
					crop++;
				doted = doted.substring(0,crop-1)+"...";
			}
			setTextViewHTML(vh.texto, doted);
			
			try{
				// Only the first image is shown. An empty list makes get(0) throw, and the catch
				// clears the image the recycled row showed.
				String path = h.imagen.get(0);
		        // Paths without an http prefix are decoded from local storage; URLs go through
		        // downloadImageCache.
		        if (!path.startsWith("http")){
		        	vh.imagen.setImageBitmap(BitmapFactory.decodeFile(path));
		        }else{
		        	downloadImageCache(path,vh.imagen,0);
		        }    				
			}catch (Exception e) {
				vh.imagen.setImageBitmap(null);
			}
			
			return view;			
		}	
		
		//---------------
		public void add(JSONArray root){
			if (root != null){
				try {
					for (int i=0; i<root.length(); ++i){
						JSONObject item = (JSONObject) root.get(i);
						Holder h = new Holder();
						// Splices the tab into the item's JSON text by replacing its opening
						// brace: with tab 2, {"titulo":"X"} becomes {"tab":2,"titulo":"X"}, which
						// MuseoHistoriaFicha reads back.
						h.json = "{\"tab\":" + tab + "," + item.toString().substring(1);
						h.imagen = extractImg(item, "imagen");
						// Newlines become <br> because getView renders the text through
						// setTextViewHTML.
						h.texto = item.optString("texto","").replace("\n", "<br>");
						if (tab == 1){
							// A null fallback keeps absent keys null, which getView uses to hide
							// the title and subtitle views.
							h.cabecera = item.optString("cabecera",null);
							h.titulo = item.optString("titulo",null);
							h.subtitulo = item.optString("subtitulo",null);
						}else{
							if (tab == 2){
								h.cabecera = item.optString("titulo",null);
								h.iniciativas = item.optString("iniciativas",null);
								h.arte = item.optString("arte",null);
								h.mas = extractList(item, "mas");
							}
						}
						list.add(h);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}				
		}
		
		//--------------------------------------------------------------------------------------		
		private ArrayList<String> extractList(JSONObject item, String label){
			ArrayList<String> list = new ArrayList<String>();
			JSONArray array = item.optJSONArray(label);
			if (array != null){
				for (int i=0; i<array.length(); ++i){
					String path = assetPath + array.optString(i);
					list.add(path);
				}
			}else{
				String cad = item.optString(label, null);
				if (cad != null) list.add(assetPath + cad);
			}
			return list;			
		}		
		
		//--------------------------------------------------------------------------------------		
		private ArrayList<String> extractImg(JSONObject item, String label){
			ArrayList<String> list = new ArrayList<String>();
			JSONArray array = item.optJSONArray(label);
			if (array != null){
				for (int i=0; i<array.length(); ++i){
					String path = array.optString(i);
					if (path.startsWith("/")) path = assetPath + path;
					list.add(path);
				}
			}else{
				String cad = item.optString(label, null);
				if (cad != null){
					if (cad.startsWith("/")) list.add(assetPath + cad); else list.add(cad);
				}
			}
			return list;			
		}
		
		
		//--------------------------------------------------------------------------------------
		View.OnClickListener ocl_bot = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// One listener serves all rows; the JSON string comes from the tag that getView
				// set on the button.
				Intent intent = new Intent(context, MuseoHistoriaFicha.class);
				intent.putExtra(MuseoHistoriaFicha.PARAM_JSON, (String)v.getTag());
				startActivity(intent);
			}												
		};		
		
		//--------------------------------------------------------------------------------------
		private class Holder{
			String json,cabecera,arte,iniciativas,titulo,subtitulo,texto;
			ArrayList<String> imagen, mas;
		}

		private class ViewHolder{
			int pos;
			TextView anyo,titulo,subtitulo,texto;			
			ImageView imagen;
			View boton;
		}		
	}

	
}
