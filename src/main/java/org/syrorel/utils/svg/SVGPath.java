/*
 * A drawable path that also keeps its vertices in myPath, so it can hit-test against the polygon
 * and not only against bounds. The parsers feed moveTo and lineTo calls into CGPath and set
 * colours, width and dash through the overridden setters, which keep the single Paint in step.
 * drawInContext fills the path and, when a stroke colour is set, outlines it on top.
 */
package org.syrorel.utils.svg;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Vector;

public class SVGPath extends SVGObject {
	myPath CGPath;
	/**
	 * Style for the main draw. Setter order matters, because each setter reads the fill and stroke
	 * colours as they stand.
	 */
	Paint paint;

	public SVGPath() {
		super();
		CGPath=new myPath();
		paint=new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(getStrokeWidth());
	}
	public SVGPath(String name) {
		super();
		this.name=name;
		CGPath=new myPath();
		paint=new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(getStrokeWidth());
	}
	public void drawInContext(Canvas canvas) {
		if(!hidden){
			canvas.save();
			canvas.drawPath(CGPath, paint);
			if(getStrokeColor()!=-1){
				// The outline goes over the fill in its own colour
				Paint stroke=new Paint(paint);
				stroke.setStyle(Paint.Style.STROKE);
				stroke.setColor(getStrokeColor());
				canvas.drawPath(CGPath, stroke);
			}
			canvas.restore();
		}
	}

	public boolean containsPoint(Point point){
		return containsPoint(point.x, point.y);
	}
	/**
	 * The bounds check runs first, and only points inside the bounds go to the polygon test.
	 */
	public boolean containsPoint(float x,float y){
		return super.containsPoint(x, y)?CGPath.contains(x, y):false;
	}
	public PointF getIniPoint(){
		return CGPath.getIniPoint();
	}

	public void setFillColor(int fillColor) {
		super.setFillColor(fillColor);
		// paint carries the fill; drawInContext draws a stroke colour over it as the outline.
		paint.setColor(getFillColor());
	}
	public void setStrokeColor(int strokeColor) {
		super.setStrokeColor(strokeColor);
		// With no fill set, only the outline is painted, in the stroke colour.
		paint.setStyle(getFillColor()==-1?Paint.Style.STROKE:Paint.Style.FILL_AND_STROKE);
		paint.setColor(getFillColor()==-1?getStrokeColor():getFillColor());
	}
	/**
	 * Setting a width also switches the style to stroke or fill-and-stroke, as setStrokeColor
	 * does.
	 */
	public void setStrokeWidth(float strokeWidth) {
		super.setStrokeWidth(strokeWidth);
		paint.setStyle(getFillColor()==-1?Paint.Style.STROKE:Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(getStrokeWidth());
	}
	/**
	 * DashPathEffect needs an even number of intervals, at least two.
	 */
	public void setStrokeDash(float strokeDashArray[]){
		super.setStrokeDash(strokeDashArray);
		PathEffect effect = new DashPathEffect(strokeDashArray, 0);
        paint.setPathEffect(effect);
	}
	/**
	 * Computed on demand from the path and cached; an empty result is computed again on the next
	 * call.
	 */
	public RectF bounds(){
		RectF f;
		if(hidden)
			f=null;
		else{
			if(bounds==null || bounds.isEmpty()){
				bounds=new RectF();
				CGPath.computeBounds(bounds, true);
			}
			f=bounds;
		}
		return f;
	}
/**
 * Records the points of the current subpath so contains can run an even-odd test over them.
 */
public class myPath extends Path{
	private Vector <Float> px,py;
	public myPath(){
		this.px=new Vector<Float>(0, 1);
		this.py=new Vector<Float>(0, 1);
	}
	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		px.removeAllElements();
		py.removeAllElements();
		px.add(x);
		py.add(y);
	}
	@Override
	public void lineTo(float x, float y) {
			super.lineTo(x, y);
			px.add(x);
			py.add(y);
	}
	/**
	 * Casts a ray to the left of the point: each edge that crosses the horizontal line through y
	 * to the left of x flips the flag, and j wraps so the last point joins the first. For the
	 * square (0,0),(10,0),(10,10),(0,10) and the point (5,5), only the edge at x=0 qualifies,
	 * giving one flip, so the point is inside.
	 */
	public boolean contains(float x,float y){
		boolean oddTransitions = false;
		int polySides=px.size();
		float polyX[]=new float[px.size()];
		float polyY[]=new float[py.size()];
		for(int i=0;i<px.size();i++)
			polyX[i]=px.get(i);
		for(int i=0;i<py.size();i++)
			polyY[i]=py.get(i);
		for( int i = 0, j = polySides -1; i < polySides; j=i++ ) {
			if( ( polyY[i] < y && polyY[j] >= y ) ||( polyY[j] < y && polyY[i] >= y) ) {
				if( polyX[i]+( y-polyY[i] )/( polyY[j]-polyY[i] )*( polyX[j]-polyX[i] ) < x ) { 
					oddTransitions = !oddTransitions;
				} 
			}
		}
		return oddTransitions;
	}
	/**
	 * First point of the current subpath; at least one moveTo is needed.
	 */
	public PointF getIniPoint(){
		return new PointF(px.get(0), py.get(0));
	}
}
}
