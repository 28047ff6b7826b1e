/*
 * Shows the museum map in two tabs that share a single ImageView and an info panel (recuadro). Tab
 * 1 renders an SVG floor plan at escala. Tab 2 draws the exterior photo with work icons at the
 * fixed positions in exter. One touch listener treats a press and release that moves less than
 * 20*scale as a tap. On tab 1 a tap hit-tests the SVG, highlights the room and fills the panel
 * with its events and works. On tab 2 it hit-tests the icon rectangles and shows one work. The tab
 * state, tap origin, last highlighted name and icon size are shared between the tab setup and the
 * touch handler.
 */
package com.aldemex.ng.mgb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bellevan.mgb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.TwoDScrollView;
import org.syrorel.utils.svg.SVGLayer;
import org.syrorel.utils.svg.SVGObject;
import org.syrorel.utils.svg.SVGPath;
import org.syrorel.utils.svg.SVGView;

/**
 * Clase que muestra el plano del museo + información de exterior
 * 
 * */
public class MuseoPlano extends CustomActivity {

	ImageView imagen;
    TwoDScrollView scroll2d;
    /**
     * One factor is used both to render the SVG and to hit-test it, so touch points line up with
     * the bitmap; with scale 2 it is 2.5.
     */
    float escala = scale * 1.25f;
    LinearLayout recuadro;
    LinearLayout contenedor;
    /**
     * -1 means no tap in progress. A press sets both values, and a release or a large move resets
     * them.
     */
    float pX=-1, pY=-1;
    /**
     * Hash code of the last highlighted object's name, -1 before any highlight. Used to skip
     * re-rendering when the same room is tapped again.
     */
    int lastName = -1;
    /**
     * 1 is the floor plan and 2 is the exterior photo. It is read by inicializaTabs and by the
     * touch handler.
     */
    private int tab=1;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    currentLayout = R.layout.museo_plano;
	    thisActivityName = R.string.MUSEUM_MAP_SCREEN_TITLE;
	    super.onCreate(savedInstanceState);
	    
	    imagen = (ImageView) findViewById(R.id.imagen);
	    scroll2d = (TwoDScrollView) findViewById(R.id.scroll2d);
	    recuadro = (LinearLayout) findViewById(R.id.recuadro);
	    contenedor = (LinearLayout) findViewById(R.id.contenedor);
	    recuadro.setVisibility(View.GONE);
	    
	    for(int i=0; i<exter.length; ++i)
	    {
	    	JSONObject obra=DBAdapter.me.getRowByID("obras", exter[i][2]);
	    	// Marks exterior entries whose work is not found as -1, so they are neither drawn nor
	    	// hit-tested. exter is static, so this marking lasts for later instances in the same
	    	// process.
	    	if(obra==null || obra.length()==0) exter[i][2]=-1;
	    }
	    
	    // Carga de strings
	     
	    findTextViewById(R.id.txt_back);
	     	    
	    setTextViewFont(findViewById(R.id.servicios_bot));
	    
	    setTextViewFont(findViewById(R.id.servicios));
	    
	    // Fin carga strings
	    
