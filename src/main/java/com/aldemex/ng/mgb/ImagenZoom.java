/*
 * Full-screen image viewer driven by intent extras: a source kind (root), a path or URL, an
 * optional caption, a background colour and an infographic flag. onCreate picks the bitmap by
 * root. It can decode from assets, a file path or the download cache, or start a download. It can
 * also take the static image_pic of FichaEvento, FichaObra or FichaRuta, or draw an infographic
 * over exterior.jpg. Orientation follows the bitmap's shape for decoded and downloaded images and
 * is forced to landscape for the screen-class kinds. Tapping the caption box expands or collapses
 * it, while tapping the image or pressing Back closes the screen. onSaveInstanceState writes the
 * same keys onCreate reads, so a recreated activity shows the same view.
 */
package com.aldemex.ng.mgb;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevan.mgb.R;

import java.io.File;
import java.io.InputStream;

public class ImagenZoom extends CustomActivity {
	
	// Constantes para los diferentes tipos de las imagenes (para poder gestionarlas de diferente manera)
	public static final int ROOT_ASSET = 0; // imagen en la carpeta de assets
	public static final int ROOT_SDCARD = 1; // imagen en SD Card
	public static final int ROOT_URL = 2; // imagen en internet
	/**
	 * The three screen-class kinds ignore imagePath and show that screen's static bitmap or
	 * infographic.
	 */
	public static final int ROOT_EVENTCLASS = 3;
	public static final int ROOT_OBRACLASS = 4;
	public static final int ROOT_ETAPACLASS = 5;
	
	// Parámetros del intent
	public static final String PARAM_IMAGEPATH = "imagePath";
	public static final String PARAM_IMAGEROOT = "root";
	public static final String PARAM_TEXT = "imageText";
	public static final String PARAM_BACKGROUND = "background";
	/**
	 * Only read by the ROOT_EVENTCLASS and ROOT_OBRACLASS branches.
	 */
	public static final String PARAM_INFOGRAFIA = "isInfografia";
	
	
	String imagen, texto;
	int root;
	boolean isInfografia;
	int background;
	
	// Texto con descripcion
	FrameLayout recuadro = null;
	ImageView expand = null;
	TextView descrip = null;
	/**
	 * True while the caption is collapsed to one line; it starts collapsed.
	 */
	boolean hidden = true;

