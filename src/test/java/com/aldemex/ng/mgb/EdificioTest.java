/*
 * Reaches the building galleries through the home screen's third footer button and the building
 * menu, then checks three of the menu's options. The museum gallery is a strip of images with a
 * padding item at each end, a caption box that expands on a tap, a zoom for one image and a video
 * for another. The exterior option has a second tab with an infographic of numbered hotspots,
 * which must still work after a tab switch and after the activity is recreated. The architect
 * option's second tab shows a biography.
 */
package com.aldemex.ng.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bellevan.mgb.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EdificioTest extends AppTest {

	/**
	 * Launches the program from Main on each call, so every test starts from a fresh home screen.
	 * The option is the id of a building menu button.
	 */
	EdificioView gallery(int option) throws Exception {
		Inicio home = launch();
		click(home, R.id.ifoot_bot_foot3);
		EdificioMenu menu = next(home, EdificioMenu.class);
		click(menu, option);
		return next(menu, EdificioView.class);
	}

	@Test
	public void museumGallerySelectsItsImagesWithCaptionsZoomAndVideo() throws Exception {
		EdificioView view = gallery(R.id.opc1);
		Gallery strip = (Gallery) view.findViewById(R.id.gallery);
		// The strip counts four items: two images with a padding item before and after them. That
		// is why the first image sits at position 1.
		assertEquals("two images between the padding items", 4, strip.getAdapter().getCount());
		assertEquals(View.GONE, view.findViewById(R.id.head_botonera).getVisibility());
		assertEquals(1, strip.getSelectedItemPosition());
		ViewGroup box = (ViewGroup) view.findViewById(R.id.ll_galeria);
		assertEquals("The museum", text(box, R.id.titulo));
		assertEquals(View.GONE, box.findViewById(R.id.descrip).getVisibility());
		box.findViewById(R.id.recuadro).performClick();
		assertEquals(View.VISIBLE, box.findViewById(R.id.descrip).getVisibility());
		assertEquals("The titanium curves seen from the river.", text(box, R.id.descrip));
		box.findViewById(R.id.recuadro).performClick();
		// Opening the caption is checked at once, but closing it is checked only after half a
		// second of looper time.
		idle(500);
		assertEquals(View.GONE, box.findViewById(R.id.descrip).getVisibility());

		view.findViewById(R.id.imagen1).performClick();
		ImagenZoom zoom = next(view, ImagenZoom.class);
		assertEquals(ImagenZoom.ROOT_SDCARD, zoom.getIntent().getIntExtra("root", 0));
		assertNotNull(((ImageView) zoom.findViewById(R.id.imagen1)).getDrawable());

		// Selecting the end padding at position 3 must return the strip to position 2, the last
		// image, once the looper has run.
		strip.setSelection(3);
		idle(300);
		assertEquals("the end padding bounces back to the last image", 2, strip.getSelectedItemPosition());
		assertEquals("The atrium", text(box, R.id.titulo));
		view.findViewById(R.id.imagen2).performClick();
		Intent clip = shadowOf(view).getNextStartedActivity();
		VideoView video = (VideoView) Robolectric.buildActivity(Video.class, clip).setup().get().findViewById(R.id.video_video);
		// The second image button plays a clip from the app's raw resources. The player activity
		// is built from the intent the gallery started.
		assertEquals("android.resource://com.bellevan.mgb/" + R.raw.samsung, shadowOf(video).getVideoURIString());
	}

	@Test
	public void exteriorInfographicShowsEachHotspotsText() throws Exception {
		EdificioView view = gallery(R.id.opc3);
		assertEquals(View.VISIBLE, view.findViewById(R.id.head_botonera).getVisibility());
		click(view, R.id.txt_galeria2);
		ViewGroup info = (ViewGroup) view.findViewById(R.id.ll_infografia);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.ll_galeria).getVisibility());
		ViewGroup spots = (ViewGroup) view.findViewById(R.id.container);
		// The image is the container's first child, so hotspot n is child n. For example, child 3
		// shows "Hotspot 3".
		assertEquals("the image and its 16 hotspots", 17, spots.getChildCount());
		spots.getChildAt(3).performClick();
		assertEquals(View.VISIBLE, info.findViewById(R.id.recuadro).getVisibility());
		assertEquals("Hotspot 3", text(info, R.id.titulo));
		assertEquals("A detail of the building, numbered on the image.", text(info, R.id.descrip));
		// The tapped hotspot must switch to its focused icon.
		assertEquals(R.drawable.but_icono_infografia_focus, shadowOf(((ImageView) spots.getChildAt(3)).getDrawable()).getCreatedFromResId());
		assertEquals("Tap the numbered marks to read about each detail.\n", text(view, R.id.tip_txt));

		click(view, R.id.txt_galeria);
		click(view, R.id.txt_galeria2);
		spots.getChildAt(4).performClick();
		assertEquals("hotspots read after coming back to the tab", "Hotspot 4", text(info, R.id.titulo));

		// A second activity is built from the same intent and recreated while on its second tab,
		// as a rotation would do.
		org.robolectric.android.controller.ActivityController<EdificioView> turned = Robolectric.buildActivity(EdificioView.class, view.getIntent()).setup();
		click(turned.get(), R.id.txt_galeria2);
		turned.recreate();
		assertEquals(View.VISIBLE, turned.get().findViewById(R.id.ll_infografia).getVisibility());
		assertEquals("a recreated second tab is filled again", 17, ((ViewGroup) turned.get().findViewById(R.id.container)).getChildCount());
	}

	@Test
	public void architectGalleryHasTheBiographyTab() throws Exception {
		EdificioView view = gallery(R.id.opc5);
		assertEquals(view.getString(R.string.BUILDING_GEHRY_TEXT_TAB_TEXT), text(view, R.id.txt_galeria2));
		click(view, R.id.txt_galeria2);
		assertEquals(View.VISIBLE, view.findViewById(R.id.ll_biografia).getVisibility());
		assertTrue(text(view, R.id.texto).startsWith("The architect was born in 1929.\nHis buildings"));
	}
}
