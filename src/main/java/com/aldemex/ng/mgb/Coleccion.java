/*
 * Shows the collection as a sectioned, expandable list in one of two orders chosen by two tab
 * buttons: artists sorted by name, or works ordered by a substring of their lugar field.
 * populateList empties the adapter, reads rows through DBAdapter.me and hands them to addAlfab or
 * addCrono. Those methods build one Holder per row plus the parallel sectionPos and sectionName
 * lists behind the fast-scroll index, then the list redraws and its indexer is refreshed. Tapping
 * a row's bar expands it into a horizontal strip of work thumbnails loaded by populateImages,
 * which uses a bitmap map as a cache. Tapping a thumbnail opens FichaObra for that work.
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
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bellevan.mgb.R;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.MyListView;

public class Coleccion extends CustomActivity {
	MyListView lista=null;
	ListaAdapter adapter=null;
	String order=null;
	/**
	 * Which tab is showing: 1 lists artists alphabetically, 2 lists works by lugar; the work
	 * screen later receives tab-1 as obraOrder.
	 */
	int tab=1;
	
	/**
	 * Last artist rows loaded, in collator order, set by addAlfab; being static, it belongs to the
	 * class rather than to one activity instance.
	 */
	public static JSONArray sortedRoot;
	/**
	 * Last work rows loaded for the lugar tab, kept in the order the database returned them, set
	 * by addCrono.
	 */
	public static JSONArray sortedRootCron;
	
    public void onCreate(Bundle savedInstanceState) {
    	currentLayout=R.layout.coleccion;
    	thisActivityName=R.string.COLLECTION_SCREEN_TITLE;
    	tip_name="help_collection.txt";
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState == null) getIntent().getExtras();

		
		setFooterIcon(3);
		
		findTextViewById(R.id.txt_back);
		
		findTextViewById(R.id.txt_tab1);
		findTextViewById(R.id.txt_tab2);
		
		lista=(MyListView)findViewById(R.id.lista);
		adapter=new ListaAdapter();
		lista.setAdapter(adapter);

		findViewById(R.id.bot_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myFinish(true);
			}
		});
		
		findViewById(R.id.bot_tab1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a real tab change acts: the glow moves to the pressed tab and the list is
				// rebuilt; pressing the current tab does nothing.
				if (tab!=1) {
					tab=1;
					findViewById(R.id.txt_tab1).setBackgroundResource(R.drawable.glow);
					findViewById(R.id.txt_tab2).setBackgroundDrawable(null);
					populateList();
				}
			}
		});
		
		findViewById(R.id.bot_tab2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tab!=2) {
					tab=2;
					findViewById(R.id.txt_tab1).setBackgroundDrawable(null);
					findViewById(R.id.txt_tab2).setBackgroundResource(R.drawable.glow);
					populateList();
				}
			}
		});
		
		populateList();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	

	
	/**
	 * Rebuilds the adapter for the current tab; clearing first matters because addAlfab and
	 * addCrono only append, so the rows and section lists would otherwise keep the previous tab's
	 * entries.
	 */
	private void populateList() {
		String where;
		JSONArray root=null; 
		
		adapter.clear();
		if (tab==1) {
			order="nombre ASC";
			where=null;
			root=DBAdapter.me.getRowsByWhere("artistas", where, order);
			adapter.addAlfab(root);
		}
		else {
			order="substr(lugar,0,5) ASC";
			where=null;
			root=DBAdapter.me.getRowsByWhere("obras", where, order);
			adapter.addCrono(root);
		}

		adapter.notifyDataSetChanged();
		// The section lists were just rebuilt, so the list view is told to reload its section
		// index.
		lista.invalidateSectionIndexer();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back closes the screen through myFinish; every other key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	myFinish(true);
        } else
            handled = super.onKeyDown(keyCode, event);
        return handled;
	}