		findViewById(R.id.bot_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { myFinish(true); }});

		findViewById(R.id.titulo_bot).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
		        Animation animation;
		        animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);
		    	animation.setAnimationListener(new Animation.AnimationListener() { public void onAnimationStart(Animation animation) {}
		        public void onAnimationRepeat(Animation animation) {} 
		        // The panel is hidden only when the slide-out ends, so it stays on screen while it
		        // animates.
		        public void onAnimationEnd(Animation animation) { recuadro.setVisibility(View.GONE);} });
		        recuadro.startAnimation(animation);
			} });
		
		findViewById(R.id.imagen).setOnTouchListener(otl_objetoTab);

		findViewById(R.id.servicios_bot).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				View vv = findViewById(R.id.servicios); 
				// Toggles the services list and swaps the arrow to match its state.
				if(vv.getVisibility()==View.GONE)
				{
					vv.setVisibility(View.VISIBLE);
					((ImageView)findViewById(R.id.img_expand)).setImageResource(R.drawable.flechalista_open);
				}
				else
				{
					vv.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.img_expand)).setImageResource(R.drawable.flechalista_closed);					
				}
			} });
		
		int i;
		// The tag is an index shared by serv, srvImg and srvIds, which ocl_serv relies on.
		for(i=0; i<serv.length; ++i)
		{
			View v = findViewById(serv[i]);
			v.setTag(i);
			v.setOnClickListener(ocl_serv);
		}

		findViewById(R.id.bot_tab1).setOnClickListener(new View.OnClickListener() {
			// The tab is rebuilt only when it actually changes, so tapping the active tab does
			// nothing.
			public void onClick(View v) { if(tab!=1) { tab=1; inicializaTabs(); } } });
		
		findViewById(R.id.bot_tab2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {  if(tab!=2) { tab=2; inicializaTabs(); } } });

	    inicializaTabs();
	}

	@Override
	protected void onRestart()
	{
		SVGView.reset();
		super.onRestart();
	}

	/**
	 * Cuando presionas el botón atrás.
	 */
	  public boolean onKeyDown(int keyCode, KeyEvent event)
	  {
	    boolean handled = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	myFinish(true);
	    	handled = true;
	    }
	    else
	      handled = super.onKeyDown(keyCode, event);
	    
	    return handled;
	  }	
	  
	  private void inicializaTabs()
	  {
		  if(tab==1)
		  {
			  // Tab 1 shows the plan bitmap, shows the services button, marks its own tab with the
			  // glow background and hides the panel left over from the other tab.
			  imagen.setImageBitmap(SVGView.getSVGBitmap(escala, true));	//ojo con el recycle!
			  findViewById(R.id.servicios_bot).setVisibility(View.VISIBLE);				
			  ((ImageView)findViewById(R.id.img_expand)).setImageResource(R.drawable.flechalista_closed);				
			  findViewById(R.id.bot_tab1).setBackgroundResource(R.drawable.glow);
			  findViewById(R.id.bot_tab2).setBackgroundDrawable(null);
			  findViewById(R.id.imagen).setOnTouchListener(otl_objetoTab);	  
			  recuadro.setVisibility(View.GONE);
			  
		  }
		  else if(tab==2)
		  {
			  Bitmap bmp = BitmapFactory.decodeFile(assetPathStatic+"/images/"+"exterior/exterior.jpg");
			  // BitmapFactory returns an immutable bitmap, so the photo is copied into a new
			  // RGB_565 bitmap that a Canvas can draw icons onto. The decoded original is then
			  // recycled.
			  Bitmap bmpOut = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);
			  Canvas canvas = new Canvas(bmpOut);
			  canvas.drawBitmap(bmp, 0, 0, null);
			  bmp.recycle();
	
			  Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.but_icono_infografia);
			  // The icon size is kept for the tab 2 hit test. Until this tab has been drawn, iconW
			  // and iconH stay 0.
			  iconW = icon.getWidth();
			  iconH = icon.getHeight();
			  
			  for(int i=0; i<exter.length; ++i)
			  {
				  // Each icon's top-left corner is placed at the entry's x, y in photo pixels.
				  if(exter[i][2]!=-1) canvas.drawBitmap(icon, exter[i][0], exter[i][1], null);
	     	    }
			  
			  imagen.setImageBitmap(bmpOut);				
			  findViewById(R.id.servicios_bot).setVisibility(View.GONE);				
			  findViewById(R.id.servicios).setVisibility(View.GONE);
			  findViewById(R.id.bot_tab1).setBackgroundDrawable(null);
			  findViewById(R.id.bot_tab2).setBackgroundResource(R.drawable.glow);
			  findViewById(R.id.imagen).setOnTouchListener(otl_objetoTab);
			  recuadro.setVisibility(View.GONE);

		  }
	  }
	  
    /**
     * Clears the SVG state, fills the touched object with a fixed colour and re-renders the plan
     * so that the highlight shows.
     */
    private void setObjectEnabled(SVGObject obj)
	{
	    myLog("Touched: "+obj.getName());
	    SVGView.reset();				
	    obj.setFillColor( 0xffde7703 );
	    imagen.setImageBitmap(SVGView.getSVGBitmap(escala,false));					
	}	  
	  
	/**
	 * Gestiona los toques sobre el plano o sobre la imagen exterior
	 */
    View.OnTouchListener otl_objetoTab =  new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e)
		{
	    	int myAction =  e.getAction();
	    	boolean consumed = false;
	    	if(myAction == MotionEvent.ACTION_DOWN) 
	    	{
	    		pX = e.getX(); pY = e.getY();
	    		consumed = true;
	    	}
	    	else if( myAction == MotionEvent.ACTION_MOVE )
	    	{
	    		// A move with no recorded press is not consumed.
	    		if(pX==-1 || pY==-1) return false;
	    		// A drift of more than 20*scale on either axis cancels the tap. With scale 1.5, a
	    		// 31-pixel move cancels it, and the later release is then ignored. Moves within
	    		// the limit also return false.
	    		if(Math.abs(pX-e.getX())>20*scale || Math.abs(pY-e.getY())>20*scale) { pX=pY=-1; return false; }
	    	}
	    	else if(myAction == MotionEvent.ACTION_UP)
	    	{
	    		if(pX==-1 || pY==-1) return false;
	    		pX=pY=-1;
				
				if(tab==1)
				{
			        SVGObject obj = SVGView.getSVGObjectTouched(escala,e.getX(),e.getY());
			        if(obj!=null)
			        {
								        
				        // substring(3) drops the first three characters of the object name, so an
				        // object named id-104 gives 104. The same key is used for the title and
				        // for the lugares lookup.
				        findTextViewById(recuadro, R.id.titulo).setText(getString(R.string.MAP_ROOM_TEXT_FMT, obj.getName().substring(3)));
				        rellenaRecuadro(obj.getName().substring(3));
				        
				        if(lastName!=obj.getName().hashCode())
				        {
				        	lastName = obj.getName().hashCode();
					        setObjectEnabled(obj);
				        }

				        // The object's centre is taken relative to the SVG root's top-left corner,
				        // scaled to bitmap pixels, then shifted by half the viewport to centre it.
				        // For example, centre 300, root left 100, escala 2.5 and width 720 give
				        // 500 − 360 = 140. Negative results are clamped to 0 when scrolling.
				        RectF broot = SVGView.svg.root.bounds();
				        RectF bobj = obj.bounds();

				        final int x = (int) ((bobj.centerX()-broot.left) * escala) - scroll2d.getWidth()/2;	//en pixeles!!
				        final int y = (int) ((bobj.centerY()-broot.top) * escala) - scroll2d.getHeight()/2;
	
				        // If the panel is hidden, it is shown as the slide-in starts and the
				        // scroll waits until the slide-in ends. If the panel is already open, the
				        // view scrolls at once.
				        if(recuadro.getVisibility()==View.GONE)
				        {
				        	Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
							animation.setAnimationListener(new Animation.AnimationListener() { 
								
						            public void onAnimationStart(Animation animation) { recuadro.setVisibility(View.VISIBLE); }
						            public void onAnimationRepeat(Animation animation) {} 
						            public void onAnimationEnd(Animation animation)
						            { scroll2d.smoothScrollTo(x<0 ? 0 : x, y<0 ? 0 : y); } });
							
							recuadro.startAnimation(animation); //no hay que poner visible
				        }
				       	else scroll2d.smoothScrollTo(x<0 ? 0 : x, y<0 ? 0 : y);
				        
				        consumed = true;
			        }
				}
				
				if(tab==2)
    			{
    				int px=(int) e.getX();
    				int py=(int) e.getY();
    				// Starting i at exter.length marks "no icon hit"; only a match in the loop
    				// brings it below that value.
    				int i=exter.length;
    				int j;
    				for(j=0; j<exter.length; ++j)
    				{
    					// Inclusive rectangle test in unscaled photo pixels against each icon's
    					// box, skipping entries marked -1.
    					if(exter[j][2]!=-1 && px>=exter[j][0] && py>=exter[j][1] && px<=exter[j][0]+iconW && py<=exter[j][1]+iconH)
    					{
    						i=j;	// pues no hay solapamiento
    						break;
    					}
    				}

    				if(i<exter.length)
    				{
    			        findTextViewById(recuadro, R.id.titulo).setText("");
    			        rellenaRecuadro2(exter[i][2]);

    			        // Centres the icon in the viewport. For an icon at x 1111 with width 60
    			        // and a viewport 720 wide, x = 1111 − 330 = 781.
    			        final int x = exter[i][0]-(scroll2d.getWidth()-iconW)/2;
    			        final int y = exter[i][1]-(scroll2d.getHeight()-iconH)/2;
    			        
				        if(recuadro.getVisibility()==View.GONE)
				        {
				        	Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
							animation.setAnimationListener(new Animation.AnimationListener() { 
						            public void onAnimationStart(Animation animation) { }
						            public void onAnimationRepeat(Animation animation) {} 
						            public void onAnimationEnd(Animation animation)
						            { scroll2d.smoothScrollTo(x<0 ? 0 : x, y<0 ? 0 : y); } });
							
							recuadro.startAnimation(animation);
							// Here visibility is set right after the animation starts, whereas tab
							// 1 sets it inside onAnimationStart.
							recuadro.setVisibility(View.VISIBLE);
				        }
				       	else scroll2d.smoothScrollTo(x<0 ? 0 : x, y<0 ? 0 : y);
    				}
    			}
	    	}
	        // Only a press and a tab 1 tap that hits an object return true. A tab 2 tap returns
	        // false even when it opens the panel.
	        return consumed;
		}
    };

    /**
     * serv, srvImg and srvIds are parallel arrays of 12 entries each and are indexed by the same
     * tag. srvIds lists the SVG object names where each service icon is drawn.
     */
    static final int[] serv = { R.id.srv1, R.id.srv2, R.id.srv3, R.id.srv4, R.id.srv5, R.id.srv6, R.id.srv7, R.id.srv8, R.id.srv9, R.id.srv10, R.id.srv11, R.id.srv12 };
    static final int[] srvImg = { R.drawable.ico_acceso, R.drawable.ico_info, R.drawable.ico_taquillas, R.drawable.ico_guardaropa,
    	R.drawable.ico_aseos, R.drawable.ico_ascensor, R.drawable.ico_cafeteria, R.drawable.ico_tienda, R.drawable.ico_botiquin,
    	R.drawable.ico_auditorio, R.drawable.ico_infomulti, R.drawable.ico_minus  };
    
    static final String[][] srvIds =
    {
    	{ "id-entrada", "id-entrada_1_", "id-entrada_2_" },
    	{ "id-otro-mostrador-informacion" },
    	{ "id-otro-taquillas", "id-otro-taquillas_1_" },
    	{ "id-otro-guardarropa" },
    	{ "id-otro-aseos", "id-otro-aseos_1_", "id-otro-aseos_2_", "id-otro-aseos_3_" },
    	{ "id-ascensor", "id-ascensor_1_", "id-ascensor_2_", "id-ascensor_3_" },
    	{ "id-otro-sala-104-cafeteria", "id-otro-cafeteria-2" },
    	{ "id-otro-tienda", "id-otro-tienda_1_", "id-otro-tienda_2_" },
    	{ "id-otro-botiquin" },
    	{ "id-otro-auditorio" },
    	{ "id-otro-informacion-multimedia", "id-otro-informacion-multimedia_1_", "id-otro-informacion-multimedia_2_", "id-otro-informacion-multimedia_3_" },
    	{ "id-accesible", "id-accesible_1_" },
    };
    
    /* exterior: x, y, id de obra */
    static final int[][] exter = {
    	{160, 360, 834 },
    	{280, 480, 772 },
    	{420, 540, 891 },
    	{565, 395, 829 },
    	{540, 570, 803 },
    	{553, 675, 821 },
    	{1111, 325, 802 },
   	};
    
    /**
     * Width and height of the infographic icon, set when tab 2 is drawn.
     */
    int iconW, iconH;
    
    View.OnClickListener ocl_serv = new View.OnClickListener() {
		public void onClick(View v)
		{
			// Renders a fresh plan bitmap and draws the chosen service's icon at the start point
			// of each named path in the id-iconos layer. Positions are mapped with (point − SVG
			// bounds) × escala, and names not found in the layer are skipped. The drawn bitmap
			// replaces the current image, and the services list is then collapsed.
			SVGLayer iconos = (SVGLayer) SVGView.svg.root.objectByName("id-iconos");

			Bitmap bmp = SVGView.getSVGBitmap(escala,false);
		    Canvas canvas = new Canvas(bmp);
		    RectF bounds = SVGView.svg.getBounds();

			int id = (Integer) v.getTag();
			Bitmap icon = BitmapFactory.decodeResource(getResources(), srvImg[id]);
			
	        for(int i=0; i<srvIds[id].length; ++i)
	        {
	            SVGPath obj = (SVGPath) iconos.objectByName(srvIds[id][i]);
	            if(obj!=null)
	            {
		            PointF p = obj.getIniPoint();
		            canvas.drawBitmap(icon, (p.x-bounds.left)*escala, (p.y-bounds.top)*escala, null);
	            }
	        }
	        imagen.setImageBitmap(bmp);
	        findViewById(R.id.servicios).setVisibility(View.GONE);
	        ((ImageView)findViewById(R.id.img_expand)).setImageResource(R.drawable.flechalista_closed);
		}
	};

    View.OnClickListener ocl_event = new View.OnClickListener() {
		public void onClick(View v)
		{
			// Opens the event detail with the event id from the view tag and this screen's title
			// as fromAct.
			Intent i = new Intent(context, FichaEvento.class); 
			i.putExtra("id", (Integer) v.getTag());
			i.putExtra("fromAct", getString(thisActivityName));
			startActivity(i);
		}
	};
    
    View.OnClickListener ocl_obra = new View.OnClickListener() {
		public void onClick(View v)
		{
			// Opens the work detail in the same way, with the work id taken from the tag.
			Intent i = new Intent(context, FichaObra.class); 
			i.putExtra("id", (Integer) v.getTag());
			i.putExtra("fromAct", getString(thisActivityName));
			startActivity(i);
		}
	};

    /**
     * Rebuilds the panel list for one room key. It first finds the lugares rows whose trimmed
     * descripcion equals the key or contains it as an item in a comma list; the four patterns
     * cover exact, middle, end and start. For example, 101,104,105 matches 104 through %,104,%.
     * For each place it then adds events of type 1 and then works whose place column lists that
     * place id by the same four patterns. Rows with infografia=1 are left out.
     */
    private void rellenaRecuadro(String name)
    {
    	LayoutInflater inflate = LayoutInflater.from(context);
    	contenedor.removeAllViews();
    	
    	JSONArray lugares = DBAdapter.me.getRowsByWhere("lugares","trim(descripcion,X'090d0a20')='"+name+"' OR trim(descripcion,X'090d0a20') LIKE '%,"+name+",%' OR trim(descripcion,X'090d0a20') LIKE '%,"+name+"' OR trim(descripcion,X'090d0a20') LIKE '"+name+",%'",null);
		for(int i=0; i<lugares.length(); ++i)
		{
			// The place's _id is matched inside the comma-separated lugares column of eventos and
			// the id_lugar column of obras.
			int idLugar = lugares.optJSONObject(i).optInt("_id"); 
			//eventos
			
			String cond="id_tipo_evento=1 AND (case when infografia=1 then 1 else 0 end)=0 AND (trim(lugares,X'090d0a20')='"+idLugar+"' OR trim(lugares,X'090d0a20') LIKE '%,"+idLugar+",%' OR trim(lugares,X'090d0a20') LIKE '%,"+idLugar+"' OR trim(lugares,X'090d0a20') LIKE '"+idLugar+",%')";
			JSONArray eventos = DBAdapter.me.getRowsByWhere("eventos",cond,null);
			if(eventos!=null && eventos.length()>0)
				for(int j=0; j<eventos.length(); ++j)
				{
					JSONObject evento = eventos.optJSONObject(j);

			    	View itemLista = inflate.inflate(R.layout.item_museo_plano,null, false);
			    	// The row's _id is stored in the tag, where ocl_event and ocl_obra read it
			    	// back.
			    	itemLista.setTag(evento.optInt("_id"));
			    	itemLista.setOnClickListener(ocl_event);
					
					findTextViewById(itemLista, R.id.titulo).setText(stripHtml(evento.optString("titulo")));
										
					// Only the first id of the comma-separated imagenes field is used; an event
					// without images shows none.
					int id_img = firstId(evento.optString("imagenes"));
					JSONObject imagen = DBAdapter.me.getRowByID("imagenes", id_img);

					// Spaces in the source are escaped as %20. The last argument is j+1 for
					// events, j+10001 for works and id+20000 in rellenaRecuadro2, so the three
					// cases use separate number ranges.
					downloadImageCache(imagen.optString("src_grande").replace(" ", "%20"),(ImageView)itemLista.findViewById(R.id.imagen),j+1);

					contenedor.addView(itemLista);
				}			

			//obras
			
			cond="(case when infografia=1 then 1 else 0 end)=0 AND (trim(id_lugar,X'090d0a20')='"+idLugar+"' OR trim(id_lugar,X'090d0a20') LIKE '%,"+idLugar+",%' OR trim(id_lugar,X'090d0a20') LIKE '%,"+idLugar+"' OR trim(id_lugar,X'090d0a20') LIKE '"+idLugar+",%')";
			// Works are added after all events of the same place, so each place's events come
			// first in the panel.
			JSONArray obras = DBAdapter.me.getRowsByWhere("obras",cond,null);
			if(obras!=null && obras.length()>0)
				for(int j=0; j<obras.length(); ++j)
				{
					JSONObject obra = obras.optJSONObject(j);
					
			    	View itemLista = inflate.inflate(R.layout.item_museo_plano,null, false);
			    	itemLista.setTag(obra.optInt("_id"));
			    	itemLista.setOnClickListener(ocl_obra);
					
					findTextViewById(itemLista, R.id.titulo).setText(stripHtml(obra.optString("titulo")));

		    		downloadImageCache(""+obra.optString("imagen").replace(" ", "%20"),(ImageView)itemLista.findViewById(R.id.imagen), j+10001);
	     	    
		    		contenedor.addView(itemLista);
				}			
		}
    }
    
    /**
     * Shows the single work with this id, as used by exterior icons. If the work is not found or
     * its row is empty, the panel is left empty after the clear.
     */
    private void rellenaRecuadro2(int id)
    {
    	LayoutInflater inflate = LayoutInflater.from(context);
    	contenedor.removeAllViews();
    	
		//obras
		JSONObject obra = DBAdapter.me.getRowByID("obras", id);
		if(obra!=null && obra.length()>0)
		{
	    	View itemLista = inflate.inflate(R.layout.item_museo_plano,null, false);
	    	itemLista.setTag(id);
	    	itemLista.setOnClickListener(ocl_obra);
			
			findTextViewById(itemLista, R.id.titulo).setText(stripHtml(obra.optString("titulo")));

    		downloadImageCache(""+obra.optString("imagen").replace(" ", "%20"),(ImageView)itemLista.findViewById(R.id.imagen), id+20000);
     	    
    		contenedor.addView(itemLista);
		}			
    	
    }
	
}
