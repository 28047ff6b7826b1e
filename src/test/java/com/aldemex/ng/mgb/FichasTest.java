/*
 * Checks the detail sheets. The event sheet is opened from the home carousel, the work sheet from
 * the event's related items, and the image zoom screen is built directly. For the event, the tests
 * read its texts, the sponsor image's size, the related items, the image strip and the map, then
 * remove the images with SQL. The header test covers sharing by mail and Facebook, text resizing
 * and the jump to the map. The work test covers pieces, the audio player, the biography, the map
 * and a sculpture placed on the exterior infographic. The zoom test covers a local file and an
 * address on the content server.
 */
package com.aldemex.ng.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bellevan.mgb.R;
import com.facebook.android.Facebook;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.syrorel.utils.HorizontalListView;

public class FichasTest extends AppTest {

	/**
	 * Taps the image on the carousel's first page and returns the event sheet it opens. Each test
	 * therefore launches the whole program from Main.
	 */
	FichaEvento firstEvent() throws Exception {
		Inicio home = launch();
		home.vpager.getChildAt(0).findViewById(R.id.idesc_img).performClick();
		return next(home, FichaEvento.class);
	}

	/**
	 * Converts the text size from pixels to density-independent units by dividing by the density
	 * factor. For example, 27 px at a factor of 1.5 gives 18.
	 */
	static float dp(TextView tv) {
		return tv.getTextSize() / tv.getResources().getDisplayMetrics().density;
	}

	@Test
	public void eventSheetShowsItsTextsSponsorMapRelatedItemsAndImages() throws Exception {
		FichaEvento event = firstEvent();
		assertEquals("Exhibition", text(event, R.id.texto_cat));
		assertEquals("Until 31 December 2035", text(event, R.id.texto_fec));
		assertEquals("Light and Space gathers works that use light as their material. ", text(event, R.id.texto_desc));
		ImageView sponsorCut = (ImageView) event.findViewById(R.id.image_sponsor_parsed);
		assertEquals(View.VISIBLE, sponsorCut.getVisibility());
		// The expected sizes are 120 by 40 scaled by Main.density over 160. A density of 240
		// therefore gives 180 by 60 px.
		assertEquals(120 * Main.density / 160, sponsorCut.getLayoutParams().width);
		assertEquals(40 * Main.density / 160, sponsorCut.getLayoutParams().height);
		assertEquals(View.VISIBLE, event.findViewById(R.id.sponsor).getVisibility());
		LinearLayout related = (LinearLayout) event.findViewById(R.id.relac_contenedor);
		assertEquals(2, related.getChildCount());
		assertEquals("Sculpture of the Century", text(related.getChildAt(1), R.id.titulo));
		related.getChildAt(1).performClick();
		assertEquals(102, next(event, FichaEvento.class).getIntent().getIntExtra("id", 0));

		HorizontalListView strip = (HorizontalListView) event.findViewById(R.id.lista);
		// Strip children are counted only after 300 ms of looper time.
		idle(300);
		assertEquals(2, strip.getChildCount());
		// Position 1 with id 1 opens the second image in the zoom. The zoom's caption is that
		// image's text.
		strip.performItemClick(strip.getChildAt(1), 1, 1);
		ImagenZoom zoom = next(event, ImagenZoom.class);
		assertEquals("Sculptures of the last century", text(zoom, R.id.texto));
		click(event, R.id.image_mapa);
		ImagenZoom map = next(event, ImagenZoom.class);
		assertEquals(ImagenZoom.ROOT_EVENTCLASS, map.getIntent().getIntExtra("root", 0));
		// The map zoom must show the same bitmap that FichaEvento keeps in its static image_pic
		// field.
		assertEquals(FichaEvento.image_pic, ((android.graphics.drawable.BitmapDrawable) ((ImageView) map.findViewById(R.id.imagen2)).getDrawable()).getBitmap());

		// Events 101 and 102 both lose their images. A sheet rebuilt from the same intent must
		// show an empty strip but keep both related items.
		sql("UPDATE eventos SET imagenes='' WHERE _id IN (101, 102)");
		FichaEvento bare = Robolectric.buildActivity(FichaEvento.class, event.getIntent()).setup().get();
		idle(300);
		assertEquals("an event without images shows none", 0, ((HorizontalListView) bare.findViewById(R.id.lista)).getChildCount());
		assertEquals(2, ((LinearLayout) bare.findViewById(R.id.relac_contenedor)).getChildCount());
	}

