package org.syrorel.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevan.mgb.R;

/**
 * Setters only store values until onCreate has found the views, and onCreate then applies every
 * stored value. Calls made before and after show() therefore both take effect.
 */
public class iPhoneDialog extends Dialog {
	// orientación del array de botones
	public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
	public static final int VERTICAL = LinearLayout.VERTICAL;

	Context context = null;
	// datos del cuadro de dialogo
	private int mIcono = 0;
	private CharSequence mTitle = null;
	private CharSequence mMessage = null;
	private CharSequence[] butText = new CharSequence[3];
	private DialogInterface.OnClickListener[] butListener = new DialogInterface.OnClickListener[3];
	// orientacion del array de botones {HORIZONTAL, VERTICAL}
	private int butOrientation = HORIZONTAL;
	// datos de los controles
	private ImageView ivIcon = null;
	private TextView tvTitle = null;
	private TextView tvMessage = null;
	private TextView tvButtons[] = new TextView[3];
	private LinearLayout llBotones = null;
	private LinearLayout llContent = null;
	private View customView = null; 
	

	/**
	 * Indexes 0 to 2 of butText, butListener and tvButtons follow this order: positive, negative,
	 * neutral. butType must stay in step with it.
	 */
	private static final int[] butId = 	{R.id.dialog_boton_positivo, R.id.dialog_boton_negativo, R.id.dialog_boton_neutral };
	private static final int[] butType = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
	public iPhoneDialog(Context context) {
		// The iPhoneDialog takes care of its window
		super(context, R.style.iPhoneDialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The iPhoneDialog takes care of its window
		setContentView(R.layout.iphonedialog);

		
		// Get the dialog body so we can add our view to it.
		llContent = (LinearLayout) findViewById(R.id.dialog_content);
		// llContent must be found before _setView, which does nothing while it is null.
		_setView();
		ivIcon = (ImageView) findViewById(R.id.dialog_icon);
		// The icon is set before the title because the title's gravity depends on whether there is
		// an icon.
		_setIcon();
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		_setTitle();
		tvMessage = (TextView) findViewById(R.id.dialog_text);
		if(mMessage == null){
			// si no hay mensaje, el control debe ser invisible
			tvMessage.setVisibility(View.GONE);
		}
		else{ 
			// La visibilidad puede resetearse en una instancia previa:
			tvMessage.setVisibility(View.VISIBLE);
			tvMessage.setText(mMessage);
		}
		// establecemos la orientacion de los botones
		llBotones = (LinearLayout) findViewById(R.id.dialog_botones);
		if(llBotones != null) setButtonOrientation(butOrientation);

		for(int i=0;i<butId.length; i++) {
			// Copy of i for the click handler below to capture.
			final int ii = i;
			tvButtons[i] =  (TextView) findViewById(butId[i]);
			if(butText[i] == null) {
				tvButtons[i].setVisibility(View.GONE);
			} else {
				tvButtons[i].setVisibility(View.VISIBLE);
				tvButtons[i].setText(butText[i]);
				tvButtons[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(butListener[ii] != null) {
							// The listener gets the matching DialogInterface button constant, and
							// the dialog is always dismissed afterwards.
							butListener[ii].onClick(iPhoneDialog.this, butType[ii]);
						}
						iPhoneDialog.this.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Sets a custom view to be shown after the message.
	 * 
	 * @param view
	 *            View to be added to the body.
	 */
	public void setView(View view) {
		customView = view;
		_setView();
	}

	// Inflates a layout resource into the body as custom content.
	public void setView(int layout) {
		LayoutInflater inflate = LayoutInflater.from(context);
		customView = inflate.inflate(layout, llContent, false);
		_setView();
	}

	// Sets the icon of the dialog, or hide it in
	// case we did not set any icon.
	public void setIcon(int resource) {
		mIcono = resource;
		if(ivIcon != null) _setIcon();
	}

	// Sets the title of the dialog, or hide it in
	// case we did not set any title.
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		_setTitle();
	}

	// Sets the text of the dialog from a string resource.
	public void setMessage(int resId) {
		setMessage(context.getString(resId));
	}

	public void setMessage(CharSequence text) {
		mMessage = text;
		if(tvMessage != null) {
			tvMessage.setText(mMessage);
			tvMessage.setVisibility(mMessage == null ? View.GONE : View.VISIBLE);
		}
	}


	public void setButton(int whichButton, int resButton,
			DialogInterface.OnClickListener listener) {
		setButton(whichButton,
				context.getString(resButton), listener);
	}

	public void setButton(int whichButton, CharSequence text,
			DialogInterface.OnClickListener listener) {
		// BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL are -1, -2 and -3, so they map to 0,
		// 1 and 2; for example, -2 gives index 1. Values 1 to 3 also work, and anything else is
		// ignored.
		int but = Math.abs(whichButton) -1;
		if(but >= 0 && but < butId.length) {
			butText[but] = text;
			butListener[but] = listener;
			if(tvButtons[but] != null) {
				final int ii = but;
				tvButtons[but].setVisibility(View.VISIBLE);
				tvButtons[but].setText(text);
				// Same handling as the buttons set up in onCreate
				tvButtons[but].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(butListener[ii] != null) butListener[ii].onClick(iPhoneDialog.this, butType[ii]);
						iPhoneDialog.this.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Establece el alineamiento del grupo de botones
	 */
	public void setButtonOrientation(int orientation) {
		this.butOrientation = orientation;
		if(llBotones != null)
			llBotones.setOrientation(butOrientation);
	}
	
	public View findViewByIdFromCustom(int res) {
		return (customView == null)? null : customView.findViewById(res);
	}
	//establece el icono o lo oculta
	private void _setIcon() {
		if(ivIcon != null) {
			if(mIcono == 0) {
				ivIcon.setImageBitmap(null);
				ivIcon.setVisibility(View.GONE);
			}
			else {
				ivIcon.setImageResource(mIcono);
				ivIcon.setVisibility(View.VISIBLE);
			}
		}
		//El titulo puede verse afectado por el icono
		_setTitle();
	}
	// Establece el titulo
	private void _setTitle() {
		if(tvTitle != null) {
			if(mTitle == null) {
				tvTitle.setVisibility(View.GONE);
			} else {
				tvTitle.setVisibility(View.VISIBLE);
				tvTitle.setText(mTitle);
				// The title is centred when there is no icon and left-aligned beside the icon
				// otherwise.
				tvTitle.setGravity((mIcono == 0)? Gravity.CENTER_HORIZONTAL | 
						Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL | Gravity.LEFT);
			}
		}
	}

	// introducimos contenido personalizado tras el mensaje
	private void _setView() {
		if(llContent != null) {
			// eliminamos todos menos el mensaje
			while(llContent.getChildCount() > 1) {
				llContent.removeViewAt(1);
			}
			// introducimos el nuevo contenido
			if(customView != null) llContent.addView(customView);
		}
	}


    /**
     * Apply colour filter to a view (or drawable of a view)
     * 
     * @param v the view with the drawable you want to tint
     * @param tint the colour you want the view to be tinted
     */
    public static void tintView(View v, int tint) {
    	if (v!=null) {
    		PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
    		if (v instanceof ImageView) {
    			Drawable d = ((ImageView)v).getDrawable();
    			// mutate() keeps the filter off other views that share the same drawable resource.
    			if (d!=null) d.mutate().setColorFilter(tint, mode);
    		} else {
    			Drawable d = v.getBackground();
    			if (d!=null) d.setColorFilter(tint, mode);
    		}
    	}
    }
}
