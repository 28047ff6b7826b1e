/*
 * Shows one route stage: onCreate loads the "etapas" row chosen by param_id and its large image,
 * then actualizarDatos fills the text sections, draws the place map and lists the related works
 * and events. The map bitmap is kept in the static image_pic. Tapping the map opens ImagenZoom
 * with ROOT_ETAPACLASS, which reads that static field instead of a path. Tapping a related entry
 * opens FichaObra or FichaEvento, chosen by the type letter stored in the entry's view tag. Both
 * the back button and the Back key end the screen through myFinish(true).
 */
package com.aldemex.ng.mgb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellevan.mgb.R;

import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.svg.SVGView;

public class FichaRuta extends CustomActivity {

	ImageView image_mapa;
	String numHito;
	private JSONObject json;
	ScrollView scroll;
	/**
	 * Static so ImagenZoom can read it. It is replaced on every call to actualizarDatos, so it
	 * always holds the map of the stage shown last.
	 */
	public static Bitmap image_pic = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set when the superclass method
		// runs.
		currentLayout = R.layout.ficha_ruta;
		super.onCreate(savedInstanceState);
		// When the activity is not being restored, the launch intent's extras are read instead.
		if (savedInstanceState == null) savedInstanceState = getIntent().getExtras();
		if (savedInstanceState != null) {
			// "hito" is zero-based and shown one-based: hito 0 displays "1". With no bundle at
			// all, numHito stays null and visualizaSeccion hides the order field.
			numHito =  Integer.toString(savedInstanceState.getInt("hito") + 1);
		}
		
		try {
			this.json = DBAdapter.me.getRowByID("etapas", this.param_id);
		} catch (Exception e1) {
		}
		
		scroll = (ScrollView)findViewById(R.id.scroll);
		image_mapa = (ImageView)this.findViewById(R.id.image_mapa);
		findTextViewById(R.id.txt_back);
		
		// The stage's "imagenes" column holds an id in the "imagenes" table. Spaces in src_grande
		// are turned into %20 so the path works as a URL.
		JSONObject imgjson = DBAdapter.me.getRowByID("imagenes", json.optInt("imagenes"));
		downloadImageCache(imgjson.optString("src_grande").replace(" ", "%20"),
				(ImageView) this.findViewById(R.id.imagen), 0);
		
