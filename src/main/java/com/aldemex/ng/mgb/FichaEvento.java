/*
 * Shows one event, loaded by id from the local database: header texts, a description with an
 * optional inline image taken out of its HTML, a horizontal strip of event images, a location map
 * bitmap and a list of related events and works. onCreate takes the id from saved state or intent
 * extras and loads the "eventos" row. It then wires the bottom holder slots and the listeners, and
 * actualizarDatos fills every section from that row. Taps on a strip image, the map or a related
 * item each start another activity with extras. The scroll arrows are recomputed on each touch of
 * the strip and again one second later through the handler.
 */
package com.aldemex.ng.mgb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellevan.mgb.R;
import com.aldemex.communications.apps.MGB.MGBConnectivityFacade;

import java.util.ArrayList;

import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.HorizontalListView;
import org.syrorel.utils.svg.SVGView;

public class FichaEvento extends CustomActivity {

	/**
	 * Static, so the bitmap outlives this instance; actualizarDatos replaces it on each run before
	 * showing it in image_mapa.
	 */
	public static Bitmap image_pic;

	 ListaAdapter adapter;
	HorizontalListView lista = null;
	 ScrollView scroll;
	ImageView arrow1;
	ImageView arrow2;
	ImageView image_mapa;

	private int id;
	private boolean isInfografia;
	private JSONObject json;
	private boolean megusta = false;

	/**
	 * Ten percent of the screen width, for example 72 px on a 720 px screen; within this distance
	 * of either end of the strip, the arrow on that side is hidden.
	 */
	private final int umbralScroll = (int) (Main.scrWidth * 0.1);

	static final int[][] exterFicha = { { 160, 360, 834 }, { 280, 480, 772 },
			{ 420, 540, 891 }, { 565, 395, 829 }, { 540, 570, 803 },
			{ 553, 675, 821 }, { 1111, 325, 802 } };



	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so both already hold these values while the base class's
		// onCreate runs.
		currentLayout = R.layout.ficha_evento;
		miVisitaTipo = MIVISITA_TIPO_EVENTO;
		super.onCreate(savedInstanceState);

		// Restored state takes priority over the intent extras; both carry the event id under
		// "id", and if neither exists id stays 0.
		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();
		if (savedInstanceState != null)
			id = savedInstanceState.getInt("id");




		// The like flag is persisted per event as "mge<id>", defaulting to false; sendRatingItem
		// sets it to true.
		megusta = (Boolean) DBAdapter.me.getVariable("mge" + id, false);
		// Any exception from the lookup is ignored here, leaving json as it was.
		try {
			json = DBAdapter.me.getRowByID("eventos", id);
		} catch (Exception e) {
		}

		scroll = (ScrollView) this.findViewById(R.id.scroll);
		image_mapa = (ImageView) this.findViewById(R.id.image_mapa);

		setHeadIcons(65535, megusta);
		// Bottom holder slots 0 to 4 receive a "table,id" key, the rating runnable, the text
		// container, a runnable that scrolls to the map, and the bare id.
		setBotHolderObject(0, "eventos," + id);
		setBotHolderObject(1, sendRatingItem);
		setBotHolderObject(2, this.findViewById(R.id.ll_textos));
		setBotHolderObject(3, new Runnable() {

			@Override
			public void run() {
				// Scrolls so the map's top edge reaches the top of the ScrollView, then moves
				// focus to the map.
				scroll.smoothScrollTo(0, image_mapa.getTop());
				image_mapa.requestFocus();
				image_mapa.requestFocusFromTouch();
			}
		});
		setBotHolderObject(4, id);

		findTextViewById(R.id.txt_back);

		// Only the presence of the key matters, not its value; it selects between the bundled
		// exterior image and an SVG rendering in actualizarDatos.
		isInfografia = json.has("infografia");

		lista = (HorizontalListView) findViewById(R.id.lista);
		lista.setOnItemClickListener(oicl_image);
		adapter = new ListaAdapter();
		lista.setAdapter(adapter);
		// actualizarDatos calls populate again at its end, and populate clears the list first, so
		// the strip is rebuilt rather than doubled.
		adapter.populate();
		lista.setOnTouchListener(scrollTouch);

		arrow1 = (ImageView) findViewById(R.id.arrow1);
		arrow2 = (ImageView) findViewById(R.id.arrow2);
		// Needs adapter, lista and both arrows assigned, since showArrows reads all of them.
		showArrows();

