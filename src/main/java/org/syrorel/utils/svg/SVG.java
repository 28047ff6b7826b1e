/*
 * Loads an SVG document from an app asset, builds a tree of SVGLayer, SVGPath and SVGText objects
 * from it, and draws that tree on an Android Canvas. The constructor reads and parses the file
 * through TBXML. parseSVGLayer then walks the root element's children, hands each g, polygon,
 * polyline, path, line or text element to its parser, and applies the shared id, fill and stroke
 * attributes. The tbxml field is set only while appendSVGFile runs, and every parser reads
 * attributes through it. Drawing recurses through the layers and skips hidden ones.
 */
package org.syrorel.utils.svg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import org.syrorel.utils.FileUtils;
import org.syrorel.utils.svg.SVGText.SVGTextSpan;
import org.syrorel.utils.tbxml.TBXML;
import org.syrorel.utils.tbxml.TBXML.TBXMLElement;
import org.syrorel.utils.tbxml.TBXML.TBXMLException;

public class SVG {
	protected static final String TAG = "SVG";
	/**
	 * When false, DLog writes nothing; when true, it logs the parse trace at warning level.
	 */
	private static final boolean verbose = false;
	/**
	 * Top layer built by the last appendSVGFile call; drawing and getBounds start here.
	 */
	public SVGLayer root;
	/**
	 * Parser for the document being loaded; it is set to null once parsing ends.
	 */
	TBXML tbxml;
	Context context;

	public SVG(Context context,String fileName) {
		super();
		this.context=context;
		loadSVGFile(fileName);
	}
	public static SVG svgFromFile(Context context,String fileName){
		return new SVG(context,fileName);
	}
	public void DLog(String txt){
		if(verbose)
			Log.w(TAG, txt);
	}

	public void drawInContext(Canvas canvas) {
		drawLayer(root,canvas);
	}
	/**
	 * Recurses into nested layers itself instead of calling SVGLayer.drawInContext, so each leaf
	 * draws through its own drawInContext. A hidden layer hides its whole subtree.
	 */
	public void drawLayer(SVGLayer layer,Canvas canvas){
		if(!layer.hidden){
			for(SVGObject obj:layer.objectList){
				if(obj instanceof SVGLayer){
					drawLayer((SVGLayer)obj,canvas);
				}else{
					obj.drawInContext(canvas);
				}
			}
		}
	}

	/**
	 * Recomputed on each call from the visible objects. It is null when root is hidden or when no
	 * object has non-empty bounds.
	 */
	public RectF getBounds(){
		return root.bounds();
	}
	public void loadSVGFile(String fileName) {
		appendSVGFile(fileName);
	}
	/**
	 * Replaces root with a new tree for this file rather than adding to the old one. A
	 * TBXMLException is only printed.
	 */
	public void appendSVGFile(String fileName) {
		try {
			tbxml=new TBXML(FileUtils.readAssetTextFile(context, fileName));
		} catch (TBXMLException e) {
			e.printStackTrace();
		}
		root=parseSVGLayer(null, tbxml.rootXMLElement());
		tbxml=null;
	}
	
	private boolean isspace(char c){
		return (c==' ');
	}
	private boolean isdigit(char c){
		return (c>='0')&&(c<='9');
	}
	private boolean _is_separator(char c){
		// Any character up to and including space counts as a separator, as does a comma, so tabs
		// and newlines between coordinates are skipped.
		return (c<=' ')||(c==',');
	}
	private boolean _is_num(char c){
		// A digit, a leading dot or a leading minus starts a number. Exponents such as 1e5 are not
		// recognised.
		return (isdigit(c)||(c=='.')||(c=='-'));
	}
	private int _skip_spaces(String str,int i){
		for(;i<str.length()&&(str.charAt(i)==' ');i++);
		return i;
	}
	private int _skip_separators(String str,int i){
		for(;i<str.length()&&_is_separator(str.charAt(i));i++);
		return i;
	}
	private String cstr2nstring(String str){
		return str;
	}
	/**
	 * Reads one number at pos[0] after skipping separators and leaves pos[0] just past it; the
	 * one-element array lets the caller see the new position. After the first character only
	 * digits and dots are taken, so a minus ends the number: "10-5" reads 10, then -5. If the
	 * character is not numeric, it returns 0 without moving past it.
	 */
	private float nextFloatFromString(String str,int pos[]){
		String aux="";
		pos[0]=_skip_separators(str, pos[0]);
		if(_is_num(str.charAt(pos[0])))
			do{
				aux+=str.charAt(pos[0]++);
			}while(pos[0]<str.length()&&(isdigit(str.charAt(pos[0]))||(str.charAt(pos[0])=='.')));
		else
			return 0;
		return Float.parseFloat(aux);
	}

