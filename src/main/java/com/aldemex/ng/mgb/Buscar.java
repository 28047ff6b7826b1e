/*
 * Offers a text search across visit options, artworks, building gallery images, artists and
 * events. populate reads static XML assets and database tables once, turning every entry into a
 * Holder with a display title, a lowercased searchable text and an icon resource that also marks
 * its kind, all kept in fulllist. Each edit of the query calls filter, which copies the matching
 * entries into list, the only list the ListView shows. A tap routes on the icon to the matching
 * detail activity, passing the entry's id.
 */
package com.aldemex.ng.mgb;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevan.mgb.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.FileUtils;

public class Buscar extends CustomActivity {
	
	EditText edit;
	ListView lista = null;
	ListaAdapter adapter = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.buscar;
		thisActivityName = R.string.SEARCH_SCREEN_TITLE;
		
        super.onCreate(savedInstanceState);
        
        edit = findEditTextById(R.id.busqueda);
        
        lista = (ListView) findViewById(R.id.lista);
        adapter = new ListaAdapter();
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(adapter);
        
        findViewById(R.id.bot_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myFinish(true);
			}
		});
        
        findViewById(R.id.bot_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setText("") also fires afterTextChanged, so filter("") runs too; the explicit
				// clear and notify leave the list empty either way.
				edit.setText("");
				adapter.clear();
				adapter.notifyDataSetChanged();
				showSoftKeyboard(edit);
			}
		});
        
        edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	
			@Override
			public void afterTextChanged(Editable s) {
				// Both the query and each entry's content are lowercased, so matching ignores
				// case.
				adapter.filter(s.toString().toLowerCase());
			}
		});
        
        // populate fills only fulllist; the shown list stays empty until something is typed.
        adapter.populate();
	}
	
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        
        if (keyCode == KeyEvent.KEYCODE_BACK) myFinish(true);
        else ret = super.onKeyDown(keyCode, event); 
        
        return ret;
    }
	
	//-----------------------------------------
	
	private class ListaAdapter extends BaseAdapter implements
												AdapterView.OnItemClickListener {
		
		private class ViewHolder {
			int pos;
			ImageView imagen;
			TextView titulo;
		}
		
		private class Holder {
			int id;
			/**
			 * A drawable resource id, used both as the row icon and as the entry's kind in
			 * onItemClick.
			 */
			int imagen;
			String titulo;
			/**
			 * Starts empty so addArray can append each content field with +=.
			 */
			String content = "";
		}
		
		/**
		 * list is the filtered subset shown on screen; fulllist keeps every indexed entry.
		 */
		ArrayList<Holder> list = null;
		ArrayList<Holder> fulllist = null;
		LayoutInflater inflate = null;
		
		public ListaAdapter() {
			inflate = LayoutInflater.from(context);
			list = new ArrayList<Holder>();
			fulllist = new ArrayList<Holder>();
		}
		
		public void clear() {
			list.clear();
		}
		
		public void fullClear() {
			fulllist.clear();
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
			return list.get(pos).id;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			Holder h = list.get(pos);
			
			ViewHolder vh = null;
			
			if(view == null) {
				view = inflate.inflate(R.layout.item_busqueda, parent, false);
				
				vh = new ViewHolder();
				vh.titulo = findTextViewById(view, R.id.titulo);
				vh.imagen = (ImageView) view.findViewById(R.id.imagen);
				view.setTag(vh);
			}
			else {
				vh = (ViewHolder) view.getTag();
			}
			
			vh.pos = pos;
			
			setTextViewHTML(vh.titulo, h.titulo);
			vh.imagen.setImageResource(h.imagen);
			
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			Holder h = list.get(position);
			
			Class<?> clase = null;
			int _id = 0;
			String file = "";
			
			switch(h.imagen) {
				case R.drawable.ico_search_agenda:
					clase = FichaEvento.class;
					_id = h.id;
					break;
				case R.drawable.ico_search_autor:
					clase = Biografia.class;
					_id = h.id;
					break;
				case R.drawable.ico_search_edificio:
					clase = EdificioView.class;
					
					// Building ids carry the gallery number in the thousands and the image index
					// below: id 3007 gives gallery 3, the gehry file, and _id 7.
					_id = h.id % 1000;
					
					switch(h.id / 1000) {
						case 1: file = "galeria-edificio-construccion.xml"; break;
						case 2: file = "galeria-edificio-exterior.xml";     break;
						case 3: file = "galeria-edificio-gehry.xml";        break;
						case 4: file = "galeria-edificio-interior.xml";     break;
						case 5: file = "galeria-edificio-museo.xml";        break;
					}
					
					Intent intent = new Intent(context, clase);
					intent.putExtra("id", _id);
					intent.putExtra("jsonFilePath", file);
					intent.putExtra("fromAct", getString(R.string.SEARCH_SCREEN_TITLE));
					startActivity(intent);
					
					// Returns because the building entry has already started its own intent with
					// jsonFilePath; without this the shared block below would start a second one.
					return;
				case R.drawable.ico_search_obra:
					clase = FichaObra.class;
					_id = h.id;
					break;
				case R.drawable.ico_search_visita:
					clase = VisitaInfo.class;
					_id = h.id;
					break;
			}
			
			// Every other kind opens its screen with just the id and the search title as fromAct.
			if (clase != null) {
				Intent intent = new Intent(context, clase);
				intent.putExtra("id", _id);
				intent.putExtra("fromAct", getString(R.string.SEARCH_SCREEN_TITLE));
				startActivity(intent);
			}
		}
		
		public void populate() {
			fulllist.clear();
    		
    		JSONArray array = null;
    		
	    	try {
				// Visit options come from the per-language planea-visita.xml asset; addArray gets
				// id "0", so an option lacking that key gets its array index as id.
				array = FileUtils.convertToJSON(assetPathStaticLang+"planea-visita.xml").optJSONObject("visita").optJSONArray("opcion");
			} catch (Exception ex) { ex.printStackTrace(); }
			addArray(array, R.drawable.ico_search_visita, "0", null, null, "texto", new String[]{"texto","detalle"});
            
            array = DBAdapter.me.getRowsByWhere("obras", null, null);
            addArray(array, R.drawable.ico_search_obra, "_id", null, null, "titulo", new String[]{"titulo","texto"});
            
            // One try covers all five galleries, so a failure in one skips the galleries after it.
            try {
				array = FileUtils.convertToJSON(assetPathStaticLang+"galeria-edificio-construccion.xml").optJSONObject("galeria").optJSONArray("imagen");
				// The base passed here, 1000 to 5000, is the gallery number onItemClick later
				// decodes; titles keep only the text between <b> and </b>.
				addArray(array, R.drawable.ico_search_edificio, "1000", "<b>", "</b>", "texto", new String[]{"texto"});
	            array = FileUtils.convertToJSON(assetPathStaticLang+"galeria-edificio-exterior.xml").optJSONObject("galeria").optJSONArray("imagen");
				addArray(array, R.drawable.ico_search_edificio, "2000", "<b>", "</b>", "texto", new String[]{"texto"});
	            array = FileUtils.convertToJSON(assetPathStaticLang+"galeria-edificio-gehry.xml").optJSONObject("galeria").optJSONArray("imagen");
				addArray(array, R.drawable.ico_search_edificio, "3000", "<b>", "</b>", "texto", new String[]{"texto"});
	            array = FileUtils.convertToJSON(assetPathStaticLang+"galeria-edificio-interior.xml").optJSONObject("galeria").optJSONArray("imagen");
				addArray(array, R.drawable.ico_search_edificio, "4000", "<b>", "</b>", "texto", new String[]{"texto"});
	            array = FileUtils.convertToJSON(assetPathStaticLang+"galeria-edificio-museo.xml").optJSONObject("galeria").optJSONArray("imagen");
				addArray(array, R.drawable.ico_search_edificio, "5000", "<b>", "</b>", "texto", new String[]{"texto"});
            } catch (Exception e) { e.printStackTrace(); }
            
            array = DBAdapter.me.getRowsByWhere("artistas", null, null);
            addArray(array, R.drawable.ico_search_autor, "_id", null, null, "nombre", new String[]{"nombre","lugar","biografia"});
            
            array = DBAdapter.me.getRowsByWhere("eventos", null, null);
            addArray(array, R.drawable.ico_search_agenda, "_id", null, null, "titulo", new String[]{"titulo","descripcion"});
		}
		
		// When given, ini and fin delimit the part of the title that is kept
		private void addArray(JSONArray array, int tipo, String id, String ini, String fin, String titulo, String[] content) {
    		Holder h;
    		JSONObject item;
    		int _id = 0;
    		
        	// A numeric id string is a base offset; a key name such as "_id" fails to parse and
        	// leaves the base at 0.
        	try { _id = Integer.parseInt(id); } catch(Exception e) {}
        	
			for(int i = 0; i < array.length(); i++) {
				item = array.optJSONObject(i);
				
				h = new Holder();
				// id doubles as a JSON key: when the item has it, that value wins, otherwise the
				// id is base plus index, e.g. 2000 + 4 = 2004.
				h.id = item.optInt(id, _id+i);
				h.titulo = item.optString(titulo);
				
				// Callers pass both delimiters or neither; with "<b>" and "</b>", a title
				// "<b>Hall</b> view" becomes "Hall".
				if (ini != null || fin != null) {
					int p1 = h.titulo.indexOf(ini), p2 = h.titulo.indexOf(fin);
					h.titulo = h.titulo.substring(p1+ini.length(), p2);
				}
				
				h.imagen = tipo;
				
				// Fields are joined without a separator, so "abc" and "def" give "abcdef", and the
				// whole string is lowercased once for filter.
				for(int j = 0; j < content.length; j++) h.content += item.optString(content[j]);
				
				h.content = h.content.toLowerCase();
				
				fulllist.add(h);
			}
		}
		
		/**
		 * Rebuilds list from fulllist on every call, keeping fulllist's order: visit options,
		 * artworks, galleries, artists, events.
		 */
		public synchronized void filter(final String str) {
			list.clear();
			
			// An empty query shows no rows rather than every entry.
			if(str.equals("")) {
				notifyDataSetChanged();
				return;
			}
			
			Holder h = null;
			
			for(int i = 0; i < fulllist.size(); i++) {
				h = fulllist.get(i);
				if (h.content.contains(str)) list.add(h);
			}
			
			notifyDataSetChanged();
		}
	}
}