// ================================================   Adaptador de la lista   =======================================
    private class ListaAdapter extends BaseAdapter implements SectionIndexer{
		/**
		 * One list row: id, a name line and an optional description line, its section heading, the
		 * work ids shown when expanded, and flags for starting a section and being expanded;
		 * keeping expanded here lets the state survive view recycling.
		 */
		private class Holder {
			int id;
			String nombre;
			String desc;
			String head;
			int[] obras;
			boolean firstInSection;
			boolean expanded;
		}

		/**
		 * Cached child views of one row view, stored as that view's tag so a recycled view skips
		 * the lookups.
		 */
		private class ViewHolder {
            TextView texto1;
            TextView texto2;
            TextView head;
            ImageView img_exp;
			LinearLayout barra;
			HorizontalScrollView scroll;
            int pos;
		}
		
        ArrayList<Holder> list=null;
        /**
         * sectionName and sectionPos are parallel: entry k is the heading of section k and the
         * list index of its first row.
         */
        ArrayList<String> sectionName=null;
        ArrayList<Integer> sectionPos=null;
        /**
         * Decoded thumbnails keyed by the hashCode of the image URL string; emptied whenever the
         * list is cleared.
         */
        HashMap<Integer,Bitmap> map=null;
        LayoutInflater inflate=null;
        
        BitmapFactory.Options opts;

        public ListaAdapter() {
            inflate = LayoutInflater.from(context);
            list=new ArrayList<>();
            sectionName=new ArrayList<>();
            sectionPos=new ArrayList<>();
            map=new HashMap<>();
            opts=new BitmapFactory.Options();
            // Thumbnails are decoded at a quarter of the width and height, a sixteenth of the
            // pixels.
            opts.inSampleSize=4;
       }

		/**
		 * Called by populateList before each reload; it also drops the bitmap cache.
		 */
		public void clear() {
            list.clear();
            sectionName.clear();
            sectionPos.clear();
            map.clear();
		}
        public int getCount() {
            return list.size();
        }

        public Holder getItem(int pos) {
            return list.get(pos);
        }

        public long getItemId(int pos) {
            return list.get(pos).id;
        }
 
        // ============================================     getView     ===================================

        public View getView(int pos, View view, ViewGroup parent) {
        	final ViewHolder holder; 
        	final Holder h=list.get(pos);
        	final int fpos=pos;
        	final ViewGroup fv;
        	final ImageView exp;
        	
            // A new row view is inflated and its children looked up once; a recycled view reuses
            // the ViewHolder from its tag.
            if (view == null) {
                view = inflate.inflate(R.layout.item_coleccion, parent, false);
                holder=new ViewHolder();
                holder.head=findTextViewById(view, R.id.head);
                holder.texto1=findTextViewById(view, R.id.texto1);
                holder.texto2=findTextViewById(view, R.id.texto2);
                holder.img_exp=(ImageView) view.findViewById(R.id.img_exp);
                holder.barra=(LinearLayout) view.findViewById(R.id.barra);
                holder.scroll=(HorizontalScrollView) view.findViewById(R.id.scroll);
                view.setTag(holder);
            } else 
                holder = (ViewHolder) view.getTag();

        	holder.pos=pos;
        	
        	// The bar carries the Holder of the row now bound, so its click listener acts on that
        	// row even after the view is recycled.
        	holder.barra.setTag(h);
        	
        	setTextViewHTML(holder.texto1, h.nombre);
   			
   			if (h.desc == null) holder.texto2.setVisibility(View.GONE);
   			else {
   				holder.texto2.setVisibility(View.VISIBLE);
   				setTextViewHTML(holder.texto2, h.desc);
   			}
   			
   			// Expanded state comes from the Holder, so a recycled view is reset to match this row
   			// and, if expanded, its images are refilled.
   			if (h.expanded) {
   				holder.scroll.setVisibility(View.VISIBLE);
   				holder.img_exp.setImageResource(R.drawable.flechalista_open);
   				populateImages(h, holder.scroll, pos);
   			}
   			else {
   				holder.scroll.setVisibility(View.GONE);
   				holder.img_exp.setImageResource(R.drawable.flechalista_closed);
   			}	

   			// The heading only shows on the first row of a section.
   			holder.head.setVisibility(h.firstInSection ? View.VISIBLE:View.GONE);
   			holder.head.setText(h.head);
   			
   			// Final copies so the anonymous click listener can reach this row's strip and arrow.
   			fv=holder.scroll;
   			exp=holder.img_exp;

   			holder.barra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
               		Holder h=(Holder)v.getTag();
               		// The strip's visibility decides the toggle: a hidden strip expands and loads
               		// images, a shown one collapses.
               		if (fv.getVisibility()==View.GONE) {
                   		h.expanded=true;
           				fv.setVisibility(View.VISIBLE);
               			exp.setImageResource(R.drawable.flechalista_open);
           				populateImages(h,fv,fpos);
               		}
               		else {
               			h.expanded=false;
           				fv.setVisibility(View.GONE);
               			exp.setImageResource(R.drawable.flechalista_closed);
               			// libera memoria no referenciada
        				LinearLayout ll =(LinearLayout)fv.getChildAt(0);
        				// The tiles are dropped from the strip, but their decoded bitmaps stay in
        				// map until the next clear.
        				ll.removeAllViews();
           			}
                }
			});
            return view;
        }

        // ==========================================   Fin de getView   =======================================
        
        
		public void addAlfab(JSONArray root) {
			// Builds one Holder per artist after sorting by name; a new section starts whenever
			// the initial differs from the previous row's. Example: Álvaro, Ana, Bea collate in
			// that order with heads A, A, B, giving sectionPos [0, 2] and sectionName [A, B].
			if (root!=null) {
				Holder h;
				String oldHead="";
				JSONObject item;
				try {

					// The sorted copy is kept in the static field as well as used for the loop
					// below.
					sortedRoot = sortArray(root);
					for (int i = 0; i<sortedRoot.length(); i++) {
						item = (JSONObject)sortedRoot.get(i);

						h = new Holder();

						h.id = item.optInt("_id");
						h.nombre = item.optString("nombre");
						h.desc = null;
						h.expanded = false;
						// An empty obras gives no works. A non-numeric entry throws and ends the
						// loop via the catch below; rows already added stay in the list.
						String obras = item.optString("obras");
						String[] imgs = obras.length() == 0 ? new String[0] : obras.split(",");
						h.obras = new int[imgs.length];
						for (int j = 0; j<imgs.length; j++)
							h.obras[j] = Integer.parseInt(imgs[j]);
						// Accents are dropped from the initial, so "Á" and "A" share one section.
						if (h.nombre!=null && !h.nombre.equals(""))
							h.head = Normalizer.normalize(h.nombre.substring(0, 1), Normalizer.Form.NFD).substring(0, 1).toUpperCase();
						else
							h.head = "-";
						if (!oldHead.equals(h.head)) {
							h.firstInSection = true;
							oldHead = h.head;
							// i matches the row's index in list only because populateList clears
							// list before calling this.
							sectionPos.add(i);
							sectionName.add(h.head);
						}
						list.add(h);
					}
				}
				catch (Exception e) {e.printStackTrace();}
			}
		}

		/**
		 * Copies the elements into a list, sorts them by nombre with the default-locale Collator,
		 * and wraps them in a new JSONArray; an element whose read throws JSONException is skipped
		 * after printing. A missing nombre compares as an empty string.
		 */
		private JSONArray sortArray(JSONArray src) {
			ArrayList<JSONObject> listObj = new ArrayList<JSONObject>();
			for (int i = 0; i < src.length(); i++) {
                try {
                    listObj.add((JSONObject) src.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

			Collections.sort(listObj, new Comparator<JSONObject>() {
 
                private Collator mCollator = Collator.getInstance();

				@Override
                public int compare(JSONObject o1, JSONObject o2) {
                    return mCollator.compare(o1.optString("nombre"), o2.optString("nombre"));
                } 
			});

			return new JSONArray(listObj);
		}
        
		/**
		 * Builds one Holder per work in database order. The artist is found by matching the work
		 * id against the comma-separated obras column as the sole, first, middle or last entry: id
		 * 7 matches "7", "7,12", "3,7,12" and "3,7". The first matching artist names the row; none
		 * leaves the name empty.
		 */
		public void addCrono(JSONArray root) {
			if (root!=null) {
				JSONObject item;
				Holder h;
				String oldHead="";
				sortedRootCron = root;
				try {
					for (int i=0; i<root.length(); i++) {
						item=(JSONObject)root.get(i);

						h=new Holder();

						h.id=item.optInt("_id");
						
						JSONArray autor=DBAdapter.me.getRowsByWhere("artistas", 
								"obras='"+h.id+"' OR obras LIKE '"+h.id+",%' OR obras LIKE '%,"+h.id+",%' "+
								"OR obras LIKE '%,"+h.id+"'", null);
						if (autor.length()!=0)
							h.nombre=autor.optJSONObject(0).optString("nombre");
						else
							h.nombre="";

						String aux=item.optString("titulo");
						// Titles of 35 or more characters are cut to 35 followed by an ellipsis.
						if (aux.length()>=35)
							aux=aux.substring(0, 35)+"...";
						// A missing lugar defaults to four spaces, so the description then ends in
						// a comma and spaces.
						String lugar=item.optString("lugar", "    ");
						h.desc=aux+", "
							+lugar.substring(0, Math.min(4, lugar.length()));
						h.expanded=false;

						// The expanded strip of a work row holds only that work.
						h.obras=new int[]{h.id};

						// The first four characters of lugar, or the fewer it has, form the section
						// heading; a missing lugar gives the "-" section.
						h.head=item.optString("lugar", null);
						if (h.head==null)
							h.head="-";
						else
							h.head=h.head.substring(0, Math.min(4, h.head.length()));

						if (!oldHead.equals(h.head)) {
							h.firstInSection=true;
							oldHead=h.head;
							// As in addAlfab, i equals the list index because the list was cleared
							// before this call.
							sectionPos.add(i);
							sectionName.add(h.head);
						}
						
						list.add(h);
					}
				}
				catch (Exception e) {e.printStackTrace();}
			}
		}
		
		/**
		 * Adds one tile per work id to the strip's inner LinearLayout: title and thumbnail from
		 * the obras row, or a tile with its title hidden when no row is found. A cached bitmap is
		 * set at once; otherwise the image is fetched through downloadImageCache with spaces
		 * encoded as %20, and the callback decodes the file, shows it and caches it.
		 */
		private void populateImages(Holder h, ViewGroup scroll, int pos) {
			// despliega la lista de imagenes de las obras
			LinearLayout ll=(LinearLayout) scroll.getChildAt(0);
			// Clearing first keeps a re-expanded or rebound strip from collecting duplicate tiles.
			ll.removeAllViews();
			
			for (int i=0; i<h.obras.length;i++) {
				JSONObject json=DBAdapter.me.getRowByID("obras", h.obras[i]);
				LinearLayout item=(LinearLayout)inflate.inflate(R.layout.item_colec_img, ll, false);

				if (json.length()>0) {
					setTextViewHTML(findTextViewById(item, R.id.titulo), json.optString("titulo"));
					String url=json.optString("imagen");
					int urlHash=url.hashCode();
					final ImageView imagen=(ImageView)(item.findViewById(R.id.imagen));
	    			// obtiene de cache o descarga la imagen
					if (map.containsKey(urlHash))
						imagen.setImageBitmap(map.get(urlHash));
					else 
						downloadImageCache(url.replace(" ", "%20"), 
								dcache.new RunnableDownCache() {
							@Override public void run() {
								Bitmap bmp=BitmapFactory.decodeFile(bloque.filePath, opts);
								if (bmp!=null) {
									imagen.setImageBitmap(bmp);
									map.put(bloque.url.hashCode(), bmp);
									}
								}
							}
						);
					// The work id in the tag is what ocl_obra reads to open the work screen.
					imagen.setTag(h.obras[i]);
					imagen.setOnClickListener(ocl_obra);
				}
				else
					item.findViewById(R.id.titulo).setVisibility(View.GONE);
				
				ll.addView(item);
			}
			// Each fill starts the strip scrolled back to its left edge.
			scroll.scrollTo(0, 0);
		}
		
        // ===================================== Para la barra de ordenación ============================
        
        @Override
		public int getPositionForSection(int section) {
        	// List index of the first row of the given section.
        	return sectionPos.get(section);
		}

		@Override
		public int getSectionForPosition(int position) {
	        // The last section starting at or before the position holds it
	        for (int i=sectionPos.size()-1; i>=0; i--) {
	                // With sectionPos [0, 2], position 1 gives section 0 and position 5 gives
	                // section 1; an empty index falls through to 0.
	                if (sectionPos.get(i)<=position)
	                        return i;
	        }
	        return 0;
	}

		
		@Override
		public Object[] getSections() {
			// Each label is the last two characters of its heading, so a four-character lugar
			// heading "abcd" shows "cd", while one-character headings such as "A" or "-" stay
			// whole.
			String[] sec=new String[sectionName.size()];
			String mString;
			for (int i=0; i<sec.length; i++) {
				mString=sectionName.get(i);
				if (mString.length() >= 2)
					mString=mString.substring(mString.length()-2);
				sec[i] = mString;
			}
			return sec;
		}		
        
		View.OnClickListener ocl_obra=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the work screen for the tapped thumbnail; obraOrder is 0 from the artist
				// tab and 1 from the lugar tab.
				int id = (Integer)v.getTag();
				Intent intent = new Intent(context, FichaObra.class);
				intent.putExtra("id", id);
				intent.putExtra("fromAct", getString(R.string.COLLECTION_SCREEN_TITLE));
				intent.putExtra("obraOrder", tab-1);
				startActivity(intent);
			}
		};
	}

	// ============================================   fin de Adaptador    ===========================================	
}
