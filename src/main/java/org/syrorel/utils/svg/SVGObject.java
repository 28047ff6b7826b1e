/*
 * Base node for the SVG tree. It holds the name, colours, stroke settings, hidden flag, parent
 * link and cached bounds that every drawn object shares. Colours use -1 as unset, and the first
 * colour ever set is remembered so reset can restore it after later changes. It draws nothing, and
 * its point test is a bounds check.
 */
package org.syrorel.utils.svg;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

public class SVGObject {
	protected String name=null;
	/**
	 * -1 marks that no colour has been set yet.
	 */
	private int originalFillColor=-1;
	private int fillColor=-1;
	private int originalStrokeColor=-1;
	private int strokeColor=-1;
	private float strokeWidth=1;
	protected boolean hidden=false;
	protected SVGObject parent=null;
	protected RectF bounds=null;
	protected float strokeDashArray[]=null;

	public SVGObject(){
		
	}
	public SVGObject(String name){
		this.name=name;
	}
	public void drawInContext(Canvas canvas) {
		
	}

	public boolean containsPoint(Point point){
		return bounds.contains(point.x, point.y);
	}
	public boolean containsPoint(float x,float y){
		return bounds.contains(x, y);
	}

	public String getName(){
		return this.name;
	}
	public int getFillColor() {
		return fillColor;
	}
	/**
	 * Only the first call records the original; later calls change only the current colour.
	 */
	public void setFillColor(int fillColor) {
		if(originalFillColor==-1)
			originalFillColor=fillColor;
		this.fillColor = fillColor;
	}
	public int getStrokeColor() {
		return strokeColor;
	}
	public void setStrokeColor(int strokeColor) {
		if(originalStrokeColor==-1)
			originalStrokeColor=strokeColor;
		this.strokeColor = strokeColor;
	}
	public float getStrokeWidth() {
		return strokeWidth;
	}
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}	
	public void setStrokeDash(float strokeDashArray[]){
		this.strokeDashArray=strokeDashArray;
	}
	/**
	 * A hidden object reports null, so layers leave it out of their union.
	 */
	public RectF bounds(){
		return hidden?null:bounds;
	}
	/**
	 * Going through the setters again lets subclasses reapply the colours to their paints.
	 */
	public void reset(){
		hidden=false;
		bounds=null;
		if(originalFillColor!=-1)
			setFillColor(originalFillColor);
		if(originalStrokeColor!=-1)
			setStrokeColor(originalStrokeColor);
	}
}
