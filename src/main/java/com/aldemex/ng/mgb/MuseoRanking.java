/*
 * Shows up to 20 of the museum's highest-rated events, works and routes in a list, each opening
 * its detail screen when tapped. populateList fetches the ratings from MGBConnectivityFacade on a
 * background thread, stores them in ranking, and posts populateList_runnable to handler so the
 * adapter is refilled on the UI thread. ListaAdapter turns each RatingItem into a Holder by
 * reading the matching local database row, or route array entry, in fillHolder. Row images are
 * downloaded once and then served from an in-memory bitmap map.
 */
package com.aldemex.ng.mgb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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

import com.bellevan.mgb.R;
import com.aldemex.communications.apps.MGB.MGBConnectivityFacade;
import com.aldemex.communications.apps.MGB.RatingItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.EllipsizingTextView;

/**
 * It shows the ranking of the museum <br>
 * Mostrar las valoraciones más altas 
 */
public class MuseoRanking extends CustomActivity
{	
	ListView lista=null;
	
	ListaAdapter adapter=null;
	
	/**
	 * Written by the worker thread in populateList and read by populateList_runnable on the UI
	 * thread; each load replaces the reference.
	 */
	Vector<RatingItem> ranking=null;
	
	/**
	 * Always hides the progress bar, even when ranking is null, in which case the rows already
	 * shown stay as they are.
	 */
	Runnable populateList_runnable = new Runnable() {
		public void run() {						
				findViewById(R.id.progressBar).setVisibility(View.GONE);
						
				if(ranking != null)
				{										
					// The adapter's add only appends, so the old rows are cleared first to avoid
					// listing them twice.
					adapter.clear();
					adapter.add(ranking);											
					adapter.notifyDataSetChanged();
				}
			}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		currentLayout=R.layout.museo_ranking;
		thisActivityName=R.string.CALENDAR_SCREEN_TITLE;
		tip_name="help_calendar_today.txt";
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null) {
			getIntent().getExtras();
		}
		
		findTextViewById(R.id.txt_back);							
		lista=(ListView)findViewById(R.id.lista);
		
