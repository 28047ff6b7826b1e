/*
 * Shows one route, with a title, duration and large image taken from intent extras or saved state,
 * and lists its visible stages from "etapas" in order. A like button asks for confirmation, sends
 * the rating and stores a per-route flag "mgr"+param_id; when the flag is already set, the button
 * starts disabled. populateList records each stage's _id in listIds so that ocl_item can pass both
 * the stage id and its position to FichaRuta. onSaveInstanceState stores the three display values
 * so they survive recreation.
 */
package com.aldemex.ng.mgb;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevan.mgb.R;
import com.aldemex.communications.apps.MGB.MGBConnectivityFacade;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.iPhoneDialog;

public class VisitaRuta extends CustomActivity
{
	LinearLayout 		lista			= null;
	
	int					imageBig;
	int					rutaName;
	String				duration;
	
	/**
	 * Filled by populateList with the stage _id strings in on-screen order and searched by
	 * ocl_item to find a stage's position.
	 */
	private static String[] listIds;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		this.currentLayout = R.layout.visita_ruta;
        super.onCreate(savedInstanceState);
 
        if (savedInstanceState == null)
        {
        	// On the first launch the values come from the intent extras, read with the same keys
        	// that onSaveInstanceState writes.
        	savedInstanceState = getIntent().getExtras();
        }
        if (savedInstanceState != null)
        {
        	imageBig	= savedInstanceState.getInt(PARAM_IMAGE_BIG);
        	rutaName	= savedInstanceState.getInt(PARAM_RUTA_NAME);
        	duration	= savedInstanceState.getString(PARAM_DURACION);
        		
        	// Duration is split at its first dot; for example, "2 h.Recorrido" becomes "2
        	// h<br>Recorrido", and a dot at position 0 or no dot leaves it unchanged.
        	int myPoint = duration.indexOf(".");
	        if(myPoint > 0)
	        	duration = duration.substring(0, myPoint) + "<br>" + duration.substring(myPoint+1);
        }
        
        opts = new BitmapFactory.Options();
        opts.inSampleSize = 3;
        
 
 		findTextViewById(R.id.txt_back);
 		
 		setTextViewHTML(findTextViewById(R.id.txt_titulo), getString(rutaName));
 		setTextViewHTML(findTextViewById(R.id.txt_duracion), duration);
 		((ImageView)findViewById(R.id.imagen)).setImageResource(imageBig);

 		lista = (LinearLayout)findViewById(R.id.lista);
        
