/*
 * A text node that draws one or more spans under an affine transform. drawInContext multiplies
 * transform into the canvas matrix before drawing, so span coordinates lie in the text's own
 * space. bounds estimates the drawn area from each span's glyph outline, offset only by the
 * transform's translation. Text never reports a hit point.
 */
package org.syrorel.utils.svg;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.Vector;

public class SVGText extends SVGObject {
	public Matrix transform;
	/**
	 * Spans draw in list order.
	 */
	Vector<SVGTextSpan> tspanList;
	
	public SVGText(){
		super();
		transform=new Matrix();
		tspanList=new Vector<SVGText.SVGTextSpan>(0, 1);
	}
	public SVGText(String name){
		this();
		this.name=name;
	}
	
	@Override
	public void drawInContext(Canvas canvas) {
		if(!hidden){
			canvas.save();
			Matrix m=canvas.getMatrix();
			m.preConcat(transform);
			canvas.setMatrix(m);
			for(SVGTextSpan tspan:tspanList){
				canvas.drawText(tspan.text, tspan.x, tspan.y, tspan.font);
			}
			canvas.restore();
		}
	}
	@Override
	public boolean containsPoint(Point point) {
		return false;
	}
	@Override
	public boolean containsPoint(float x, float y) {
		return false;
	}
	public RectF bounds(){
		float vm[];
		RectF b;
		RectF f=null;
		if(!hidden){
			// Cached bounds are reused unless their width and height are both zero.
			if(bounds==null || (bounds.width()==0 && bounds.height()==0)){
				bounds=null;
				Path ptmp;
				ptmp=new Path();
				b=new RectF();
				vm=new float[9];
				transform.getValues(vm);
				for(SVGTextSpan tspan:tspanList){
					ptmp= new Path();
					// vm[2] and vm[5] are the x and y translation, so rotation and scaling in
					// transform do not affect these bounds.
					tspan.font.getTextPath(tspan.text, 0, tspan.text.length(), tspan.x+vm[2], tspan.y+vm[5], ptmp);
					ptmp.computeBounds(b, true);
					if(bounds==null){
						bounds=new RectF(b);
					}else{
						bounds.union(b.left, b.top, b.right, b.bottom);
					}
				}
			}
			f=bounds;
		}
		return f;
	}

/**
 * One run of text with its own position and Paint. As an inner class, it passes its fill colour to
 * the enclosing SVGText.
 */
public class SVGTextSpan{
	public float x,y;
	public Paint font=null;
	public String text="";
	private int fillColor;
	public SVGTextSpan(){
		this.font=new Paint();
		this.font.setDither(true);
		this.font.setAntiAlias(true);
	}
	public SVGTextSpan(String text,Paint font,int fillColor){
		this();
		this.text=text;
		this.font=font;
		SVGText.super.setFillColor(fillColor);
		this.fillColor=SVGText.this.getFillColor();
		this.font.setColor(this.fillColor);
	}
	
	/**
	 * Stores the colour on the enclosing SVGText and reads it back, so the span's paint matches
	 * that node's current fill.
	 */
	public void setFillColor(int fillColor){
		SVGText.super.setFillColor(fillColor);
		this.fillColor=SVGText.this.getFillColor();
		font.setColor(this.fillColor);
	}
}
	}
