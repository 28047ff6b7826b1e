/*
 * Lists the events whose span covers the whole current day, each with a category, a title and an
 * image. onCreate wires the back and calendar-tab buttons, then populateList queries the eventos
 * table and hands the rows to ListaAdapter, which keeps one Holder per row. Row images go through
 * downloadImageCache and are decoded at reduced size into a cache keyed by the image string's
 * hash. Tapping a row opens FichaEvento for that event's id.
 */
package com.aldemex.ng.mgb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrorel.compat.Compatibility;
import com.bellevan.mgb.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.EllipsizingTextView;

public class AgendaHoy extends CustomActivity {

	ListView lista = null;
	ListaAdapter adapter = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// These three are assigned before super.onCreate, so they already hold this screen's
		// values while the inherited setup runs.
		currentLayout = R.layout.agenda_hoy;
		thisActivityName = R.string.CALENDAR_SCREEN_TITLE;
		tip_name = "help_calendar_today.txt";
		
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState == null) getIntent().getExtras();
        
        setFooterIcon(1);
        
        findTextViewById(R.id.txt_back);
        findTextViewById(R.id.txt_tab1);
        findTextViewById(R.id.txt_tab2);
        
        // The adapter is both data source and click listener, so row taps reach
        // ListaAdapter.onItemClick.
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
    	
    	findViewById(R.id.bot_tab2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(AgendaCalendar.class);
				Compatibility.Activity_overridePendingTransition(AgendaHoy.this, R.anim.fade_in, R.anim.fade_out);
			}
		});
    	
    	populateList();
    	
		int month = new GregorianCalendar().get(GregorianCalendar.MONTH);
		int dayOfWeek = new GregorianCalendar().get(GregorianCalendar.DAY_OF_WEEK);
		// The warning shows on Mondays outside July and August.
		if (dayOfWeek == GregorianCalendar.MONDAY && month != GregorianCalendar.JULY && month != GregorianCalendar.AUGUST) showDialog(getString(R.string.CALENDAR_MONDAY_WARNING));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);	
	}
	
	private void populateList() {
		adapter.clear();
    	
    	// d1 becomes today at 00:00:01 and d2 today at 23:59:59 in local time; getTime() turns
    	// each into milliseconds for the query.
    	Date d1 = new Date();
    	Date d2 = new Date();
    	
    	d1.setHours(0);  d1.setMinutes(0);  d1.setSeconds(1);
    	d2.setHours(23); d2.setMinutes(59); d2.setSeconds(59);

    	// An event matches only if it starts no later than d1 and ends no earlier than d2, so its
    	// span covers the whole day; rows come back ordered by start.
    	String where = "fechainicio_app<="+d1.getTime()+" AND fechafin_app>="+d2.getTime();
    	
        JSONArray array = DBAdapter.me.getRowsByWhere("eventos", where, "fechainicio_app ASC");
        // add ignores a null array, leaving the list empty, and notifyDataSetChanged then redraws
        // it.
        adapter.add(array);
        
        adapter.notifyDataSetChanged();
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
			TextView categoria;
			EllipsizingTextView titulo;
		}
		
		private class Holder {
			int id;
			String imagen;
			String categoria;
			String titulo;
		}
		
		ArrayList<Holder> list = null;
		LayoutInflater inflate = null;
		
		/**
		 * Decoded bitmaps keyed by the hashCode of each row's src_grande string, shared by every
		 * row using the same string.
		 */
		HashMap<Integer,Bitmap> map = null;
		BitmapFactory.Options opts;
		
		public ListaAdapter() {
			inflate = LayoutInflater.from(context);
			list = new ArrayList<Holder>();
			map = new HashMap<Integer,Bitmap>();
			
			opts = new BitmapFactory.Options();
			// inSampleSize 4 decodes at a quarter of the width and height, so a 2000x1600 file
			// becomes 500x400 in memory.
			opts.inSampleSize = 4;
		}
		
		public void clear() {
			list.clear();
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
			
			// A null view means no recycled row is available, so one is inflated and its holder
			// attached; otherwise the holder stored with setTag is reused.
			if(view == null) {
				view = inflate.inflate(R.layout.item_agenda_hoy, parent, false);
				
				vh = new ViewHolder();
				vh.categoria = findTextViewById(view, R.id.categoria);
				vh.titulo = (EllipsizingTextView) findTextViewById(view, R.id.titulo);
				vh.imagen = (ImageView) view.findViewById(R.id.imagen);
				
				vh.titulo.setMaxLines(4);

				view.setTag(vh);
			}
			else {
				vh = (ViewHolder) view.getTag();
			}
			
			vh.pos = pos;
			
			setTextViewHTML(vh.categoria, h.categoria);
			setTextViewHTML(vh.titulo, h.titulo);
			
			final int urlHash = h.imagen.hashCode();
			// Tagged on every bind, so a download still pending for the view's previous row is
			// not shown on this one.
			vh.imagen.setTag(pos);
			
			// Get image from cache, if it's already downloaded show it and not run the down cache thing
			if (map.containsKey(urlHash)) {
				vh.imagen.setImageBitmap(map.get(urlHash));
			}
			else {
				// Downloading image with cache, to get all this done
				final ImageView iv = vh.imagen;
				
				// The callback decodes the downloaded file at bloque.filePath with the
				// reduced-size options; a null bitmap is neither shown nor cached.
				downloadImageCache(h.imagen, dcache.new RunnableDownCache() {
					@Override
					public void run() {
						Bitmap bmp = BitmapFactory.decodeFile(bloque.filePath, opts);
						if (bmp != null) {
							// The pos captured for this bind is compared with the tag the
							// ImageView carries now; the bitmap is cached either way, so the next
							// bind of that string finds it in map.
							if ((Integer) iv.getTag() == pos) iv.setImageBitmap(bmp);
							map.put(urlHash, bmp);
						}
					}
				});
			}
			
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The event id and this screen's title travel as the extras "id" and "fromAct".
			Intent intent = new Intent(context, FichaEvento.class);
			intent.putExtra("id", getItem(position).id);
			intent.putExtra("fromAct", getString(R.string.CALENDAR_SCREEN_TITLE));
			startActivity(intent);
		}
		
		public void add(JSONArray root) {
			if (root == null) return;
			
    		try {
    			for(int i = 0; i < root.length(); i++) {
    				JSONObject item = (JSONObject) root.get(i);
    				
    				Holder h = new Holder();
					h.id = item.optInt("_id");
					// Only literal "<p>" opening tags are stripped from the category; any closing
					// tags stay for setTextViewHTML.
					h.categoria = item.optString("categoria").replace("<p>", "");
					h.titulo = item.optString("titulo");
					
					// Only the first id of the comma-separated imagenes list is used; an event
					// without images shows none.
					JSONObject json = DBAdapter.me.getRowByID("imagenes", firstId(item.optString("imagenes")));
					h.imagen = json.optString("src_grande");
					
					list.add(h);
    			}
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
		}
	}
}
