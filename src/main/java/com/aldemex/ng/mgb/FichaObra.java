/*
 * Shows the detail screen for one artwork, identified by an id taken from saved state or from the
 * launching intent. onCreate loads the artwork row and the artist whose comma-separated "obras"
 * list holds that id. It then wires the header, media and biography buttons, and fills the text
 * sections, map image and horizontal image strip through actualizarDatos. When opened from the
 * collection screen, sortPrevNext finds the neighbouring ids in the chosen ordering so the up and
 * down arrows can relaunch this screen on them. The arrows beside the image strip follow the
 * list's scroll offset via showArrows, refreshed on touch and again one second later.
 */
package com.aldemex.ng.mgb;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrorel.compat.Compatibility;
import com.bellevan.mgb.R;
import com.aldemex.communications.apps.MGB.MGBConnectivityFacade;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.HorizontalListView;
import org.syrorel.utils.svg.SVGView;

public class FichaObra extends CustomActivity {
	//Parametros	
	public static final String PARAM_OBRAORDER ="obraOrder";
	/**
	 * Per-screen copy of MuseoPlano.exter, rebuilt in each onCreate; infographic artworks mask its
	 * third column, which leaves the source table unchanged.
	 */
	public static int[][] exterObra;
	private int id;
	private int obraOrder=0;
	private int id_prev=-1;
	private int id_next=-1;
	private int idAutor =-1;
	private JSONObject json;
	private JSONObject jsonAutor;

	public static Bitmap image_pic;
	ImageView arrow1;
	ImageView arrow2;

	/**
	 * Distance from either end of the strip, in pixels, within which the matching arrow is hidden;
	 * with a scrWidth of 1080 it is 108. It is computed when the instance is built, so
	 * Main.scrWidth must already be set by then.
	 */
	private final int umbralScroll = (int) (Main.scrWidth * 0.1);

	ListaAdapter adapter;
	HorizontalListView lista = null;
	ImageView image_mapa ;

	private int currentPage = 0;
	private boolean megusta = false;
	private boolean isInfografia;
	ScrollView scroll;