	@Test
	public void headerSharesResizesTextsAndGoesToTheMap() throws Exception {
		FichaEvento event = firstEvent();
		// head1 opens the share panel. Choosing mail starts a chooser that wraps the mail intent,
		// and the panel closes again.
		click(event, R.id.head1);
		View share = event.findViewById(R.id.share_root);
		assertEquals(View.VISIBLE, share.getVisibility());
		click(event, R.id.share_mail);
		Intent chooser = shadowOf(event).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(event.getString(R.string.MAIL_SHARE_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Light and Space"));
		assertEquals(View.GONE, share.getVisibility());
		click(event, R.id.head1);
		click(event, R.id.share_fb);
		// The Facebook button opens a dialog whose text must equal Facebook.UNAVAILABLE.
		assertEquals(Facebook.UNAVAILABLE, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());

		TextView title = (TextView) event.findViewById(R.id.texto_tit);
		// One tap on head3 gives the title 18 dp, and two more taps bring it to 15 dp.
		click(event, R.id.head3);
		assertEquals(18, dp(title), 0.1);
		click(event, R.id.head3);
		click(event, R.id.head3);
		assertEquals(15, dp(title), 0.1);

		click(event, R.id.head4);
		// head4 moves the sheet toward its map. After a second of looper time, the scroll view
		// must have scrolled down.
		idle(1000);
		assertTrue(event.findViewById(R.id.scroll).getScrollY() > 0);
	}

	@Test
	public void workSheetShowsPiecesMediaButtonsMapAndBiography() throws Exception {
		FichaEvento event = firstEvent();
		((LinearLayout) event.findViewById(R.id.relac_contenedor)).getChildAt(0).performClick();
		FichaObra work = next(event, FichaObra.class);
		assertEquals("Ana Alvarez", text(work, R.id.texto_aut));
		assertEquals("Blue Horizon, 1962", text(work, R.id.texto_tit));
		assertEquals("Mixed media", text(work, R.id.texto_carac));
		assertEquals(View.GONE, work.findViewById(R.id.flecha_up).getVisibility());
		HorizontalListView strip = (HorizontalListView) work.findViewById(R.id.lista);
		idle(300);
		assertEquals("the work's image and its two pieces", 3, strip.getChildCount());
		assertEquals("Study II", text(strip.getChildAt(2), R.id.titulo));

		// The audio button starts the Video screen with orientation 1. The player starts when it
		// is created and must stop when the screen is paused.
		click(work, R.id.bot_audio);
		Intent audio = shadowOf(work).getNextStartedActivity();
		assertEquals(1, audio.getIntExtra("orientation", 0));
		org.robolectric.android.controller.ActivityController<Video> player = Robolectric.buildActivity(Video.class, audio).setup();
		VideoView view = (VideoView) player.get().findViewById(R.id.video_video);
		assertTrue(shadowOf(view).getVideoURIString().endsWith("audio501.mp3"));
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
		player.pause();
		assertEquals("stopped when the screen is left", ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
		// the sheet drops the work's videos when it loads it, so their button stays hidden
		assertEquals(View.GONE, work.findViewById(R.id.bot_video).getVisibility());

		// The biography's first text joins the artist's name and birthplace with a newline.
		click(work, R.id.bot_bio);
		Biografia bio = next(work, Biografia.class);
		assertEquals("Ana Alvarez\nBilbao, 1930", text(bio, R.id.texto1));
		assertEquals("Painter of wide horizons and quiet colours.", text(bio, R.id.texto2));

		click(work, R.id.image_mapa);
		ImagenZoom map = next(work, ImagenZoom.class);
		// A work's ordinary map is opened without the infographic flag.
		assertFalse(map.getIntent().getBooleanExtra("isInfografia", true));
		assertNotNull(((ImageView) map.findViewById(R.id.imagen2)).getDrawable());
		click(map, R.id.imagen2);
		assertTrue("a tap closes it", map.isFinishing());

		// Work 834 is built directly with an empty origin. It has neither audio nor video, its
		// place text is the exterior location, and its map opens the infographic.
		FichaObra sculpture = Robolectric.buildActivity(FichaObra.class, new Intent().putExtra("id", 834).putExtra("fromAct", "")).setup().get();
		assertEquals(View.GONE, sculpture.findViewById(R.id.bot_audio).getVisibility());
		assertEquals(View.GONE, sculpture.findViewById(R.id.bot_video).getVisibility());
		assertEquals(sculpture.getString(R.string.MAP_EXTERIOR_LOCATION_TEXT), text(sculpture, R.id.texto_mapa));
		click(sculpture, R.id.image_mapa);
		Intent outside = next(sculpture, ImagenZoom.class).getIntent();
		assertTrue(outside.getBooleanExtra("isInfografia", false));
		assertEquals("the map's caption is the sheet's place", text(sculpture, R.id.texto_mapa), outside.getStringExtra("imageText"));
		org.robolectric.android.controller.ActivityController<ImagenZoom> turned = Robolectric.buildActivity(ImagenZoom.class, outside).setup();
		int width = ((android.graphics.drawable.BitmapDrawable) ((ImageView) turned.get().findViewById(R.id.imagen2)).getDrawable()).getBitmap().getWidth();
		// After recreation the zoom must draw its own bitmap again, not the sheet's static one, at
		// the same width as before.
		turned.recreate();
		android.graphics.Bitmap again = ((android.graphics.drawable.BitmapDrawable) ((ImageView) turned.get().findViewById(R.id.imagen2)).getDrawable()).getBitmap();
		assertTrue("a recreated zoom draws the infographic again", again != FichaObra.image_pic && again.getWidth() == width);
	}

	@Test
	public void zoomShowsFilesAndAddressesWithACaptionThatExpands() throws Exception {
		launch();
		// The file lies under the app's asset path, which the launch fills.
		String file = CustomActivity.assetPathStatic + "images/galeria/museo1.jpg";
		ImagenZoom local = Robolectric.buildActivity(ImagenZoom.class,
				new Intent().putExtra("imagePath", file).putExtra("root", ImagenZoom.ROOT_SDCARD).putExtra("imageText", "<b>Title</b> and a long caption")).setup().get();
		assertNotNull(((ImageView) local.findViewById(R.id.imagen1)).getDrawable());
		TextView caption = (TextView) local.findViewById(R.id.texto);
		// The caption shows one line until its box is tapped, then up to 100 lines. A second tap
		// brings it back to one line after looper time.
		assertEquals(1, caption.getMaxLines());
		click(local, R.id.recuadro);
		assertEquals(100, caption.getMaxLines());
		click(local, R.id.recuadro);
		idle(500);
		assertEquals(1, caption.getMaxLines());

		// The address points at the content server that AppTest started on its port.
		ImagenZoom remote = Robolectric.buildActivity(ImagenZoom.class,
				new Intent().putExtra("imagePath", "http://localhost:" + server.getPort() + "/static/images/ev2.jpg").putExtra("root", ImagenZoom.ROOT_URL)).setup().get();
		ImageView image = (ImageView) remote.findViewById(R.id.imagen1);
		// The download is polled for up to 100 steps of 50 ms, about five seconds of looper time.
		for (int i = 0; i < 100 && image.getDrawable() == null; i++)
			idle(50);
		assertNotNull("downloaded through the cache", image.getDrawable());
		// Without an image text, the caption box stays hidden.
		assertEquals(View.GONE, remote.findViewById(R.id.recuadro).getVisibility());
	}
}
