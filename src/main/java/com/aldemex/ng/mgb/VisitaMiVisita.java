/*
 * Lists the user's saved visit items from the "mivisita" table, where each row points to an
 * artwork ("obras") or an event ("eventos") through tipo and itemid. populateList rebuilds the
 * whole list, loading the referenced row for each item and filling its number, title, text, cached
 * image and two buttons. The "more" button's tag holds a type letter plus the id, which ocl_item
 * decodes to open FichaObra or FichaEvento. The delete button's tag holds the mivisita row _id;
 * ocl_itemdel deletes that row after confirmation and calls populateList again, and an empty table
 * closes the screen.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.EllipsizingTextView;
import org.syrorel.utils.iPhoneDialog;

public class VisitaMiVisita extends CustomActivity
{
	LinearLayout 		lista			= null;
	
	int					imageBig;
	int					rutaName;
	String				duration;
	
	/**
	 * Shared by every image callback so that downloads are decoded at reduced size.
	 */
	BitmapFactory.Options opts;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	currentLayout = R.layout.visita_mivisita;
        super.onCreate(savedInstanceState);
 
        if (savedInstanceState == null)
        {
        	getIntent().getExtras();
        }
        

        opts = new BitmapFactory.Options();
        // A sample size of 3 decodes each side at a third, so a 900x600 image becomes 300x200.
        opts.inSampleSize = 3;
        
 
 		findTextViewById(R.id.txt_back);
 		
		lista = (LinearLayout)findViewById(R.id.lista);
        
		findViewById(R.id.bot_back).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				myFinish(true);
			}
		});
		
    	populateList();
    }

		
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}	

	/**
	 * The tag is a type letter followed by the numeric id; for example, "O42" opens FichaObra with
	 * id 42, and any other letter opens FichaEvento.
	 */
	View.OnClickListener ocl_item 	= new View.OnClickListener() {
	    public void onClick(View v) {
	    	String str = (String) v.getTag();
	    	char tipo = str.substring(0, 1).charAt(0);
	    	int numid = Integer.parseInt(str.substring(1));
	    	
            Intent i = new Intent(context, tipo == 'O' ? FichaObra.class : FichaEvento.class);
            i.putExtra("id", numid);
            i.putExtra("fromAct", getString(R.string.MY_ROUTE_SCREEN_NAME));
            startActivity(i);
	    }
	};
	
	View.OnClickListener ocl_itemdel = new View.OnClickListener() {
	    public void onClick(View v) {
	    	// This is the Long _id of the mivisita row set by populateList, not the item's own id.
	    	final long id = (Long) v.getTag();
 		 
 			iPhoneDialog dlg = new iPhoneDialog(VisitaMiVisita.this);
 			dlg.setTitle("");	
 			dlg.setMessage(R.string.MY_ROUTE_DELETE_WARNING);
 			dlg.setCancelable(false);
 			dlg.setButton(Dialog.BUTTON_POSITIVE, R.string.ALERT_OK_TEXT, new DialogInterface.OnClickListener() 
 			{
 				public void onClick(DialogInterface dialog, int which)
 				{
		 		 	// The rebuild reflects the deletion; if the deleted row was the last one,
		 		 	// populateList finishes the screen.
		 		 	DBAdapter.me.delMiVisita(id);
 					populateList();
 				}
 			});
 			dlg.setButton(Dialog.BUTTON_NEGATIVE, R.string.ALERT_CANCEL_TEXT, new DialogInterface.OnClickListener() 
 			{
 				public void onClick(DialogInterface dialog, int which)
 				{
 					dialog.dismiss();
 				}
 			});
 			dlg.show();
		}
	};
	
	private void populateList()
	{
		// Old rows are cleared first so that a rebuild after a delete does not duplicate entries.
		lista.removeAllViews();

		JSONArray json;
		LayoutInflater inflate;
		 
		
		try
		{
			inflate 	= LayoutInflater.from(context);
		 	json		= DBAdapter.me.getRowsByWhere("mivisita", null, "_id");

		 	// An empty table leaves nothing to show, so the screen closes.
		 	if(json.length() == 0)
		 		myFinish(true);
		}
		catch (Exception e1)
		{
			// If the rows cannot be read, the list is left empty.
			return;
		}
		
 	    
		try
		{
			String		imagen = null;
			String		titulo = null;
			String		texto = null;
			String		tag = null;
 			
			for(int i=0; i < json.length(); i++)
			{
				View view = inflate.inflate(R.layout.item_mivisita, lista, false);
				JSONObject item = (JSONObject) json.get(i);
				
				long _id 	= item.optLong("_id");
				int  tipo	= item.optInt("tipo");
				int  itemid = item.optInt("itemid");

				if(tipo == MIVISITA_TIPO_OBRA)
				{
					item = DBAdapter.me.getRowByID("obras", itemid);
					// The "O" prefix is the letter ocl_item checks to choose FichaObra.
					tag = "O"+ itemid;
					titulo = item.optString("titulo");
					texto = item.optString("texto");
					imagen = item.optString("imagen");
				}
				else if(tipo == MIVISITA_TIPO_EVENTO)
				{
					item = DBAdapter.me.getRowByID("eventos", itemid);
					tag = "E"+ itemid;
					titulo = item.optString("titulo");
					texto = item.optString("descripcion");
					// The event's imagenes field goes through firstId, and that image row's
					// src_grande is the file shown.
					JSONObject imgs = DBAdapter.me.getRowByID("imagenes", firstId(item.optString("imagenes")));
					imagen = imgs.optString("src_grande");
				}
				
				TextView txtNum = findTextViewById(view, R.id.txt_num);
				// The number is 1-based, so the third row shows "3".
				txtNum.setText(""+(i+1));
				
				TextView txtTit = findTextViewById(view, R.id.txt_titulo);
		        setTextViewHTML(txtTit, titulo);
				
                EllipsizingTextView txtExt = (EllipsizingTextView) findTextViewById(view,
                                                                                    R.id.txt_texto);
                // Limit to 6 lines
                txtExt.setMaxLines(6);
                setTextViewHTML(txtExt, texto);

	            // Spaces are encoded so the URL is valid, as in "a b.jpg" becoming "a%20b.jpg";
	            // the callback ignores a non-zero reply and decodes the cached file with opts.
	            downloadImageCache(imagen.replace(" ", "%20"), dcache.new RunnableDownCache()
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
		        ll_bot.setTag(tag);
		        ll_bot.setOnClickListener(ocl_item);
		        
		        LinearLayout ll_botdel = (LinearLayout)view.findViewById(R.id.bot_borrar);
		        ll_botdel.setVisibility(View.VISIBLE);
		        // The tag carries the mivisita row _id that ocl_itemdel deletes.
		        ll_botdel.setTag(Long.valueOf(_id));
		        setTextViewFont(ll_botdel);
		        ll_botdel.setOnClickListener(ocl_itemdel);
		        lista.addView(view);
 			}
		}
		catch (Exception e)
		{
			// An exception stops the loop; rows already added stay on screen.
			e.printStackTrace();
		}
	}

	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	    boolean consumido = true;
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    	myFinish(true);
	    else
			consumido = super.onKeyDown (keyCode, event);
	   	return consumido;
    }    
}