	/**
	 * Children are taken in document order, so later elements draw above earlier ones. An element
	 * with an unsupported name is skipped together with its subtree. A null layer argument starts
	 * a new unnamed layer.
	 */
	public SVGLayer parseSVGLayer(SVGLayer layer, TBXMLElement root) {
		SVGObject svgObj;
		String value;
		if(layer==null){
			layer=new SVGLayer(null);
		}
		TBXMLElement objectXMLElement=root.firstChild;
		while(objectXMLElement!=null){
			String objectName=tbxml.elementName(objectXMLElement);
			svgObj=null;
			if(tbxml.elementName(objectXMLElement).equals("g")){
				DLog("g (");
				svgObj=parseSVGLayer(null,objectXMLElement);
				DLog(")");
			}else if(objectName.equals("polygon")){
				svgObj=parsePoly(null,objectXMLElement,true);
			}else if(objectName.equals("polyline")){
				svgObj=parsePoly(null,objectXMLElement,false);
			}else if(objectName.equals("path")){
				svgObj=parsePath(null, objectXMLElement);
			}else if(objectName.equals("line")){
				svgObj=parseLine(null, objectXMLElement);
			}else if(objectName.equals("text")){
				svgObj=parseText(null, objectXMLElement);
			}else{
				DLog("SVGObject no soportado: "+objectName);
			}
			if(svgObj!=null){
				// The id becomes the object's name, which the name and path lookups in SVGLayer
				// use; it is null when absent.
				svgObj.name=tbxml.attributeValue(objectXMLElement, "id");

				DLog("id="+svgObj.name);
				value=tbxml.attributeValue(objectXMLElement, "fill");
				// Colour strings go through Color.parseColor. The value "none" leaves the default
				// of -1, which the objects treat as unset.
				if(value!=null && !value.equals("none")){
					svgObj.setFillColor(Color.parseColor(value));
				}
				value=tbxml.attributeValue(objectXMLElement, "stroke");
				// The value must be "none" or a form Color.parseColor accepts, such as #RRGGBB;
				// otherwise it throws IllegalArgumentException.
				if(value!=null && !value.equals("none")){
					svgObj.setStrokeColor(Color.parseColor(value));
				}
				value=tbxml.attributeValue(objectXMLElement, "stroke-width");
				if(value!=null){
					svgObj.setStrokeWidth(Float.parseFloat(value));
				}
				value=tbxml.attributeValue(objectXMLElement, "stroke-dasharray");
				if(value!=null){
					// Each comma-separated entry, with any '@' removed, becomes one dash interval;
					// "4,2" yields {4, 2}.
					String strArray[]=value.replace("@", "").split(",");
					float strokeDashArray[]=new float[strArray.length];
					for(int i=0;i<strArray.length;i++){
						strokeDashArray[i]=Float.parseFloat(strArray[i]);
					}
					svgObj.setStrokeDash(strokeDashArray);
				}
				// Added after styling, so addObject merges the styled object's bounds into the
				// layer's.
				layer.addObject(svgObj);
			}
			objectXMLElement=objectXMLElement.nextSibling;
		}
		return layer;
	}