		findViewById(R.id.bot_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				myFinish(true);
			}
		});
		image_mapa.setOnClickListener(ocl_openmap);

		actualizarDatos();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving the id lets onCreate reload the same event when the activity is recreated.
		outState.putInt("id", id);
		super.onSaveInstanceState(outState);
	}

	private int currentPage = 0;
	final Handler handler = new Handler();

	View.OnTouchListener scrollTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent e) {
			showArrows();
			// Returning false leaves the touch to the list so it still scrolls; the delayed
			// repaint catches the position after a fling has moved it.
			handler.postDelayed(repaintArrows, 1000);
			return false;
		}
	};
	AdapterView.OnItemClickListener oicl_image = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapt, View item, int pos,
				long id) {
			ListaAdapter.Holder h = adapter.getItem(pos);
			Intent intent = new Intent(context, ImagenZoom.class);
			intent.putExtra("imagePath", h.image);
			intent.putExtra("imageText", h.descrip);
			// Opens the tapped strip image at full size, with its description as caption.
			intent.putExtra("root", ImagenZoom.ROOT_URL);
			FichaEvento.this
					.startActivity(intent);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the share panel if it is visible; only a back press with the panel
			// hidden finishes the activity.
			if (share_root != null && share_root.getVisibility() == View.VISIBLE)
				share_root.setVisibility(View.GONE);
			else
				myFinish(true);
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	final Runnable repaintArrows = new Runnable() {

		@Override
		public void run() {
			showArrows();
		}
	};

	/**
	 * arrow1 is hidden at the start of the strip and arrow2 at the end. For example, with mMaxX
	 * 2000 and a threshold of 72, an offset of 50 shows only arrow2, 1950 shows only arrow1 and
	 * 1000 shows both. With fewer than two images, both are hidden.
	 */
	private void showArrows() {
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

	View.OnClickListener ocl_openmap = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// The map zoom gets the location text, a white background, the event-class root and
			// the infografia flag, but no image path.
			Intent intent = new Intent(context, ImagenZoom.class);
			intent.putExtra("imageText", json.optString("localizacion"));
			intent.putExtra("background", Color.WHITE);
			intent.putExtra("root", ImagenZoom.ROOT_EVENTCLASS);
			intent.putExtra("isInfografia", isInfografia);
			FichaEvento.this
					.startActivity(intent);
		}
	};
	// Tags are "O<id>" for works and "E<id>" for events
	View.OnClickListener ocl_openRelacionado = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tags follow the "O<id>"/"E<id>" form: "O12" opens FichaObra with id 12, and any
			// other leading letter opens FichaEvento.
			String tag = (String) v.getTag();
			int tipo = tag.substring(0, 1).charAt(0);
			Intent intent = new Intent(context,
					(tipo == 'O' ? FichaObra.class : FichaEvento.class));
			intent.putExtra("id", Integer.parseInt(tag.substring(1)));
			intent.putExtra("fromAct", getString(R.string.VISIT_ROUTE_SCREEN_TITLE));
			FichaEvento.this.startActivity(intent);
		}
	};

	/**
	 * Holds one Holder per image id listed in the event's "imagenes" field and feeds the
	 * horizontal strip.
	 */
	private class ListaAdapter extends BaseAdapter {

		ArrayList<Holder> list = null;
		LayoutInflater inflate = null;

		public ListaAdapter() {
			inflate = LayoutInflater.from(context);
			list = new ArrayList<Holder>();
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
			ViewHolder vh;
			// A new view is inflated only when none is recycled, and its ViewHolder rides in the
			// view's tag; the title is hidden because the strip shows images only.
			if (view == null) {
				vh = new ViewHolder();
				view = inflate.inflate(R.layout.item_ficha_evento, lista, false);

				vh.imagen = (ImageView) view.findViewById(R.id.imagen);
				view.findViewById(R.id.titulo).setVisibility(View.GONE);

				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			// Refreshed on every bind, so a recycled view carries its current position rather than
			// its old one.
			vh.imagen.setTag(pos);
			downloadImageCache(h.image, vh.imagen, pos, -1, 243);
			return view;
		}

		public void populate() {
			// For example, "3,7" yields ids 3 and 7, while an empty field splits into a single
			// empty entry.
			String[] imagenes = json.optString("imagenes").split(",");
			list.clear();
			for (int i = 0; i < imagenes.length; i++) {
				// An event without images has one empty entry, which adds no image.
				if (imagenes[i].length() == 0)
					continue;
				JSONObject item = DBAdapter.me.getRowByID("imagenes",
						Integer.parseInt(imagenes[i]));
				Holder h = new Holder();
				// Spaces become %20 so the path can be used as a URL.
				h.image = item.optString("src_grande").replace(" ", "%20");
				h.descrip = item.optString("descripcion");
				list.add(h);
				// Starts caching each image with no target view, ahead of getView binding it.
				downloadImageCache(h.image, null);
			}
			notifyDataSetChanged();
		}

		private class Holder {
			String image;
			String descrip;
		}

		private class ViewHolder {
			int pos;
			ImageView imagen;
		}
	}

	/**
	 * When the text contains "<img", sizes and loads image_sponsor_parsed from that tag and
	 * returns only the text before it. Otherwise it hides the view and returns the text unchanged.
	 */
	private String getDescriptionText(String txt) {
		String ret = txt;
		int index = ret.indexOf("<img");
		ImageView view = (ImageView) findViewById(R.id.image_sponsor_parsed);
		if (index != -1) {

			// Width comes from a width="..." attribute, or else a CSS "width:...px", defaulting to
			// 100. The search covers the whole string, not only the img tag.
			int widthIndex = ret.indexOf("width=\"");
			String width = "100";
			if (widthIndex > -1) {
				width = ret.substring(widthIndex + 7);
				width = width.substring(0, width.indexOf("\"")).trim();
			}
			else {
				widthIndex = ret.indexOf("width:");
				if (widthIndex > -1) {
					width = ret.substring(widthIndex + 6);
					width = width.substring(0, width.indexOf("px")).trim();
				}
			}

			String height = "100";
			int heightIndex = ret.indexOf("height=\"");
			if (heightIndex > -1) {
				height = ret.substring(heightIndex + 8);
				height = height.substring(0, height.indexOf("\"")).trim();
			} else {
				heightIndex = ret.indexOf("height:");
				if (heightIndex > -1) {
					height = ret.substring(heightIndex + 7);
					height = height.substring(0, height.indexOf("px")).trim();
				}
			}
			LinearLayout.LayoutParams lay = (LinearLayout.LayoutParams) view.getLayoutParams();
			// Scales by density over 160; for example, width 300 at density 240 gives 450 px.
			int mWidth = Integer.parseInt(width) * Main.density / 160;
			int mHeight = Integer.parseInt(height) * Main.density / 160;
			lay.height = mHeight;
			lay.width = mWidth;
			view.setLayoutParams(lay);

			// Takes the text between the first pair of quotes after "src="; src="a b.png" yields a
			// b.png.
			String url = ret.substring(ret.indexOf("src="));
			url = url.substring(url.indexOf("\"") + 1);
			url = url.substring(0, url.indexOf("\""));

			downloadImageCache(url, view, 0);
			view.setVisibility(View.VISIBLE);
			// Everything from the img tag onward is dropped, including any text after the tag.
			ret = ret.substring(0, index);
		} else {
			view.setVisibility(View.INVISIBLE);

		}
		return ret;
	}

	private void visualizaSeccion(String txt, int texto) {
		TextView tv = findTextViewById(texto);
		// An empty or null section hides its TextView entirely instead of showing a blank line.
		if (txt == null || txt.equals(""))
			tv.setVisibility(View.GONE);
		else {
			setTextViewHTML(tv, txt);
		}
	}

	private void actualizarDatos() {


		visualizaSeccion(json.optString("categoria"), R.id.texto_cat);
		visualizaSeccion(json.optString("titulo"), R.id.texto_tit);
		visualizaSeccion(json.optString("fecha"), R.id.texto_fec);
		visualizaSeccion(json.optString("localizacion"), R.id.texto_loc);

		String descripcion = getDescriptionText(json.optString("descripcion"));
		visualizaSeccion(descripcion, R.id.texto_desc);

		// A missing or zero id_sponsor hides the sponsor block. Otherwise the sponsor's "imagenes"
		// value is read as a single image id.
		int sponsor = json.optInt("id_sponsor");
		if (sponsor == 0)
			findViewById(R.id.sponsor).setVisibility(View.GONE);
		else {
			JSONObject item = DBAdapter.me.getRowByID("sponsors", sponsor);
			item = DBAdapter.me.getRowByID("imagenes", item.optInt("imagenes"));
			downloadImageCache(item.optString("src_grande"),
					(ImageView) findViewById(R.id.image_sponsor), 0);
		}

		if (isInfografia) {
			// Copies the bundled exterior image into a new RGB_565 bitmap of the same size, then
			// recycles the decoded source.
			Bitmap bmp = BitmapFactory.decodeFile(assetPathStatic
					+ "/images/exterior/exterior.jpg");
			Bitmap bmpOut = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmpOut);
			canvas.drawBitmap(bmp, 0, 0, null);
			bmp.recycle();
			image_pic = bmpOut;
		}
		else
			image_pic = SVGView.getSVGBitmapLugares(json.optString("lugares"),
				scale);
		visualizaSeccion(json.optString("localizacion"), R.id.texto_mapa);
		image_mapa.setImageBitmap(image_pic);

		TextView tv = findTextViewById(R.id.texto_relac);
		LinearLayout relac_cont = (LinearLayout) findViewById(R.id.relac_contenedor);
		relac_cont.removeAllViews();

		// Each listed id names a row that may reference an event, a work, or both. Events are kept
		// only when the row exists and id_tipo_evento is 1; works are kept when their row exists.
		// The result looks like ",E5,O12" before the leading comma is dropped to give "E5,O12".
		String[] rel = json.optString("items_relacionados", "").split(",");
		String relFiltered = "";

		if (rel.length > 0) {
			JSONObject json2;
			for (int i = 0; i < rel.length; i++) {
				if (!rel[i].equals("")) {
					json2 = DBAdapter.me.getRowByID("items_relacionados",
							Integer.parseInt(rel[i]));
					if (json2 != null) {
						if (!json2.isNull("id_evento")) {
							int eid = json2.optInt("id_evento");
							JSONObject jitem = DBAdapter.me.getRowByID("eventos", eid);
							if (jitem != null && jitem.length() > 0 &&
									jitem.optInt("id_tipo_evento", -1) == 1)
								relFiltered += "," + 'E' + eid;
						}
						if (!json2.isNull("id_obra")) {
							int oid = json2.optInt("id_obra");
							JSONObject jitem = DBAdapter.me.getRowByID("obras", oid);
							if (jitem != null && jitem.length() > 0)
								relFiltered += "," + 'O' + oid;
						}
					}
				}
			}
			if (relFiltered.length() > 0)
				relFiltered = relFiltered.substring(1);
		}

		// When no related item survives filtering, the section heading is hidden and no rows are
		// built.
		if (relFiltered.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			LayoutInflater inflate = LayoutInflater.from(context);
			View view;
			int tipo;
			int rid;
			JSONObject json2;

			rel = relFiltered.split(",");
			for (int i = 0; i < rel.length; i++) {
				tipo = rel[i].substring(0, 1).charAt(0);
				rid = Integer.parseInt(rel[i].substring(1));
				view = inflate.inflate(R.layout.item_relacionados, relac_cont,
						false);
				// The tag carries the same "E<id>"/"O<id>" string that ocl_openRelacionado parses.
				view.setTag(rel[i]);
				if (tipo == 'O') {
					json2 = DBAdapter.me.getRowByID("obras", rid);
					downloadImageCache(
							json2.optString("imagen").replace(" ", "%20"),
							(ImageView) view.findViewById(R.id.imagen), 0);
					setTextViewHTML(findTextViewById(view, R.id.categoria),
							getString(R.string.FAVORITES_WORK_TYPE_TEXT));
					tv = findTextViewById(view, R.id.titulo);
					tv.setMaxLines(1);
					// Matches rid as a whole entry of the artist's comma-separated "obras" list:
					// alone, first, last or in the middle. For example, 5 matches "5", "5,9",
					// "3,5" and "3,5,9" but not "15". The first matching artist is used, and a
					// blank name is shown if there is none.
					JSONObject jsonAutor = DBAdapter.me.getRowsByWhere(
							"artistas",
							"obras='" + rid + "' OR obras LIKE '" + rid
									+ ",%' OR obras LIKE '%," + rid
									+ "' OR obras LIKE '%," + rid + ",%'", null)
							.optJSONObject(0);
					setTextViewHTML(tv, (jsonAutor == null) ? ""
							: jsonAutor.optString("nombre"));
					setTextViewHTML(findTextViewById(view, R.id.lugar),
							json2.optString("titulo") + ", "
									+ json2.optString("lugar"));
				} else {
					json2 = DBAdapter.me.getRowByID("eventos", rid);
					String img = json2.optString("imagenes");
					// Shows only the first image of the related event's image list.
					img = DBAdapter.me.getRowByID("imagenes", firstId(img))
							.optString("src_grande");
					downloadImageCache(img.replace(" ", "%20"),
							(ImageView) view.findViewById(R.id.imagen), 0);
					setTextViewHTML(findTextViewById(view, R.id.categoria),
							json2.optString("categoria"));
					tv = findTextViewById(view, R.id.titulo);
					tv.setMaxLines(3);
					setTextViewHTML(tv, json2.optString("titulo"));
					view.findViewById(R.id.lugar).setVisibility(View.GONE);
				}
				view.setOnClickListener(ocl_openRelacionado);
				relac_cont.addView(view);
			}
		}

		// Rebuilds the image strip after the other sections are filled.
		adapter.populate();
	}

	/**
	 * Reports the rating for this event, persists "mge<id>" as true so later visits load the like
	 * flag as set, and switches off the like control.
	 */
	Runnable sendRatingItem = new Runnable() {

		@Override
		public void run() {
			MGBConnectivityFacade.getInstance().rateItemEvent(id);

			DBAdapter.me.setVariable("mge" + id, true);
			setMeGustaOff();
		}
	};
}
