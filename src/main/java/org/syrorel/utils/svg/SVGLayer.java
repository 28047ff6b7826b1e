/*
 * A group node that holds child objects in draw order, draws them in turn, and answers hit tests,
 * name lookups and bounds over its subtree. addObject makes this layer the child's parent and
 * widens the layer's cached bounds; bounds() later rebuilds that cache from scratch. A hidden
 * layer draws nothing, contains no point and reports null bounds.
 */
package org.syrorel.utils.svg;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.Vector;

public class SVGLayer extends SVGObject {
	/**
	 * Children in insertion order; index 0 draws first and so lies underneath.
	 */
	Vector<SVGObject> objectList;

	public SVGLayer(String name) {
		super(name);
		objectList=new Vector<SVGObject>(0, 1);
	}
	public void drawInContext(Canvas canvas) {
		if(!hidden){
			for(SVGObject obj:objectList){
				obj.drawInContext(canvas);
			}
		}
	}
	public boolean containsPoint(Point point){
		return containsPoint(point.x, point.y);
	}
	/**
	 * True as soon as any child reports the point, using that child's own test.
	 */
	public boolean containsPoint(float x,float y){
		boolean flag=false;
		if(!hidden){
			for(SVGObject obj:objectList){
				if(obj.containsPoint(x, y)){
					flag=true;
					break;
				}
			}
		}
		return flag;
	}
	/**
	 * Merges the child's bounds into the layer's cached bounds. After the first child, null or
	 * empty child bounds are skipped.
	 */
	public void addObject(SVGObject obj){
		RectF b=obj.bounds();
		if(bounds==null)
			bounds=b;
		else if(!(b==null || b.isEmpty()))
			bounds.union(b);
		objectList.add(obj);
		obj.parent=this;
	}
	/**
	 * Leaves the cached bounds and the children's parent links as they were.
	 */
	public void removeAllObjects(){
		objectList.removeAllElements();
	}
	/**
	 * Checks direct children only and returns the first one whose name equals name.
	 */
	public SVGObject objectByName(String name){
		SVGObject object=null;
		for(SVGObject tmpObj:objectList){
			if(tmpObj.name!=null && tmpObj.name.equals(name)){
				object=tmpObj;
				break;
			}
		}
		return object;
	}
	/**
	 * Depth-first: a child layer whose own name does not match is searched before the siblings
	 * that follow it.
	 */
	public SVGObject findObjectByName(String name){
		SVGObject object=null;
		for(SVGObject tmpObj:objectList){
			if(tmpObj.name!=null && tmpObj.name.equals(name)){
				object=tmpObj;
				break;
			}else if(tmpObj instanceof SVGLayer){
				object=((SVGLayer)tmpObj).findObjectByName(name);
				if(object!=null)
					break;
			}
		}
		return object;
	}
	/**
	 * Collects substring matches; a matching layer is added itself, and its children are not
	 * searched.
	 */
	public Vector<SVGObject> findAllObjectsContainingName(String name){
		Vector<SVGObject> arr=new Vector<SVGObject>(0, 1);
		for(SVGObject tmpObj:objectList){
			if(tmpObj.name!=null && tmpObj.name.contains(name))
				arr.add(tmpObj);
			else if(tmpObj instanceof SVGLayer){
				arr.addAll(((SVGLayer)tmpObj).findAllObjectsContainingName(name));
			}
		}
		return arr;
	}
	/**
	 * Follows dot-separated names through nested layers. For example, "floor1.roomA" finds the
	 * child layer floor1, then roomA inside it. Any step that is missing, or is not a layer, gives
	 * null.
	 */
	public SVGObject objectByPath(String path){
		SVGLayer layer=this;
		SVGObject object=null;
		String arr[]=path.split("\\.");
		for(int i=0;i<arr.length-1 && layer!=null;i++){
			object=layer.objectByName(arr[i]);
			if(object instanceof SVGLayer)
				layer=(SVGLayer)object;
			else
				layer=null;
		}
		object=layer==null?null:layer.objectByName(arr[arr.length-1]);
		return object;
	}
	public SVGObject objectAtPoint(Point point){
		return objectAtPoint(point.x, point.y);
	}
	/**
	 * Searches from the topmost object down. Only named non-layer objects can match; a layer's own
	 * bounds are not checked. A hidden layer holds no match.
	 */
	public SVGObject objectAtPoint(float x,float y){
		SVGObject object=null;
		for(int i=objectList.size()-1;i>=0 && object==null && !hidden; i--){
			SVGObject tmpObj=objectList.get(i);
				if(tmpObj instanceof SVGLayer)
					object=((SVGLayer)tmpObj).objectAtPoint(x, y);
				else{
					if(tmpObj.name!=null){
						if(tmpObj.containsPoint(x, y))
							object=tmpObj;
					}
				}
			}
		return object;
	}

	/**
	 * Rebuilt on every call from the visible children, discarding the cache that addObject built.
	 */
	public RectF bounds(){
		bounds=null;
		if(!hidden && objectList.size()>0){
			for(SVGObject obj:objectList){
				RectF b=obj.bounds();
				if(!(b==null || b.isEmpty())){
					if(bounds==null)
						bounds=obj.bounds();
					else
						bounds.union(obj.bounds());
				}
			}
		}
		return bounds;
	}

	/**
	 * Unhides this object and every descendant, clears their cached bounds and restores the
	 * colours each object was first given.
	 */
	public void reset(){
		super.reset();
		for(SVGObject obj:objectList){
			obj.reset();
		}
	}
}
