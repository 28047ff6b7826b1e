/*
 * Loads one SVG map into static state and renders it to white-backed RGB_565 bitmaps scaled by a
 * factor, with the bounds' top-left corner placed at pixel origin. initialize must run first so
 * that reset can reload from the saved context when no tree is loaded. The places variant hides
 * three floor layers, shows the floors of the listed places, fills their named shapes, and sizes
 * the bitmap to the visible floors. Touch lookup reverses the scale and shift using the whole
 * map's bounds.
 */
package org.syrorel.utils.svg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;

public class SVGView {

    static Context context;
    public static SVG svg;

	public static void initialize(Context cont) {
		context = cont;
		svg = SVG.svgFromFile(context, "svg/map.svg");
	}
	public static void reset() {
		if (svg==null || svg.root==null) {
			// Reloading depends on the context saved by an earlier initialize call.
			SVGView.initialize(context);
		}
		svg.root.reset();
	}
	public static Bitmap getSVGBitmap(float scalef, boolean resetAll) {
		if (resetAll) SVGView.reset();

		RectF b = svg.getBounds();
		Log.d("###", "BITMAP bound: " + b);
		Bitmap mBitmap = Bitmap.createBitmap((int)(b.width()*scalef), (int)(b.height()*scalef), Bitmap.Config.RGB_565);
		Canvas mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(0xFFFFFFFF);
		// Shift then scale maps b.left to x=0: with b.left 10 and scalef 2, the shift is -20, and
		// 10*2-20 gives 0.
		mCanvas.translate(-b.left*scalef,-b.top*scalef);
		mCanvas.scale(scalef,scalef);
		svg.drawInContext(mCanvas);

		return mBitmap;
	}
	public static Bitmap getSVGBitmapLugares(String itemsLugares, float scalef) {
		SVGView.reset();
		String[] aLugares = itemsLugares.trim().split(",");
		SVGLayer[] aPlantas = {
				(SVGLayer)svg.root.findObjectByName("id-planta1"),
				(SVGLayer)svg.root.findObjectByName("id-planta2"),
				(SVGLayer)svg.root.findObjectByName("id-planta3")
		};
		aPlantas[0].hidden = true;
		aPlantas[1].hidden = true;
		aPlantas[2].hidden = true;

		for (int i=0; i<aLugares.length; i++) {
			JSONObject rowResult = DBAdapter.me.getRowByID("lugares", Integer.parseInt(aLugares[i]));
			// id_planta is 1-based, so a missing value falls back to the first floor (index 0);
			// only values 1 to 3 fit this array.
			aPlantas[rowResult.optInt("id_planta", 1)-1].hidden = false;
			// descripcion holds comma-separated shape names; each is looked up with the id-
			// prefix, and names with no match are skipped.
			String[] aDescrip = rowResult.optString("descripcion").trim().split(",");
			for (int j = 0; j < aDescrip.length; j++) {
				SVGObject obj = svg.root.findObjectByName("id-" + aDescrip[j]);
				if (obj!=null) obj.setFillColor(0xFFDE7703);
			}
		}

		// Only the visible floors contribute to the drawn area
		RectF b = null;
		for (int i=0; i<aPlantas.length; i++) {
			if (!aPlantas[i].hidden) {
				if (b==null) b = aPlantas[i].bounds();
				else b.union(aPlantas[i].bounds());
			}
		}
		Log.d("###", "BITMAP bound: " + b);
		Bitmap mBitmap = Bitmap.createBitmap((int)(b.width()*scalef), (int)(b.height()*scalef), Bitmap.Config.RGB_565);
		Canvas mCanvas = new Canvas(mBitmap);
		mCanvas.drawColor(0xFFFFFFFF);
		mCanvas.translate(-b.left*scalef,-b.top*scalef);
		mCanvas.scale(scalef,scalef);
		svg.drawInContext(mCanvas);

		return mBitmap;
	}
	public static SVGObject getSVGObjectTouched(float scalef, float eventX, float eventY) {
		RectF b = svg.getBounds();
		// Reverses the drawing transform: eventX 40 with scalef 2 and b.left 10 gives map x 30.
		return svg.root.objectAtPoint(eventX/scalef + b.left, eventY/scalef + b.top);
	}
}
