package org.syrorel.utils;

import android.content.Context;

public class mySVG {
	public static final String ID_PLANTA1="id-planta1";
	public static final String ID_PLANTA2="id-planta2";
	public static final String ID_PLANTA3="id-planta3";

	public static final String ID_ICONOS="id-iconos";
	public static final String ID_LINEAS="lineas";
	public static final String ID_ASCENSORES="ascensores";
	public static final String ID_ASCEN1="ascen1";
	public static final String ID_ASCEN2="ascen2";
	public static final String ID_ASCEN3="ascen3";

	public String svg;
	Context context;
	
	public mySVG(Context c) {
		context = c;
		svg = FileUtils.readAssetTextFile(c, "svg/map.svg");
	}

	public void removeGroup(String id) {
		// Removes the begin marker and the group body but keeps the end marker, which must come
		// after the begin marker: "A<!-- begin x -->B<!-- end x -->C" becomes "A<!-- end x -->C".
		int begin = svg.indexOf("<!-- begin " + id + " -->");
		if (begin != -1) {
			int end = svg.indexOf("<!-- end " + id + " -->", begin);
			svg = svg.substring(0, begin) + svg.substring(end, svg.length());
		}
	}
	
	public void changeColor(String id, int newColor) {
		String s = id.trim();
		// Only fills written exactly as #3E484F or #939598 on element "id-"+id are replaced. The
		// colour is written as six hex digits without alpha: 0xFF0000FF is written as "0000ff".
		String hex = String.format("%06x", newColor & 0xFFFFFF);
		svg = svg.replace(" id=\"id-" + s + "\" fill=\"#3E484F\"", " id=\"id-" + s + "\" fill=\"#" + hex + "\"");
		svg = svg.replace(" id=\"id-" + s + "\" fill=\"#939598\"", " id=\"id-" + s + "\" fill=\"#" + hex + "\"");
	}
	 
	
}
