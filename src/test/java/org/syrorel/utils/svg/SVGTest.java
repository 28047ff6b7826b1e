/*
 * Exercises the SVG reader and drawing on small SVG bodies, plus the colour change in mySVG. The
 * parse helper builds each SVG through the bundled plan's constructor, then replaces its parsed
 * tree with one read from the given body. The tests then check the parsed objects, the paints
 * recorded on a Robolectric canvas, hit testing and the rewritten SVG text.
 */
package org.syrorel.utils.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syrorel.utils.mySVG;
import org.syrorel.utils.tbxml.TBXML;

/**
 * The plan's SVG reader and drawing, on SVG text of the forms that files commonly hold.
 */
@RunWith(RobolectricTestRunner.class)
public class SVGTest {

	/** The bundled plan's reader, given this SVG body instead. */
	static SVG parse(String body) throws Exception {
		// The constructor still loads the bundled asset, but tbxml and root are then overwritten.
		// Every object found afterwards therefore comes only from the body, wrapped in an svg
		// element.
		SVG svg = new SVG(RuntimeEnvironment.getApplication(), "svg/map.svg");
		svg.tbxml = new TBXML("<svg>" + body + "</svg>");
		svg.root = svg.parseSVGLayer(null, svg.tbxml.rootXMLElement());
		return svg;
	}

	@Test
	public void curvesStrokesSetToNoneAndTextWithoutTransformLoad() throws Exception {
		SVG[] loaded = new SVG[1];
		// Parsing runs on a daemon thread joined for at most 5 s. A parser that loops on this
		// input then fails the isAlive check instead of hanging the run.
		Thread reader = new Thread(() -> {
			try {
				loaded[0] = parse("<path id=\"id-curve\" fill=\"#939598\" d=\"M0,0 C1,2 3,4 5,6 L10,10 z\"/>"
						+ "<polyline id=\"id-line\" fill=\"none\" stroke=\"none\" points=\"0,0 20,0\"/>"
						+ "<text id=\"id-label\" x=\"4\" y=\"5\" fill=\"#000000\">Room</text>");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		reader.setDaemon(true);
		reader.start();
		reader.join(5000);
		assertFalse("the reader ends", reader.isAlive());
		SVG svg = loaded[0];
		assertNotNull("the file loads", svg);
		// Right edge 10 can only come from L10,10, so it proves that parsing continued past the
		// cubic C segment.
		assertEquals("the line after the curve is read", 10f, svg.root.findObjectByName("id-curve").bounds().right, 0.01f);
		assertEquals("no stroke", -1, svg.root.findObjectByName("id-line").getStrokeColor());
		assertTrue(svg.root.findObjectByName("id-label") instanceof SVGText);
	}

	@Test
	public void aFilledAndStrokedShapeKeepsItsFillAndDrawsItsOutline() throws Exception {
		SVG svg = parse("<polygon id=\"id-room\" fill=\"#939598\" stroke=\"#FF0000\" points=\"0,0 10,0 10,10 0,10\"/>");
		Canvas canvas = new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		svg.drawInContext(canvas);
		// One shape gives two path draws: index 0 is the fill paint and index 1 is the stroke
		// outline.
		assertEquals(2, shadowOf(canvas).getPathPaintHistoryCount());
		assertEquals(0xFF939598, shadowOf(canvas).getDrawnPathPaint(0).getColor());
		Paint outline = shadowOf(canvas).getDrawnPathPaint(1);
		assertEquals(0xFFFF0000, outline.getColor());
		assertEquals(Paint.Style.STROKE, outline.getStyle());
	}

	@Test
	public void aHiddenFloorHoldsNoTouchedRoom() throws Exception {
		SVG svg = parse("<g id=\"id-planta1\"><polygon id=\"id-101\" fill=\"#939598\" points=\"0,0 10,0 10,10 0,10\"/></g>");
		assertEquals("id-101", svg.root.objectAtPoint(5, 5).getName());
		svg.root.findObjectByName("id-planta1").hidden = true;
		// Point (5,5) lies inside the 10x10 square, so null here shows that the hidden group's
		// children are skipped.
		assertNull(svg.root.objectAtPoint(5, 5));
	}

	@Test
	public void aRoomsNewColourIsWrittenAsSixHexDigits() {
		mySVG plan = new mySVG(RuntimeEnvironment.getApplication());
		plan.changeColor("101", 0xFF0000FF);
		// 0xFF0000FF is expected as "#0000ff": the alpha byte is dropped and the digits are
		// lowercase.
		assertTrue(plan.svg.contains("id=\"id-101\" fill=\"#0000ff\""));
	}
}