	@Override
	public void onCreate(Bundle icicle) {

		currentLayout = R.layout.ficha_obra;
		miVisitaTipo = MIVISITA_TIPO_OBRA;
		super.onCreate(icicle);

		//The particular MuseoPlano position of each obra
		exterObra = new int[MuseoPlano.exter.length][3];
		// Only the first three columns of each row are copied into fresh int arrays, so writes to
		// exterObra never reach MuseoPlano.exter.
		for (int i=0;i<MuseoPlano.exter.length;i++) {
			for (int j=0;j<3;j++) {
				exterObra[i][j] = MuseoPlano.exter[i][j];
			}
		}
		//Debe venir con la id del objeto en cuestión

		if (icicle == null) {
			// With no saved state, the id and ordering come from the intent extras, under the same
			// keys onSaveInstanceState writes.
			icicle = getIntent().getExtras();
		}
		if (icicle != null) {
			id = icicle.getInt("id");
			obraOrder = icicle.getInt(PARAM_OBRAORDER,0);
		}

		//Carga el estado del me gusta
		megusta = (Boolean)DBAdapter.me.getVariable("mgw"+id, false);

		// The prev/next arrows work only inside the collection's sorted lists, so any other caller
		// gets them hidden.
		if (fromActivity.equals(getString(R.string.COLLECTION_SCREEN_TITLE))) {
			sortPrevNext();
		} else {
			findViewById(R.id.flecha_up).setVisibility(View.GONE);
			findViewById(R.id.flecha_down).setVisibility(View.GONE);
		}

		//Carga los elementos de la base de datos
		try {
			// The four patterns match the id as the whole list, its first, last or middle entry;
			// for id 7 they are "7", "7,%", "%,7" and "%,7,%". Only the first matching artist row
			// is used.
			jsonAutor = DBAdapter.me.getRowsByWhere("artistas", "obras='"+id+"' OR obras LIKE '"+id+",%' OR obras LIKE '%,"+id+"' OR obras LIKE '%,"+id+",%'", null).optJSONObject(0);
			if (jsonAutor == null) {
				idAutor=-1;
			} else {
				idAutor=jsonAutor.optInt("_id");	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			json = DBAdapter.me.getRowByID("obras", id);
			// With the videos key removed, the isNull check on videos further down is true, so the
			// video button is set to GONE.
			json.remove("videos");
		} catch (Exception e) {
			e.printStackTrace();
		}

		isInfografia=json.has("infografia");

		if (isInfografia) {
			int myId=0;
			try {
				myId = json.getInt("_id");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Keeps only the rows whose third column equals this artwork's _id and sets the rest
			// to -1; with myId 5, a row ending in 9 becomes -1 while one ending in 5 stays.
			for (int i=0;i<exterObra.length;i++) {
				if (exterObra[i][2]!=myId) {
					exterObra[i][2]=-1;
				}
			}
		}

		scroll = (ScrollView)findViewById(R.id.scroll);
		image_mapa = (ImageView)findViewById(R.id.image_mapa);

		//Aplicado a todos los elementos de texto
		setTextViewFont(findViewById(R.id.ll_textos));		

		// The map button is enabled only when the obra has a place, the same condition that shows
		// the map section.
		int hdMap = (json.isNull("id_lugar"))?0:HEAD_VER_PLANO;
		// When id_lugar is null, hdMap is 0, so the OR leaves the map icon flag out.
		setHeadIcons(HEAD_AMPLIAR|HEAD_COMPARTIR|HEAD_ME_GUSTA|HEAD_MI_VISITA | hdMap, megusta);		
		setBotHolderObject(0, "obras,"+id);
		setBotHolderObject(1, sendRatingItem);

		setBotHolderObject(2, findViewById(R.id.ll_textos));
		setBotHolderObject(3, new Runnable() {
			public void run() {
				// Scrolls to the top of the map section and moves focus onto the map image.
				scroll.smoothScrollTo(0, findViewById(R.id.ll_mapa).getTop());
				image_mapa.requestFocus();
				image_mapa.requestFocusFromTouch();

			}
		});
		setBotHolderObject(4, id);

		findTextViewById(R.id.txt_back);

		lista = (HorizontalListView) findViewById(R.id.lista);
		lista.setOnItemClickListener(oicl_image);
		adapter = new ListaAdapter();
		lista.setAdapter(adapter);
		lista.setOnTouchListener(scrollTouch);

		arrow1 = (ImageView) findViewById(R.id.arrow1);
		arrow2 = (ImageView) findViewById(R.id.arrow2);


		//Listeners
		findViewById(R.id.bot_back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				myFinish(true);
			}
		});

		findViewById(R.id.flecha_up).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(context, FichaObra.class);
				intent.putExtra("id",id_prev);				
				intent.putExtra("fromAct",getString(R.string.COLLECTION_SCREEN_TITLE));
				intent.putExtra("obraOrder",obraOrder);

				// FLAG_ACTIVITY_CLEAR_TOP with this same class replaces the current detail screen
				// instead of stacking one per step; obraOrder and the collection title are passed
				// so the new screen sorts the same way and keeps its arrows.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				Compatibility.Activity_overridePendingTransition(FichaObra.this, R.anim.slide_in_top, R.anim.slide_out_bottom);

			}
		});
		findViewById(R.id.flecha_down).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(context, FichaObra.class);
				intent.putExtra("id",id_next);
				intent.putExtra("fromAct",getString(R.string.COLLECTION_SCREEN_TITLE));
				intent.putExtra("obraOrder",obraOrder);

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				Compatibility.Activity_overridePendingTransition(FichaObra.this, R.anim.slide_in_bottom, R.anim.slide_out_top);
			}
		});
		image_mapa.setOnClickListener(ocl_openmap);

		{
			View v = findViewById(R.id.bot_audio);
			v.setVisibility((json.isNull("audios")) ? View.GONE : View.VISIBLE);
			v.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Only the first id of the comma-separated list is played; "3,9" plays audio
					// row 3.
					int audId = Integer.parseInt(json.optString("audios").split(",")[0]);
					Intent intent = new Intent(context, Video.class);
					intent.putExtra("uri", DBAdapter.me.getRowByID("audios", audId).optString("src_audio"));
					intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					startActivity(intent);
				}
			});
		}

		{
			View v = findViewById(R.id.bot_video);
			v.setVisibility((json.isNull("videos")) ? View.GONE : View.VISIBLE);
			v.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int vidId = Integer.parseInt(json.optString("videos").split(",")[0]);
					Intent intent = new Intent(context, Video.class);
					intent.putExtra("uri", DBAdapter.me.getRowByID("videos", vidId).optString("src_video"));
					intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					startActivity(intent);
				}
			});
		}

		View v = findViewById(R.id.bot_bio);
		// Hidden both when no artist row matched and when the matched row is empty.
		v.setVisibility((jsonAutor==null||jsonAutor.length() == 0) ? View.GONE : View.VISIBLE);
		findViewById(R.id.bot_bio).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, Biografia.class);
				intent.putExtra("id",idAutor);
				startActivity(intent);
			}
		});	

		// Arrows are evaluated after actualizarDatos because the strip's item count is set by
		// adapter.populate.
		actualizarDatos();
		showArrows();

	}// oncreate


	private void sortPrevNext() {
		//Calcula el prev y el next
		JSONArray mArray = null;
		String compKey = null;
		// Order 0 walks sortedRoot and reads each entry's "obras" field; any other value walks
		// sortedRootCron and reads "_id".
		if (obraOrder ==0) {
			mArray = Coleccion.sortedRoot;
			compKey = "obras";
		} else{
			mArray = Coleccion.sortedRootCron;
			compKey = "_id";
		}

		int itemId=0;
		int mLength = mArray.length();
		JSONObject item=null;
		int i=0;
		for (i=0;i<mLength;i++) {
			try {
				item = (JSONObject)mArray.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}			

			String itemKey = getOneId(item.optString(compKey));					

			itemId= Integer.decode(itemKey);

			if (itemId ==id) {
				break;
			}
		}
		// Neighbours wrap around: with 5 entries and the artwork at index 0, prev is index 4 and
		// next index 1. If the id is never found, i ends at mLength, so prev becomes the last
		// entry and next the first.
		int id_pr =i-1;
		int id_ne =i+1;
		if (id_pr <0) {
			id_pr = mLength-1;
		}

		if (id_ne >=mLength) {
			id_ne = 0;
		}
		try {
			item = (JSONObject)mArray.get(id_pr);
			String prev = getOneId(item.optString(compKey));			
			item = (JSONObject)mArray.get(id_ne);
			String next = getOneId(item.optString(compKey));					
			id_prev= Integer.decode(prev);
			id_next= Integer.decode(next);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String getOneId(String src) {
		// Returns the text before the first comma, so "12,15" gives "12"; a string without a comma
		// comes back whole.
		int coma = src.indexOf(",");
		if (coma != -1) {
			//Tenemos mas de un id
			return src.substring(0, coma);
		}
		return src;
	}

	//===============================================================
	// IO Parceitor
	//===============================================================
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("id", id);
		outState.putInt("obraOrder", obraOrder);
		super.onSaveInstanceState(outState);
	}

	//===============================================================
	// Teclas hard
	//===============================================================
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open share panel; only when none is visible does it finish the
			// screen.
			if (share_root != null && share_root.getVisibility() == View.VISIBLE) {
				share_root.setVisibility(View.GONE);
			} else {
				myFinish(true);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	//===============================================================
	// Y aquí empieza el detalle
	//===============================================================
	private void showArrows() {
		// Fewer than two images hides both arrows; otherwise arrow1 appears once the offset passes
		// umbralScroll and arrow2 stays until the offset is within umbralScroll of mMaxX.
		if (adapter.getCount() < 2) {
			arrow1.setVisibility(View.INVISIBLE);
			arrow2.setVisibility(View.INVISIBLE);
		} else if (lista.mNextX <= umbralScroll) {
			arrow1.setVisibility(View.INVISIBLE);
			arrow2.setVisibility(View.VISIBLE);
		} else if (lista.mNextX >= lista.mMaxX - umbralScroll) {
			arrow1.setVisibility(View.VISIBLE);
			arrow2.setVisibility(View.INVISIBLE);
		} else {
			arrow1.setVisibility(View.VISIBLE);
			arrow2.setVisibility(View.VISIBLE);
		}
	}

	private void actualizarDatos() {
		visualizaSeccion((jsonAutor==null) ? null : jsonAutor.optString("nombre"), R.id.texto_aut);
		// This string always holds the markup and comma, so the title section is never hidden.
		visualizaSeccion("<i>"+json.optString("titulo") + "</i>, " + json.optString("lugar"), R.id.texto_tit);
		visualizaSeccion(json.optString("caracteristicas"), R.id.texto_carac);
		visualizaSeccion(json.optString("texto"), R.id.texto_txt);

		if (json.isNull("id_lugar")) {
			findViewById(R.id.ll_mapa).setVisibility(View.GONE);
		} else {
			String myText=null;
			if (isInfografia) {
				// The exterior picture is drawn into a new RGB_565 bitmap, after which the decoded
				// original is recycled; only the copy is kept.
				Bitmap exterior = BitmapFactory.decodeFile(assetPathStatic+"/images/exterior/exterior.jpg");
				Bitmap finalBitmap = Bitmap.createBitmap(exterior.getWidth(), exterior.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(finalBitmap);
				canvas.drawBitmap(exterior, 0, 0, null);
				exterior.recycle();

				// Kept in a static field so the bitmap outlives this instance.
				image_pic = finalBitmap;
				myText = context.getString(R.string.MAP_EXTERIOR_LOCATION_TEXT);
			} else {
				image_pic = SVGView.getSVGBitmapLugares(json.optString("id_lugar"), scale);
				myText = json.optString("localizacion");
			}

			visualizaSeccion(myText, R.id.texto_mapa);
			image_mapa.setImageBitmap(image_pic);


		}
		adapter.populate();
	}

	private void visualizaSeccion(String txt, int texto) {
		TextView tv = findTextViewById(texto);
		// Null or empty text hides the section instead of showing a blank one.
		if (txt == null || txt.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			setTextViewHTML(tv, txt);
		}
	}

	//===============================================================
	// Listeners
	//===============================================================
	OnTouchListener scrollTouch = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			showArrows();
			// Refreshes now and once more a second later, so the arrows match the offset after a
			// fling settles; returning false leaves the touch to the list.
			handler.postDelayed(repaintArrows, 1000);
			return false;
		}
	};

	OnItemClickListener oicl_image = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapt, View item, int pos, long id) {
			ListaAdapter.Holder h = adapter.getItem(pos);
			Intent intent = new Intent(context, ImagenZoom.class);
			intent.putExtra("imagePath", h.image);
			intent.putExtra("imageText", h.descrip);
			intent.putExtra("root", ImagenZoom.ROOT_URL);
			startActivity(intent);
		}
	};

	OnClickListener ocl_openmap = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(context, ImagenZoom.class);
			intent.putExtra("imageText",json.optString("localizacion"));
			intent.putExtra("background", Color.WHITE);
			intent.putExtra("root", ImagenZoom.ROOT_OBRACLASS);
			intent.putExtra("isInfografia", isInfografia);
			startActivity(intent);
		}
	};

	Runnable sendRatingItem = new Runnable() {
		public void run() {
			// Sends the rating, then stores "mgw"+id as true so onCreate restores the liked state
			// next time.
			MGBConnectivityFacade.getInstance().rateItemWork(id);
			DBAdapter.me.setVariable("mgw"+id, true);
			setMeGustaOff();

		};
	};

	//===============================================================
	// Adaptador lista
	//===============================================================
	private class ListaAdapter extends BaseAdapter {
		/**
		 * Each entry pairs an image path with an optional caption; null captions hide the title
		 * view.
		 */
		ArrayList<Holder> list = null;
		LayoutInflater inflate = null;

		public ListaAdapter() {
			inflate = LayoutInflater.from(context);
			list = new ArrayList<Holder>();
		}

		private class ViewHolder {
			ImageView imagen;
			TextView titulo;
			int pos;
		}

		private class Holder {
			String image;
			String descrip;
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
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			Holder h = list.get(pos);
			ViewHolder vh = null;
			if (view == null) {
				vh = new ViewHolder();
				view = inflate.inflate(R.layout.item_ficha_evento, lista, false);
				vh.imagen = (ImageView) view.findViewById(R.id.imagen);
				vh.titulo = findTextViewById(view, R.id.titulo);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			// The position is tagged on the image view and passed to downloadImageCache together
			// with the target view.
			vh.imagen.setTag(Integer.valueOf(pos));
			vh.titulo.setVisibility((h.descrip == null) ? View.GONE : View.VISIBLE);
			vh.titulo.setText("" + h.descrip);
			downloadImageCache(h.image, vh.imagen, Integer.valueOf(pos));

			return view;
		}

		/**
		 * Appends without clearing, so a second call duplicates entries unless clear runs first.
		 */
		public void populate() {
			if (!json.isNull("piezas")) {
				// With pieces, the artwork's own image comes first without a caption, followed by
				// one entry per piece id.
				if (!json.isNull("imagen")) {
					Holder h = new Holder();
					// Spaces are encoded as %20 so the path can be used as a URL.
					h.image = json.optString("imagen").replace(" ", "%20");
					h.descrip = null;
					list.add(h);
				}
				String[] imagenes = json.optString("piezas").split(",");
				// Descargamos antes las imagenes
				for (int i = 0; i < imagenes.length; i++) {
					JSONObject item = DBAdapter.me.getRowByID("piezas", Integer.parseInt(imagenes[i]));
					Holder h = new Holder();
					h.image = item.optString("imagen").replace(" ", "%20");
					h.descrip = item.optString("titulo", null);
					list.add(h);
					// Called with a null view to start fetching each piece image before its row is
					// shown.
					downloadImageCache(h.image, null);// precargar
				}
			} else {
				// Without pieces, the strip holds only the artwork's main image.
				Holder h = new Holder();
				h.image = json.optString("imagen").replace(" ", "%20");
				h.descrip = null;
				list.add(h);
			}

			notifyDataSetChanged();
		}
	}

	final Runnable repaintArrows = new Runnable() {
		public void run() {
			showArrows();
		}
	};
}