		adapter=new ListaAdapter();
		lista.setAdapter(adapter);
		lista.setOnItemClickListener(adapter);	
		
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private void populateList()
	{				
		// Stays visible until populateList_runnable hides it.
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

		Thread thread =  new Thread()
		{
			@Override
			public void run()
			{							
				if(ranking != null)
				{
					ranking.clear();
				}					
				ranking = MGBConnectivityFacade.getInstance().getRanking();					
				// The adapter and views are touched only from the UI thread, so the result is
				// handed over through handler.
				handler.post(populateList_runnable);
			}
		};

		thread.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back closes the screen and reports the key as handled; every other key goes to the
		// superclass.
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

	
	private class ListaAdapter extends BaseAdapter implements ListView.OnItemClickListener
	{
		/**
		 * One list row. For routes, fillHolder replaces id with the route's index in the
		 * VisitaRutas arrays.
		 */
		class Holder
		{
			int id;
			char tipo;			
			String categoria;
			String titulo;
			String lugar;
			String imagen;
		}
		
		ArrayList<Holder> list=null;
		LayoutInflater inflater=null;
		/**
		 * Decoded bitmaps keyed by the String.hashCode of the image URL, filled by the download
		 * callback in getView.
		 */
		HashMap<Integer,Bitmap> map=null;
		BitmapFactory.Options opts;
		
		public ListaAdapter()
		{				
			inflater=LayoutInflater.from(context);
			list=new ArrayList<Holder>();
			map=new HashMap<Integer,Bitmap>();
			opts=new BitmapFactory.Options();
			// Decodes at a quarter of the width and height, so an 800x600 image becomes 200x150.
			opts.inSampleSize=4;
		}
		
		public void clear()
		{
			list.clear();
		}
		
		public int getCount() 
		{
			return list.size();
		}

		public Holder getItem(int pos) 
		{
			return list.get(pos);
		}

		public long getItemId(int pos) 
		{
			// For route rows this is the array index, not the route's own id.
			return list.get(pos).id;
		}

		public View getView(int pos, View view, ViewGroup parent) 
		{
			ViewHolder vh;
			final Holder h=list.get(pos);
			
			// Recycled rows reuse the views found on first inflation through the ViewHolder tag.
			if(view == null)
			{
				view=inflater.inflate(R.layout.item_relacionados, parent,false);
				vh=new ViewHolder();
				vh.categoria=findTextViewById(view,R.id.categoria);
				vh.titulo=(EllipsizingTextView)findTextViewById(view,R.id.titulo);
				vh.lugar=findTextViewById(view,R.id.lugar);
				vh.imagen=(ImageView)view.findViewById(R.id.imagen);
				vh.titulo.setMaxLines(4);
				view.setTag(vh);
			}
			else
			{
				vh=(ViewHolder)view.getTag();
			}

			vh.pos=pos;			
			// Tagged on every bind, so a download still pending for the view's previous row is not
			// shown on this one.
			vh.imagen.setTag(pos);
			setTextViewHTML(vh.categoria, h.categoria);
			setTextViewHTML(vh.titulo, h.titulo);
			// A null lugar becomes the text "null", but the next line hides that view.
			setTextViewHTML(vh.lugar,""+h.lugar);
			vh.lugar.setVisibility(h.lugar==null?View.GONE:View.VISIBLE);
			
			if (h.imagen != null) 
			{
				// Route images are local resource URIs and are loaded directly, bypassing the
				// bitmap cache.
				if (h.imagen.startsWith("android.resource://")) 
				{
					vh.imagen.setImageURI(Uri.parse(h.imagen));
				} 
				else 
				{
					final int urlHash = h.imagen.hashCode();
					if (map.containsKey(urlHash)) 
					{
						vh.imagen.setImageBitmap(map.get(urlHash));	
					} 
					else 
					{
						// The download callback only sets the bitmap if the tag still equals the
						// position it started for, but it caches the bitmap either way.
						final int fpos = pos;
						final ImageView iv = vh.imagen;
						
						downloadImageCache(h.imagen, dcache.new RunnableDownCache() {	
							@Override
							public void run() {
								Bitmap bmp = BitmapFactory.decodeFile(this.bloque.filePath, opts);
								if(bmp != null){
									
									// The tag was set to pos on this bind; if the view has since
									// been rebound to another row, the two differ and the bitmap
									// is only cached.
									if(((Integer) iv.getTag()) == fpos){
										iv.setImageBitmap(bmp);
									}

									// GUARDAMOS EN CACHE LA FOTO
									map.put(urlHash, bmp);	
								}								
							}
						});
					}
				}
			}						
						
			return view;
		}
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			Holder h=list.get(position);
			Class<?> clase=null;
			
			// Each of 'e', 'w' and 'r' picks its detail screen; any other type leaves clase null.
			if(h.tipo == 'e') clase = FichaEvento.class;
			if(h.tipo == 'w') clase = FichaObra.class;
			if(h.tipo == 'r') clase = VisitaRuta.class;
			
			Intent intent = new Intent(context, clase);
			if(h.tipo == 'r')
			{
				// h.id is already the array index here, set in fillHolder, and lugar carries the
				// route's subtitle as its duration.
				intent.putExtra("id",VisitaRutas.routeId[h.id]);
				intent.putExtra("rutaName",VisitaRutas.routeName[h.id]);
				intent.putExtra("imageBig",VisitaRutas.routeImg[h.id]);
				intent.putExtra("duration",h.lugar);
			}
			else
			{
				intent.putExtra("id",h.id);
			}

			intent.putExtra("fromAct", getString(R.string.BACK_BUTTON_TEXT));
			startActivity(intent);
		}
				
		/**
		 * Only the first 20 ratings are considered, and items that fillHolder rejects still count:
		 * the counter reaches 20 after indices 0 to 19, then the 21st item returns. An exception
		 * stops the loop but keeps the rows already added.
		 */
		public void add(Vector<RatingItem> ranking)
		{
			if(ranking != null)
			{
				Holder h;
				try
				{				 
					int i=0;
					for(RatingItem item:ranking)
					{					
						if(i++ < 20)
						{
							System.out.println("Rating id:" + item.idObject + " Type:" + item.type + " Rating:"+ item.rating);
							h=new Holder();
							h.id=item.idObject;
							h.tipo=item.type;
							
							if(fillHolder(h)) list.add(h);						
						}
						else
							return;
					}
				}catch(Exception e){e.printStackTrace();}
			}
		}

		
		/**
		 * Returns false when the event or work row is missing or the route id is not in
		 * VisitaRutas.routeId, so the item is skipped. An unknown type returns true with its text
		 * fields left null.
		 */
		private boolean fillHolder(Holder h)
		{
			JSONObject json=null,autor;
			
			switch(h.tipo)
			{
				case 'e': 
					
					json=DBAdapter.me.getRowByID("eventos",h.id);
					if(json == null || json.length() == 0) return false;
					
					h.categoria=stripHtml(json.optString("categoria"));
					h.titulo=json.optString("titulo");
					h.lugar=null;
					// Uses the first id in the comma-separated imagenes list, or 0 when the list
					// is absent or empty. Spaces are encoded as %20 for use in a URL.
					h.imagen=DBAdapter.me.getRowByID("imagenes",firstId(json.optString("imagenes","0"))).optString("src_grande").replace(" ", "%20");
					
					break;
				
				case 'w':
				
					json=DBAdapter.me.getRowByID("obras",h.id);
					if(json == null || json.length() == 0) return false;
				
					h.categoria=getString(R.string.FAVORITES_WORK_TYPE_TEXT);
					// The obras column holds comma-separated work ids, and the four patterns match
					// the id alone, first, last or in the middle. For id 7 they match "7", "7,12",
					// "3,7" and "3,7,12" but not "17".
					autor=DBAdapter.me.getRowsByWhere("artistas", "obras='"+h.id+"' OR obras LIKE '"+h.id+",%' OR obras LIKE '%,"+h.id+"' OR obras LIKE '%,"+h.id+",%'", null).optJSONObject(0);					
					// When no artist lists this work, the title is empty.
					h.titulo=autor==null?"":DBAdapter.me.getRowByID("artistas",autor.optInt("_id")).optString("nombre");
					h.lugar=json.optString("titulo")+", "+json.optString("lugar");
					h.imagen=json.optString("imagen").replace(" ", "%20");
					// A work with no image of its own falls back to the image of its first piece.
					if(h.imagen.equals(""))
					{
						h.imagen=DBAdapter.me.getRowByID("piezas",firstId(json.optString("piezas"))).optString("imagen");
					}
					
					break;
							
				case 'r':
					int idx=-1;
					
					// Linear search; if an id appeared twice, the last index would win.
					for(int i=0;i<VisitaRutas.routeId.length;i++)
					{
						if(VisitaRutas.routeId[i]==h.id)
						{
							idx=i;
						}
					}
					
					if(idx==-1) return false;
										
									
					h.id=idx;
					h.categoria=getString(R.string.VISIT_ROUTE_SCREEN_TITLE);
					h.titulo=getString(VisitaRutas.routeName[h.id]);				
					h.lugar=stripHtml(DBAdapter.me.getRowByID("eventos",VisitaRutas.routeId[h.id]).optString("subtitulo"));
					// Builds a resource URI from the package name and the drawable id, which
					// getView recognises by its prefix.
					h.imagen="android.resource://"+getPackageName()+"/"+VisitaRutas.routeImg[h.id];
					
			
							
					break;				
			}
			
			return true;
		}
												
		private class ViewHolder
		{
			int pos;
			TextView categoria;
			EllipsizingTextView titulo;
			ImageView imagen;
			TextView lugar;
		}
	}
	
}
