/*
 * Shows one artist's biography: onCreate fetches the artistas row whose id is param_id, puts the
 * name in bold with the place below it in one text view and the biography in another, and wires
 * back navigation to myFinish(true).
 */
package com.aldemex.ng.mgb;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.bellevan.mgb.R;

import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;

public class Biografia extends CustomActivity {

	JSONObject json;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.biografia;
		thisActivityName = R.string.BIO_SCREEN_TITLE;
		
        super.onCreate(savedInstanceState);
        
        try {
        	json = DBAdapter.me.getRowByID("artistas", param_id);
        } catch (Exception e) {}
        
        String nombre = json.optString("nombre");
        String lugar = json.optString("lugar");
        String biografia = json.optString("biografia");
        
        // Name and place are joined into one HTML string; nombre "A" and lugar "B" give
        // "<b>A</b><br />B", rendered as two lines.
        setTextViewHTML(findTextViewById(R.id.texto1), "<b>"+nombre+"</b><br />"+lugar);
        setTextViewHTML(findTextViewById(R.id.texto2), biografia);
        
        findViewById(R.id.bot_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myFinish(true);
			}
		});
        
        setHeadIcons(HEAD_AMPLIAR);
		setBotHolderObject(2, findViewById(R.id.ll_textos));
	}
	
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        
        if (keyCode == KeyEvent.KEYCODE_BACK) myFinish(true);
        else ret = super.onKeyDown(keyCode, event); 
        
        return ret;        
    }
}