		final View botBack = this.findViewById(R.id.bot_back);
		// BACK BUTTON
		botBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myFinish(true);
			}
		});
		
		image_mapa.setOnClickListener(ocl_openmap);
		
		// Called last because it reads json and image_mapa, which are assigned above.
		this.actualizarDatos();
	}
	
	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            handled = true;
            myFinish(true);
            break;
        }
        if (!handled) {
	        handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
	
	/**
	 * Works in two passes. The first turns the comma-separated "items_relacionados" ids into
	 * tokens "E<id>" for existing events of tipo 1 and "O<id>" for existing works. The second
	 * inflates one row per token. Example: "3,,7", where link 3 points to event 12 of tipo 1 and
	 * link 7 to work 5, gives "E12,O5".
	 */
	private void actualizarDatos() {
		
		visualizaSeccion(numHito, R.id.texto_orden);
		visualizaSeccion(json.optString("titulo"), R.id.texto_tit);
		visualizaSeccion(json.optString("descripcion"), R.id.texto_desc);
		visualizaSeccion(json.optString("localizacion"), R.id.texto_mapa);
		image_pic = SVGView.getSVGBitmapLugares(json.optString("id_lugar"), scale);
		image_mapa.setImageBitmap(image_pic);
		
		TextView tv = findTextViewById(R.id.texto_relac);
		
		LinearLayout relac_cont = (LinearLayout) findViewById(R.id.relac_contenedor);
		// Clearing first keeps repeated calls from stacking duplicate rows.
		relac_cont.removeAllViews();
		// Splitting an empty string still yields one empty element, so the length check always
		// passes. Empty pieces are skipped inside the loop.
		String[] rel = json.optString("items_relacionados", "").split(",");
		String relFiltered = "";
		if (rel.length > 0) {
			for (int i=0; i<rel.length; i++) {
				if (!rel[i].equals("")) {
					JSONObject json = DBAdapter.me.getRowByID("items_relacionados", Integer.parseInt(rel[i]));
					if (json != null) {
						// One link row can carry both an event id and a work id, and then adds two
						// tokens.
						if (!json.isNull("id_evento")) {
							int eid = json.optInt("id_evento");
							JSONObject jitem = DBAdapter.me.getRowByID("eventos", eid);
							if (jitem != null && jitem.length() > 0 &&
									jitem.optInt("id_tipo_evento", -1) == 1) {
								relFiltered += ",E"+eid;
							}
						}
						if (!json.isNull("id_obra")) {
							int oid = json.optInt("id_obra");
							JSONObject jitem = DBAdapter.me.getRowByID("obras", oid);
							if (jitem != null && jitem.length() > 0) {
								relFiltered += ",O"+oid;
							}
						}
					}
				}
			}
			if (relFiltered.length() > 0) {
				// Removes the leading comma that every append adds.
				relFiltered = relFiltered.substring(1);
			}
		}
		if (relFiltered.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			LayoutInflater inflate = LayoutInflater.from(context);
			rel = relFiltered.split(",");
			for (int i=0; i<rel.length; i++) {
				// The token's first character, 'E' or 'O', selects the row type.
				int tipo = rel[i].substring(0, 1).charAt(0);
				int rid =  Integer.parseInt(rel[i].substring(1));
			
				View view = inflate.inflate(R.layout.item_relacionados, relac_cont, false);
				
				// Store type and id in the view
				view.setTag(rel[i]);
				if (tipo == 'O') {
					JSONObject json = DBAdapter.me.getRowByID("obras", rid);
					
					// Display image
					downloadImageCache(json.optString("imagen").replace(" ", "%20"),
							(ImageView) view.findViewById(R.id.imagen), 0);
					
					// Display category
					setTextViewHTML(findTextViewById(view, R.id.categoria), getString(R.string.FAVORITES_WORK_TYPE_TEXT));
					
					// Author name
					tv = findTextViewById(view, R.id.titulo);
					tv.setMaxLines(1);
					// Finds artists whose comma-separated "obras" list contains rid as a whole
					// entry: alone, first, last or in the middle. This keeps 5 from matching 15.
					// Only the first match is used.
					JSONObject jsonAutor = DBAdapter.me.getRowsByWhere("artistas", "obras='"+rid+"' OR obras LIKE '"+ 
							rid+",%' OR obras LIKE '%,"+rid+"' OR obras LIKE '%,"+rid+",%'", null)
							.optJSONObject(0);
					setTextViewHTML(tv, (jsonAutor == null) ? "" : jsonAutor.optString("nombre"));
					
					// Title and place
					setTextViewHTML(findTextViewById(view, R.id.lugar), json.optString("titulo") + ", " +
							json.optString("lugar"));
				} else {
					JSONObject json = DBAdapter.me.getRowByID("eventos", rid);
					
					// Display image
					String img = json.optString("imagenes");
					img = DBAdapter.me.getRowByID("imagenes", firstId(img)).optString("src_grande");
					downloadImageCache(img.replace(" ", "%20"),
							(ImageView) view.findViewById(R.id.imagen), 0);
					
					// Display category
					setTextViewHTML(findTextViewById(view, R.id.categoria), json.optString("categoria"));
					
					// Exhibition name
					tv = findTextViewById(view, R.id.titulo);
					// Event titles may wrap to three lines; work rows show the artist on one line.
					tv.setMaxLines(3);
					setTextViewHTML(tv, json.optString("titulo"));
					
					// Place
					view.findViewById(R.id.lugar).setVisibility(View.GONE);
				}
				
				// Set click listener
				view.setOnClickListener(ocl_openRelacionado);
				
				// Add the view to the linear layout
				relac_cont.addView(view);
			}
		}
	}
	
	/**
	 * Empty or null text hides the view, so a missing field leaves no blank gap.
	 */
	private void visualizaSeccion(String txt, int texto) {
		TextView tv = findTextViewById(texto);
		if (txt != null && !txt.equals("")) {
			setTextViewHTML(tv, txt);
		} else {
			tv.setVisibility(View.GONE);
		}
	}
	
	// Clic en el mapa
	View.OnClickListener ocl_openmap = new View.OnClickListener() {
        public void onClick(final View view) {
			Intent imagenzoom = new Intent(FichaRuta.this.context, ImagenZoom.class);
			// The stage's location text becomes the zoom caption.
			imagenzoom.putExtra(ImagenZoom.PARAM_TEXT, json.optString("localizacion"));
			// A white background makes ImagenZoom draw a transparent text box with black text.
			// ROOT_ETAPACLASS makes it read FichaRuta.image_pic.
			imagenzoom.putExtra(ImagenZoom.PARAM_BACKGROUND, Color.WHITE);
			imagenzoom.putExtra(ImagenZoom.PARAM_IMAGEROOT, ImagenZoom.ROOT_ETAPACLASS);
			startActivity(imagenzoom);
        }
    };

    // Open an item relacionado
    View.OnClickListener ocl_openRelacionado = new View.OnClickListener() {
    	public void onClick(final View view) {
		// The tag set in actualizarDatos, for example "O5", opens FichaObra with id 5. Any other
		// letter opens FichaEvento.
		String tag = (String) view.getTag();
		int tipo = tag.substring(0, 1).charAt(0);
    	Intent fichaEvento = new Intent(FichaRuta.this.context,
    			tipo == 'O' ? FichaObra.class : FichaEvento.class);
  		fichaEvento.putExtra("id", Integer.parseInt(tag.substring(1)));
  		// "fromAct" passes this screen's title to the opened screen.
  		fichaEvento.putExtra("fromAct", FichaRuta.this.getString(R.string.VISIT_ROUTE_SCREEN_TITLE));
  		startActivity(fichaEvento);
        }
    };
	
}