	/**
	 * Reads the points as alternating x and y numbers: the first pair moves the pen and each later
	 * pair draws a line to it. With close true the last point joins the first, as for polygon, so
	 * "0,0 10,0 10,10" gives a closed triangle, or an open two-segment line otherwise.
	 */
	public SVGPath parsePoly(SVGPath path, TBXMLElement elem, boolean close) {
		boolean firstNode=true;
		if(path==null)
			path=new SVGPath();
		DLog("polygon/polyline (");
		String str=tbxml.attributeValue(elem, "points");
		int pos[]=new int[1];
		float x,y;
		pos[0]=0;
		while(pos[0]<str.length()){
			x=nextFloatFromString(str, pos);
			y=nextFloatFromString(str, pos);
			if(firstNode){
				path.CGPath.moveTo(x, y);
	           	firstNode=false;
			}else{
	            path.CGPath.lineTo(x, y);
			}
	           DLog(x+","+y);
			// Consuming trailing spaces lets the outer loop end when only spaces remain, instead
			// of reading another pair.
			while((pos[0]<str.length())&&isspace(str.charAt(pos[0])))	// Skip spaces
				pos[0]=pos[0]+1;
		}
		if(close)
			path.CGPath.close();
		DLog(")");
		return path;
	}
	/**
	 * Handles M, L, H, V and Z with their lower-case relative forms. pathX and pathY track the
	 * current point, and relative commands add to it. A number with no letter before it repeats
	 * the last command, so "M0 0 L10 0 20 5" draws two lines. Other commands, such as curves, fall
	 * to the default branch.
	 */
	public SVGPath parsePath(SVGPath path,TBXMLElement elem){
		float pathX=0,pathY=0,x,y;
		char pathCommand=0;
		int pos[]=new int[1];
		if(path==null)
			path=new SVGPath(null);
		DLog("path ()");
		String str=tbxml.attributeValue(elem, "d");
		pos[0]=0;
		while(pos[0]<str.length()){
			pos[0]=_skip_separators(str,pos[0]);
			// Trailing separators end the path data
			if(pos[0]>=str.length())
				break;
			if(!_is_num(str.charAt(pos[0]))){
				// A letter switches the command; a numeric character keeps the previous command
				// active.
				pathCommand=str.charAt(pos[0]++);
			}
			switch(pathCommand){
			case 'M':
				pathX=nextFloatFromString(str, pos);
				pathY=nextFloatFromString(str, pos);
				path.CGPath.moveTo( pathX, pathY);
				break;
			// The current point starts at 0,0, so an m at the start of the data acts like M.
			case 'm':
				pathX+=nextFloatFromString(str, pos);
				pathY+=nextFloatFromString(str, pos);
				path.CGPath.moveTo( pathX, pathY);
				break;
			case 'H':
				x=nextFloatFromString(str, pos);
				pathX=x;
				path.CGPath.lineTo( pathX, pathY);
				break;
			case 'h':
				x=nextFloatFromString(str, pos);
				pathX+=x;
				path.CGPath.lineTo( pathX, pathY);
				break;
			case 'V':
				y=nextFloatFromString(str, pos);
				pathY=y;
				path.CGPath.lineTo( pathX, pathY);
				break;
			case 'v':
				y=nextFloatFromString(str, pos);
				pathY+=y;
				path.CGPath.lineTo( pathX, pathY);
				break;
			case 'L':
				x=nextFloatFromString(str, pos);
				y=nextFloatFromString(str, pos);
				pathX=x;
				pathY=y;
				path.CGPath.lineTo( pathX, pathY);
				break;
			case 'l':
				x=nextFloatFromString(str, pos);
				y=nextFloatFromString(str, pos);
				pathX+=x;
				pathY+=y;
				path.CGPath.lineTo( pathX, pathY);
				break;
			case 'Z':
			case 'z':
				path.CGPath.close();
				break;
			default:
				DLog("Unknown path command: "+pathCommand);
				// Its numbers are skipped one per pass, so the parse moves on to the next command
				if(pos[0]<str.length() && _is_num(str.charAt(pos[0])))
					nextFloatFromString(str, pos);
				break;
			}
		}
		return path;
	}
	/**
	 * All four coordinates must be present and numeric. The line becomes a two-point path.
	 */
	public SVGPath parseLine(SVGPath path,TBXMLElement elem){
		if(path==null)
			path=new SVGPath(null);
		float x1,y1,x2,y2;
		x1=Float.parseFloat(tbxml.attributeValue(elem, "x1"));
		y1=Float.parseFloat(tbxml.attributeValue(elem, "y1"));
		x2=Float.parseFloat(tbxml.attributeValue(elem, "x2"));
		y2=Float.parseFloat(tbxml.attributeValue(elem, "y2"));
	   path.CGPath.moveTo(x1,y1);
	   path.CGPath.lineTo(x2,y2);
	   DLog("line ("+x1+","+y1+","+x2+","+y2+")");
		return path;
	}
	/**
	 * Builds a span from one tspan or text element; a missing x or y stays 0. The span belongs to
	 * a new, separate SVGText, because the inner class needs an enclosing instance. font-family
	 * names an asset font at fonts/<name>.otf after single quotes are removed, so 'Serif' loads
	 * fonts/Serif.otf.
	 */
	public SVGTextSpan textSpanFromTBXMLElement(TBXMLElement elem){
		SVGTextSpan tspan=(new SVGText()).new SVGTextSpan();
		String ret;

		DLog("  textSpan(");
		ret=tbxml.attributeValue(elem, "x");
		if(ret!=null)
			tspan.x=Float.parseFloat(ret);
		ret=tbxml.attributeValue(elem, "y");
		if(ret!=null)
			tspan.y=Float.parseFloat(ret);
		ret=tbxml.attributeValue(elem, "fill");
		if(ret!=null){
			tspan.setFillColor(Color.parseColor(ret));
		}
		ret=tbxml.attributeValue(elem, "font-family");
		if(ret!=null)
			tspan.font.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/"+ret.replace("'", "")+".otf"));
		ret=tbxml.attributeValue(elem, "font-size");
		if(ret!=null)
			tspan.font.setTextSize(Float.parseFloat(ret));
		tspan.text=tbxml.textForElement(elem);
		DLog("  )");

		return tspan;
	}
	/**
	 * Reads the transform, then adds one span for the first tspan child and one for each element
	 * after it; if there is no tspan, one span comes from the text element itself.
	 */
	public SVGText parseText(SVGText snode,TBXMLElement elem){
		float a,b,c,d,tx,ty;
		TBXMLElement tspanElem;
		if(snode==null)
			snode=new SVGText(null);
		DLog("text(");

		String value=tbxml.attributeValue(elem, "transform");
		// Without a transform the text stays where its spans put it
		if(value==null)
			value="matrix(1 0 0 1 0 0)";
		int idx1,idx2;
		idx1=value.indexOf("(");
		idx2=value.indexOf(")");
		// Expects six numbers separated by single spaces between the parentheses; "matrix(1 0 0 1
		// 12 30)" moves the text 12 right and 30 down.
		String st[]=value.substring(idx1+1,idx2).split(" ");
		a=Float.parseFloat(st[0]);
		b=Float.parseFloat(st[1]);
		c=Float.parseFloat(st[2]);
		d=Float.parseFloat(st[3]);
		tx=Float.parseFloat(st[4]);
		ty=Float.parseFloat(st[5]);

		// The SVG values a b c d e f map to Android's row-major 3x3 as [a c e; b d f; 0 0 1].
		snode.transform.setValues(new float[]{ a, c, tx,b, d, ty,0,0,1 });
		tspanElem=tbxml.childElement("tspan", elem);
		if(tspanElem!=null){
			while(tspanElem!=null){
				snode.tspanList.add(textSpanFromTBXMLElement(tspanElem));
				tspanElem=tspanElem.nextSibling;
			}
		}else
			snode.tspanList.add(textSpanFromTBXMLElement(elem));
		DLog(")");
		return snode;
	}

}