	// Muestra de descripcion
	View.OnClickListener ocl_recuadro = new View.OnClickListener() {
        // Expanding takes effect at once while the box slides in. Collapsing waits for the
        // slide-out to end before cutting to one line and swapping the arrow, so the full text
        // stays visible during the slide.
        public void onClick(final View view) {
	    	if (ImagenZoom.this.hidden) {
	    		descrip.setMaxLines(100);
	    		recuadro.setAnimation(AnimationUtils.loadAnimation(context, R.anim.edif_slide_in_bottom));
	    		expand.setImageResource(R.drawable.flechalista_openwhite);
	    	} else {
	    		Animation anim = AnimationUtils.loadAnimation(context, R.anim.edif_slide_out_bottom);
	    		anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						descrip.setMaxLines(1);
			    		expand.setImageResource(R.drawable.flechalista_closedwhite);
					}
	    		});
	    		recuadro.startAnimation(anim);
	    	}
	    	// Flipped right away, even while a collapse animation is still running.
	    	ImagenZoom.this.hidden = !ImagenZoom.this.hidden;
        }
    };
    
    // Cerrar
    View.OnClickListener ocl_close = new View.OnClickListener() {
        public void onClick(final View view) {
			myFinish(false);
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.imagen_zoom;
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) savedInstanceState = getIntent().getExtras();
		if (savedInstanceState != null) {
			// Concatenating with "" turns a missing path into the string "null" instead of null.
			imagen = "" + savedInstanceState.getString(PARAM_IMAGEPATH);
			// Black when no background was passed; FichaRuta passes white.
			background =  savedInstanceState.getInt(PARAM_BACKGROUND, Color.BLACK);
			// A missing root reads as 0, which is ROOT_ASSET.
			root = savedInstanceState.getInt(PARAM_IMAGEROOT);
			texto = savedInstanceState.getString(PARAM_TEXT);
			isInfografia = savedInstanceState.getBoolean(PARAM_INFOGRAFIA);
		}
		findTextViewById(R.id.txt_back);
		
		descrip = findTextViewById(R.id.texto);
		recuadro = (FrameLayout) findViewById(R.id.recuadro);
		expand = (ImageView) findViewById(R.id.expand);
		final ImageView iv = (ImageView) findViewById(R.id.imagen1);
		findViewById(R.id.root).setBackgroundColor(background);
		iv.setBackgroundColor(background);
		iv.setOnClickListener(ocl_close);
		recuadro.setOnClickListener(ocl_recuadro);

		// With no caption the whole box is hidden.
		if (texto == null) recuadro.setVisibility(View.GONE);
		else setTextViewHTML(descrip, texto);
		// On white the box becomes transparent and the text black so it stays readable.
		if(background == Color.WHITE){
			recuadro.setBackgroundColor(Color.TRANSPARENT); 
			descrip.setTextColor(Color.BLACK);
		}
		Bitmap bmp = null;
		// IMAGEN EN ASSETS
		if (root == ROOT_ASSET) {
			// try-with-resources closes the asset stream. Any decode failure is swallowed and
			// leaves bmp null.
			try (InputStream in = getAssets().open(imagen)) {
				bmp = BitmapFactory.decodeStream(in);
			} catch (Exception e) {}
		}

		// IMAGEN EN SD CARD
		if (root == ROOT_SDCARD) {
	        try {
		        bmp = BitmapFactory.decodeFile(imagen);
			} catch (Exception e) {}

		// IMAGENES DE LA WEB: SE USA LA CACHE O SE DESCARGA EL BITMAP
		} else if (root == ROOT_URL) {
			// The cached file is looked up by the MD5 of the URL.
			File f = dcache.getFileCache(md5(imagen));
			if(f != null){
				try {
					bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), null);
				} catch (Exception e) {}
			}
			// Downloads only on a cache miss or a failed decode. bmp stays null on this path, so
			// the callback sets the orientation from the loaded drawable's size instead of the
			// block at the end.
			if (bmp == null) downloadImageCache(imagen, iv, 0,
					new Runnable() { public void run() {
						Drawable drw = iv.getDrawable();
						if(drw != null){
							if(drw.getIntrinsicWidth() > drw.getIntrinsicHeight()) {
								ImagenZoom.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							}
							else {
								ImagenZoom.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							}
						}
					}});

		// IMAGENES DE LA FICHA DEL EVENTO
		} else if (root == ROOT_EVENTCLASS) {
			// Screen-class kinds hide imagen1 and show imagen2. bmp ends null in these branches,
			// so the final orientation block is skipped and landscape is set directly.
			iv.setVisibility(View.GONE);
			ImageView iiv = (ImageView) findViewById(R.id.imagen2);
			
			// GENERA LA INFOGRAFIA CUANDO PROCEDE
			if(isInfografia) {
				int[][] exterFicha = FichaEvento.exterFicha;
				bmp = BitmapFactory.decodeFile(assetPathStatic + "/images/exterior/exterior.jpg");
				// The decoded JPEG is copied into a new bitmap, which is mutable as a Canvas
				// needs, and the source is recycled right after the copy.
				Bitmap bmpOut = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bmpOut);
				canvas.drawBitmap(bmp, 0, 0, null);
				bmp.recycle();
				bmp = null;
				Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.infografia_coleccion);
				for (int i=0;i<exterFicha.length;i++) {
					// Each exterFicha row gives the x and y, in exterior.jpg pixels, of one icon's
					// top-left corner.
					canvas.drawBitmap(icon, exterFicha[i][0], exterFicha[i][1], null);
				}
				
				iiv.setImageBitmap(bmpOut);
			} else {
				iiv.setImageBitmap(FichaEvento.image_pic);
			}
			
			iiv.setVisibility(View.VISIBLE);
			iiv.setOnClickListener(ocl_close);
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (root == ROOT_OBRACLASS) {
			iv.setVisibility(View.GONE);
			ImageView iiv = (ImageView) findViewById(R.id.imagen2);
			
			// GENERA LA INFOGRAFIA CUANDO PROCEDE
			if(isInfografia) {
				int[][] exterFicha = FichaObra.exterObra;
				bmp = BitmapFactory.decodeFile(assetPathStatic + "/images/exterior/exterior.jpg");
				Bitmap bmpOut = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bmpOut);
				canvas.drawBitmap(bmp, 0, 0, null);
				bmp.recycle();
				bmp = null;
				Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.infografia_coleccion);
				for (int i=0;i<exterFicha.length;i++) {
					// Rows whose third value is -1 draw no icon.
					if(exterFicha[i][2]!=-1) canvas.drawBitmap(icon, exterFicha[i][0], exterFicha[i][1], null);
				}
				
				iiv.setImageBitmap(bmpOut);
			} else {
				iiv.setImageBitmap(FichaObra.image_pic);
			}
			
			iiv.setVisibility(View.VISIBLE);
			iiv.setOnClickListener(ocl_close);
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (root == ROOT_ETAPACLASS) {
			iv.setVisibility(View.GONE);
			ImageView iiv = (ImageView) findViewById(R.id.imagen2);
			iiv.setImageBitmap(FichaRuta.image_pic);
			iiv.setVisibility(View.VISIBLE);
			iiv.setOnClickListener(ocl_close);
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Reached with a bitmap only for assets, files and a URL found in the cache.
		if(bmp != null) {
			iv.setImageBitmap(bmp);
			// An 800x600 image asks for landscape; a square or taller one asks for portrait.
			if(bmp.getWidth() > bmp.getHeight()) {
				setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else {
				setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(PARAM_IMAGEPATH, imagen);
		outState.putInt(PARAM_IMAGEROOT, root);
		outState.putString(PARAM_TEXT, texto);
		outState.putInt(PARAM_BACKGROUND, background);
		outState.putBoolean(PARAM_INFOGRAFIA, isInfografia);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handled = true;
			// Closes with myFinish(false), the same call the image tap uses.
			ImagenZoom.this.myFinish(false);
			break;
		}
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