		findViewById(R.id.bot_back).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				myFinish(true);
			}
		});
		
		View v = findViewById(R.id.bot_megusta);
		setTextViewFont( v );

		// The vote flag is stored per route and defaults to false when it is absent.
		Boolean hasVoted = (Boolean)DBAdapter.me.getVariable("mgr" + param_id, false);
		if(hasVoted)
		{
			((ImageView)findViewById(R.id.bot_megusta_img)).setImageResource(R.drawable.but_facebooklike_on);
			findViewById(R.id.bot_megusta).setOnClickListener(null);
		}
		else
		{
			v.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					iPhoneDialog dlg = new iPhoneDialog(VisitaRuta.this);
					dlg.setTitle("");
					dlg.setMessage(R.string.VOTE_Q);
					dlg.setCancelable(true);
					// The positive button is labelled "no" and has no listener; the negative
					// button, labelled "yes", records the vote.
					dlg.setButton(Dialog.BUTTON_POSITIVE, R.string.ALERT_NO, null);
					dlg.setButton(Dialog.BUTTON_NEGATIVE, R.string.ALERT_YES, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The flag stored by sendRatingItem disables the button on later
							// visits, and removing the listener here blocks a second vote in this
							// session.
							sendRatingItem();
							VisitaRuta.this.showDialog(VisitaRuta.this.getString(R.string.VOTE_OK));
							((ImageView)findViewById(R.id.bot_megusta_img)).setImageResource(R.drawable.but_facebooklike_on);
							VisitaRuta.this.findViewById(R.id.bot_megusta).setOnClickListener(null);
						}
					});
					

					dlg.show();
				}
			});
		}

    	populateList();
    }

		
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(PARAM_IMAGE_BIG, imageBig);
		outState.putInt(PARAM_RUTA_NAME, rutaName);
		outState.putString(PARAM_DURACION, duration);
		super.onSaveInstanceState(outState);
	}
	
	View.OnClickListener ocl_item 	= new View.OnClickListener() {
	    public void onClick(View v) {
	        // The tag is the stage's Integer _id set in populateList.
	        final int id = (Integer)v.getTag();

             Intent i = new Intent(context, FichaRuta.class);
            i.putExtra("id", id);
            int j=0;
            // j ends at the matching stage's position, or at listIds.length when none matches; for
            // example, with {"12","15","20"} and id 15, hito is 1.
            for(; j< listIds.length ; j++)
            {
                int idvalue = Integer.decode(listIds[j]);
                if (idvalue == id) break;
            }
            i.putExtra("hito", j);
            startActivity(i);
	    }
    };
	
	private void populateList()
	{
 		lista.removeAllViews();

		JSONArray json;
		LayoutInflater inflate;
		
		try
		{
			inflate 	= LayoutInflater.from(context);
		 	// Only visible stages of this route are selected, ordered by id_ruta and then orden.
		 	json		= DBAdapter.me.getRowsByWhere("etapas", "id_ruta='"+ param_id +"' AND visible='true'", "id_ruta,orden");
		}
		catch (Exception e1)
		{
			return;
		}
		
 	    
		try
		{
			int numItems = json.length();
			// Replaced on every rebuild, so it always matches the current rows.
			listIds = new String[numItems];
			for(int i=0; i < numItems; i++)
			{
				View view = inflate.inflate(R.layout.item_visita_ruta, lista, false);
				JSONObject item = (JSONObject) json.get(i);
                listIds[i] = item.optString("_id");
				TextView txtNum = findTextViewById(view, R.id.txt_num);
				txtNum.setText(""+(i+1));
				
				TextView txtTit = findTextViewById(view, R.id.txt_titulo);
		        setTextViewHTML(txtTit, item.optString("titulo"));
				
				TextView txtExt = findTextViewById(view, R.id.txt_texto);
				txtExt.setMaxLines(6);
				String doted = item.optString("descripcion");
				// For example, with the first space after the limit at index 195, the loop stops
				// at crop 196 and keeps 195 characters plus "..."; with no space at all, the whole
				// text is kept plus "...".
				if(doted.length() > 192 )
				{
					// cut at the first space from position 192 on
					int crop = 192;
					for(; crop <= doted.length() && !doted.substring(crop-1, crop).equals(" ") ; crop++);
					doted = doted.substring(0, crop-1) + "...";
				}
	            setTextViewHTML(txtExt, doted);
		        
 			            
	            //find imagen
            	JSONObject imgs = DBAdapter.me.getRowByID("imagenes", item.optInt("imagenes"));
	            downloadImageCache(imgs.optString("src_grande").replace(" ", "%20"), dcache.new RunnableDownCache()
				{
					public void run()
					{
						if(bloque.reply != 0)
							return;
						try
						{
							ImageView img = (ImageView)view.findViewById(R.id.imagen);
					    	img.setImageBitmap(BitmapFactory.decodeFile(bloque.filePath, opts));
						} catch(Exception e){}
					}
				});
		        
		        LinearLayout ll_bot = (LinearLayout)view.findViewById(R.id.bot_vermas);
		        setTextViewFont(ll_bot);
		        // The tag carries the stage _id that ocl_item reads and looks up in listIds.
		        ll_bot.setTag(Integer.valueOf(item.optInt("_id")));
		        ll_bot.setOnClickListener(ocl_item);
		        
		        lista.addView(view);
 			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	    boolean consumido = true;
	    // Back closes through myFinish(true) and is reported as handled; other keys go to the
	    // superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    	myFinish(true);
	    else
			consumido = super.onKeyDown (keyCode, event);
	   	return consumido;
    }    
    
 	/**
 	 * Set in onCreate with a sample size of 3 and used to decode every stage image at a third of
 	 * each side.
 	 */
 	BitmapFactory.Options opts;
	/**
	 * These keys are shared by intent extras and saved state, so both paths fill the same fields.
	 */
	public static final String PARAM_IMAGE_BIG 	= "imageBig";
	public static final String PARAM_RUTA_NAME 	= "rutaName";
	public static final String PARAM_DURACION 	= "duration";

    /**
     * Sends the rating for route param_id and stores the "mgr" flag that onCreate checks to
     * disable the button.
     */
    public void sendRatingItem()
    {
		MGBConnectivityFacade.getInstance().rateItemRoute(param_id);
		DBAdapter.me.setVariable("mgr" + param_id, true);
    }
}
