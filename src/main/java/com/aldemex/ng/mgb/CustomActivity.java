/*
 * Base Activity shared by the app's screens: onCreate inflates the layout the subclass put in
 * currentLayout, derives static asset paths and the language from DBAdapter, starts one shared
 * DownloadCache, and wires the search icon, five footer buttons, an optional one-time tip panel
 * and, when present, five header buttons. Each header button carries a BotHolder whose data a
 * subclass fills through setBotHolderObject, and ocl_botHeadObra reads that data by position.
 * Sharing runs from the share panel either into an HTML email or into Facebook authorize, then
 * onActivityResult, then onComplete, which opens a stream dialog. Fonts come from view tags and
 * are cached by name, and the image helpers show any cached file first, then redraw when the
 * download cache reports back, both guarded by the view's tag.
 */
package com.aldemex.ng.mgb;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.syrorel.compat.Compatibility;
import com.bellevan.mgb.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.DownloadCache;
import org.syrorel.utils.FileUtils;
import org.syrorel.utils.iPhoneDialog;

/**
 * Implements Facebook.DialogListener so this same instance receives both the authorize result and
 * the later stream.publish dialog result in onComplete.
 */
public class CustomActivity extends Activity implements Facebook.DialogListener {
	/**
	 * Kind value passed with the header position 4 id to existsInMiVisita and addToMiVisita; stays
	 * 0 unless changed.
	 */
	protected int miVisitaTipo = 0;

	/**
	 * Bit i of a header mask matches header position i in setHeadIcons: bit 0 is share, bit 1 is
	 * the vote button, bit 2 is text resizing, bit 3 runs a Runnable and bit 4 is the MiVisita
	 * button.
	 */
	protected static final int HEAD_COMPARTIR = 0x0001;
	protected static final int HEAD_AMPLIAR = 0x0004;
	protected static final int HEAD_ME_GUSTA = 0x0002;
	protected static final int HEAD_VER_PLANO = 0x0008;
	protected static final int HEAD_MI_VISITA = 0x0010;

	protected static final int MIVISITA_TIPO_OBRA = 1;
	protected static final int MIVISITA_TIPO_EVENTO = 2;

	protected static final String MARKET_WEB_URL = "http://market.android.com/details?id=";
	protected static final String MARKET_APP_URI = "market://details?id=";

	public static final String FACEBOOK_APP_API_ID = "YOUR_FACEBOOK_APP_ID";
	protected Facebook facebookClient = null;

	protected static final String TAG = "##MGH##";
	public static final boolean debuggable = false;

	/**
	 * Parallel arrays indexed by footer position 0 to 4, so one index names the button, its glow
	 * and its label; ocl_botFooter switches on that same index.
	 */
	protected static final int[] idBot = { R.id.ifoot_bot_foot1, R.id.ifoot_bot_foot2, R.id.ifoot_bot_foot3,
		R.id.ifoot_bot_foot4, R.id.ifoot_bot_foot5 };
	protected static final int[] idGlow = { R.id.ifoot_glow1, R.id.ifoot_glow2, R.id.ifoot_glow3, R.id.ifoot_glow4,
		R.id.ifoot_glow5 };
	protected static final int[] idTxt = { R.id.ifoot_foot1txt, R.id.ifoot_foot2txt, R.id.ifoot_foot3txt,
		R.id.ifoot_foot4txt, R.id.ifoot_foot5txt };
	/**
	 * Parallel arrays for the five header buttons, their labels and the shadow overlays that
	 * setHeadIcons hides.
	 */
	protected static final int[] idHdBot = { R.id.head1, R.id.head2, R.id.head3, R.id.head4, R.id.head5 };
	protected static final int[] idHdTxt = { R.id.htxt1, R.id.htxt2, R.id.htxt3, R.id.htxt4, R.id.htxt5 };
	protected static final int[] idHdShw = { R.id.shadow1, R.id.shadow2, R.id.shadow3, R.id.shadow4, R.id.shadow5 };

	/**
	 * Static and overwritten by every onCreate, so all screens share the latest density, paths and
	 * language.
	 */
	public static float scale = 1.0f;
	public static String assetPath = null;
	public static String assetPathStatic = null;
	public static String assetPathStaticLang = null;
	public static String mLang = null;
	/**
	 * Static flag, so only the first screen that sees a language change in onResume starts the
	 * restart, and other screens that resume later don't repeat it.
	 */
	public static boolean finishing = false;
	protected Context context;
	protected String fromActivity;
	/**
	 * Filled in onCreate; setFooterIcon indexes it by footer position.
	 */
	TextView[] botTxt = new TextView[idTxt.length];
	View[] botHead = new View[idHdBot.length];
	protected int currentLayout = -1; // layout debe ser inicializado
										// posteriormetne
	protected Handler handler = new Handler();
	/**
	 * Both the DB flag name and the asset file name under html/<lang>/; it must be set before
	 * super.onCreate, and null disables the tip.
	 */
	protected String tip_name = null;
	protected LinearLayout tip_root = null;
	/**
	 * Looked up by showCompartir; the back key hides it while it is visible.
	 */
	protected View share_root = null;
	/**
	 * Read from the "id" extra, or -1 when absent.
	 */
	protected int param_id = -1;
	/**
	 * String resource id of this screen's title; 0 means the search screen gets no "fromAct"
	 * extra.
	 */
	protected int thisActivityName = 0;
	/**
	 * Row loaded by showCompartir; the email listener and onComplete both read it, so they depend
	 * on showCompartir having run first.
	 */
	private JSONObject json_facebook;

	/**
	 * Sizes in dip cycled by header position 2: 15, 18, 21, then back to 15; currentFontSize is
	 * the index and starts at 15.
	 */
	private int[] fontSizes = new int[] { 15, 18, 21 };
	private int currentFontSize = 0;
	/**
	 * Static, so the first onCreate creates and starts it and every later screen reuses it.
	 */
	protected static DownloadCache dcache = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// currentLayout must be set by the subclass before super.onCreate, because the default -1
		// is not a layout id.
		setContentView(currentLayout);

		context = getApplicationContext();
		// Density converts the dip limits in downloadImageCache to pixels.
		scale = getResources().getDisplayMetrics().density;

		// Must run before DBAdapter.me is read on the next lines.
		DBAdapter.initialize(this);
		assetPath = FileUtils.getFilesFolder(context);
		mLang = DBAdapter.me.getLanguage();
		assetPathStatic = assetPath + "static/";
		assetPathStaticLang = assetPathStatic + mLang + "/";

		if (dcache == null) {
			dcache = new DownloadCache(context, 0);
			dcache.start();
		}

		// On first creation the launch intent's extras are read; after recreation the bundle from
		// onSaveInstanceState carries the same "fromAct" and "id" keys.
		if (savedInstanceState == null) { // Si es la primera vez
			savedInstanceState = getIntent().getExtras();
		}

		if (savedInstanceState != null) { // Activity anterior
			fromActivity = savedInstanceState.getString("fromAct");
			param_id = savedInstanceState.getInt("id", -1);
		}

		TextView tv = findTextViewById(R.id.txt_back);
		if (tv != null && fromActivity != null) {
			tv.setText(fromActivity);
		}

		ImageView iv = (ImageView) findViewById(R.id.bot_lupa);
		if (iv != null) {
			iv.setOnClickListener(ocl_lupa);
		}

		// The tag i set here is the index that ocl_botFooter switches on.
		for (int i = 0; i < idBot.length; i++) {
			botTxt[i] = findTextViewById(idTxt[i]);
			View v = findViewById(idBot[i]);
			if (v != null) {
				v.setTag(i);
				v.setOnClickListener(ocl_botFooter);
			}
		}

		// The tip shows only while its flag is false; closing it stores true, so each tip_name
		// appears until it is closed once.
		if (tip_name != null) {
			if (!(Boolean) DBAdapter.me.getVariable(tip_name, false)) {
				tip_root = (LinearLayout) findViewById(R.id.tip_root);
				if (tip_root != null) {
					tip_root.findViewById(R.id.tip_close).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							tip_root.setVisibility(View.GONE);
							DBAdapter.me.setVariable(tip_name, true);
						}
					});
					tip_visible();
				}
			}
		}

		// When ll_head_obra exists, all five header buttons and shadows are expected in the
		// layout, since their lookups are used without null checks.
		if (findViewById(R.id.ll_head_obra) != null) {
			for (int i = 0; i < idHdBot.length; i++) {
				View v = findViewById(idHdBot[i]);
				// pos records the index; data stays null until setBotHolderObject fills it.
				BotHolder bh = new BotHolder();
				bh.pos = i;
				botHead[i] = v;
				v.setTag(bh);
				v.setOnClickListener(ocl_botHeadObra);
				// All shadows start visible; setHeadIcons later hides the ones whose mask bit is
				// set.
				findViewById(idHdShw[i]).setVisibility(View.VISIBLE);
				// applies the tagged font to the header label
				findTextViewById(idHdTxt[i]);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the same keys onCreate reads, so a recreated screen keeps its back label and id.
		outState.putString("fromAct", fromActivity);
		outState.putInt("id", param_id);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the tip panel, then the share panel, and only with neither open ends
		// the whole process; other keys keep the default handling.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tip_root != null && tip_root.getVisibility() == View.VISIBLE) {
				tip_root.setVisibility(View.GONE);
				return ret;
			}

			if (share_root != null && share_root.getVisibility() == View.VISIBLE) {
				share_root.setVisibility(View.GONE);
				return ret;
			}

			System.exit(0);
		}
		ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	/**
	 * With anim false the transition is overridden to none right after finish, so the screen
	 * closes without animation.
	 */
	protected void myFinish(boolean anim) {
		finish();
		if (!anim) {
			Compatibility.Activity_overridePendingTransition(this, 0, 0);
		}
	}

	protected void startActivity(Class<?> clase) {
		startActivity(new Intent(context, clase));
	}

	protected void startActivity(Class<?> clase, int flags) {
		Intent newActivity = new Intent(context, clase);
		newActivity.setFlags(flags);
		startActivity(newActivity);
	}

	/**
	 * CLEAR_TOP brings an existing instance of the target forward and removes the screens above
	 * it, and the slide transition makes the move look like going back.
	 */
	protected void goBackTo(Class<?> clase) {
		Intent i = new Intent(context, clase);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		Compatibility.Activity_overridePendingTransition(this, R.anim.slide_in_left, R.anim.slide_out_right);
	}

	protected void launchWebBrowser(String url) {
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		i.setFlags(Compatibility.Intent_FLAG_ACTIVITY_NO_ANIMATION);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * A null recipient leaves the address empty for the user to fill in; exceptions from
	 * startActivity are swallowed, so the call does nothing when no app can send.
	 */
	protected void sendEmail(String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		if (to != null)
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			startActivity(Intent.createChooser(intent, getString(R.string.SHARE_MAIL_BUTTON_TEXT)));
		} catch (Exception e) {
		}
	}

	/**
	 * Like sendEmail, but the body is converted with Html.fromHtml, so the extra holds styled text
	 * instead of raw tags.
	 */
	protected void sendHtmlEmail(String to, String subject, String body) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		if (to != null)
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

		try {
			startActivity(Intent.createChooser(email, getString(R.string.SHARE_MAIL_BUTTON_TEXT)));
		} catch (Exception e) {
		}
	}

	public void showDialog(String text) {
		showDialog(text, null);
	}

	/**
	 * The dialog can't be cancelled, so only the OK button closes it; a non-null runAfter is
	 * posted to the handler when OK is pressed.
	 */
	public void showDialog(String text, final Runnable runAfter) {
		iPhoneDialog dlg = new iPhoneDialog(CustomActivity.this);
		dlg.setTitle("");
		dlg.setMessage(text);
		dlg.setCancelable(false);
		dlg.setButton(DialogInterface.BUTTON_NEUTRAL, android.R.string.ok, runAfter == null ? null
			: new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (runAfter != null)
						handler.post(runAfter);
				}
			});
		dlg.show();
	}

	public void showSoftKeyboard(View v) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(v, 0);
	}

	public void hideSoftKeyboard(View v) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	protected void setHeadIcons(int iconMask) {
		setHeadIcons(iconMask, false);
	}

	/**
	 * Bit i set hides shadow i, which shows button i as active; for example 0x11 (HEAD_COMPARTIR |
	 * HEAD_MI_VISITA) hides shadows 0 and 4 and keeps 1 to 3 visible, and megusta true then marks
	 * button 1 as already voted.
	 */
	protected void setHeadIcons(int iconMask, boolean megusta) {
		for (int i = 0; i < idHdShw.length; i++) {
			findViewById(idHdShw[i]).setVisibility((1 << i & iconMask) != 0 ? View.GONE : View.VISIBLE);
			if (i == 1 && megusta) {
				setMeGustaOff();
			}
		}
	}

	/**
	 * Shows the voted image and removes the click listener, so position 1 can't start another
	 * vote.
	 */
	protected void setMeGustaOff() {
		((ImageView) findViewById(R.id.headimg2)).setImageResource(R.drawable.but_megusta_on);
		findViewById(idHdBot[1]).setOnClickListener(null);
	}

	/**
	 * Works only after onCreate has filled botHead; per position, the data must be the share
	 * string, a vote Runnable, the View to resize, a Runnable, or an Integer id.
	 */
	protected void setBotHolderObject(int i, Object object) {
		((BotHolder) botHead[i].getTag()).data = object;
	}

	/**
	 * Sets every TextView in the tree to the current size; a ViewGroup tagged "stop_resize_font"
	 * is skipped along with all its children.
	 */
	private void ampliarTexto(View v) {
		if (v instanceof TextView) {
			((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizes[currentFontSize]);
		} else if (v instanceof ViewGroup && !"stop_resize_font".equals(v.getTag())) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++)
				ampliarTexto(vg.getChildAt(i));
		}
	}

	/**
	 * params has the form "table,id", for example "x,12", which loads row 12 of table x; the panel
	 * opens only if that row exists, and its three listeners are set again on each call.
	 */
	private void showCompartir(String params) {
		String[] param = params.split(",");
		json_facebook = DBAdapter.me.getRowByID(param[0], Integer.parseInt(param[1]));
		share_root = findViewById(R.id.share_root);
		if (share_root != null && json_facebook != null) {
			share_root.setVisibility(View.VISIBLE);
			share_root.findViewById(R.id.share_recuadro).startAnimation(
				AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));
			final Activity activity = this;
			share_root.findViewById(R.id.share_fb).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A new client is created on each tap; the authorize result comes back through
					// onActivityResult, which forwards it to this client.
					facebookClient = new Facebook(FACEBOOK_APP_API_ID);
					facebookClient.authorize(activity, new String[] { "publish_stream" },
						(Facebook.DialogListener) activity);
					share_root.setVisibility(View.GONE);
				}
			});
			share_root.findViewById(R.id.share_mail).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The message format gets the title with its tags stripped and the store web
					// address built from this package name.
					sendHtmlEmail(null, getString(R.string.MAIL_SHARE_SUBJECT), getString(R.string.SHARE_MAIL_MESSAGE_FMT,
						stripHtml(json_facebook.optString("titulo")), MARKET_WEB_URL + getPackageName()));
					share_root.setVisibility(View.GONE);
				}
			});
			share_root.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					share_root.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Shows the glow only at index i and sets that footer label's font.
	 */
	protected void setFooterIcon(int i) {
		for (int j = 0; j < idGlow.length; j++) {
			findViewById(idGlow[j]).setVisibility(j == i ? View.VISIBLE : View.GONE);
		}
		setTextViewFont(botTxt[i], "Verlag-Black.otf");
	}

	/**
	 * Reads html/<lang>/<tip_name> from the assets and sets it as plain text, so any markup shows
	 * as written.
	 */
	protected void tip_visible() {
		String cad = FileUtils.readAssetTextFile(context, "html/" + mLang + "/" + tip_name);
		findTextViewById(tip_root, R.id.tip_txt).setText(cad);
		tip_root.setVisibility(View.VISIBLE);
	}

	/**
	 * A TextView's tag holds its font file name, and finding the view applies that font to it.
	 */
	protected TextView findTextViewById(int id) {
		TextView tv = (TextView) findViewById(id);
		if (tv != null) {
			String font = (String) tv.getTag();
			if (font != null) {
				setTextViewFont(tv, font);
			}
		}
		return tv;
	}

	protected EditText findEditTextById(int id) {
		EditText ed = (EditText) findViewById(id);
		if (ed != null) {
			String font = (String) ed.getTag();
			if (font != null) {
				setTextViewFont(ed, font);
			}
		}
		return ed;
	}

	/**
	 * Same as the one-argument version, but searches only under root.
	 */
	protected TextView findTextViewById(View root, int id) {
		TextView tv = (TextView) root.findViewById(id);
		if (tv != null) {
			String font = (String) tv.getTag();
			if (font != null) {
				setTextViewFont(tv, font);
			}
		}
		return tv;
	}

	/**
	 * Walks the tree and applies to each text view the font named in its tag.
	 */
	protected void setTextViewFont(View v) {
		if (v instanceof TextView) {
			setTextViewFont((TextView) v, (String) v.getTag());
		} else if (v instanceof EditText) {
			setTextViewFont((EditText) v, (String) v.getTag());
		} else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				setTextViewFont(vg.getChildAt(i));
			}
		}
	}

	/**
	 * Keyed by the hashCode of the font name, so each font asset loads once per activity instance.
	 */
	private HashMap<Integer, Typeface> fonts = new HashMap<Integer, Typeface>();

	protected void setTextViewFont(EditText ed, String name) {
		int code = name.hashCode();
		if (!fonts.containsKey(code)) {
			fonts.put(code, Typeface.createFromAsset(getAssets(), "fonts/" + name));
		}
		ed.setTypeface(fonts.get(code));
	}

	/**
	 * Loads fonts/<name> from the assets on first use, then reuses the cached Typeface.
	 */
	protected void setTextViewFont(TextView tv, String name) {
		int code = name.hashCode();
		if (!fonts.containsKey(code)) {
			fonts.put(code, Typeface.createFromAsset(getAssets(), "fonts/" + name));
		}
		tv.setTypeface(fonts.get(code));
	}

	/**
	 * Drops p tags, so they add no paragraph breaks, and maps em and strong to i and b; for
	 * example "<p><strong>A</strong></p>" becomes "<b>A</b>", which shows a bold A.
	 */
	protected void setTextViewHTML(TextView tv, String html) {
		html = html.replace("<p>", "");
		html = html.replace("</p>", "");
		html = html.replace("<em>", "<i>");
		html = html.replace("</em>", "</i>");
		html = html.replace("<strong>", "<b>");
		html = html.replace("</strong>", "</b>");
		Spanned spanned = Html.fromHtml(html);
		tv.setText(spanned, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Compares the DB language with the stored "language" variable; when that variable was never
	 * stored, the default "" makes them differ.
	 */
	public static boolean languageChanged() {
		String nLang = DBAdapter.me.getLanguage();
		Object cLang = DBAdapter.me.getVariable("language", "");
		return !nLang.equals(cLang);
	}

	@Override
	protected void onResume() {
		// On a change, this screen closes without animation and Main is brought back with the
		// stack above it cleared.
		if (languageChanged() && !finishing) {
			finishing = true;
			myFinish(false);
			goBackTo(Main.class);
		}
		super.onResume();
	}

	public void myLog(String tag, String msg) {
	}

	public void myLog(String msg) {
	}

	public class BotHolder {
		Object data;
		int pos;
	}

	/**
	 * Position 0 opens the share panel, 1 asks to confirm a vote, 2 cycles text size over the
	 * stored View, 3 runs the stored Runnable, and 4 adds the stored id to MiVisita unless it is
	 * already there.
	 */
	View.OnClickListener ocl_botHeadObra = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final BotHolder bh = (BotHolder) v.getTag();
			switch (bh.pos) {
			case 0:
				showCompartir((String) bh.data);
				break;
			case 1:
				iPhoneDialog dlg = new iPhoneDialog(CustomActivity.this);
				dlg.setTitle("");
				dlg.setMessage(R.string.VOTE_Q);
				dlg.setCancelable(true);
				dlg.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.ALERT_NO, null);
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, R.string.ALERT_YES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The vote Runnable is posted, not run, so the thanks dialog shows first
						// and the vote runs on a later pass of the UI thread.
						handler.post((Runnable) bh.data);
						showDialog(getString(R.string.VOTE_OK));
					}
				});
				dlg.show();
				break;
			case 2:
				currentFontSize = (currentFontSize + 1) % fontSizes.length;
				ampliarTexto((View) bh.data);
				break;
			case 3:
				((Runnable) bh.data).run();
				break;
			case 4:
				if (DBAdapter.me.existsInMiVisita(miVisitaTipo, (Integer) bh.data))
					showDialog(getString(R.string.MY_ROUTE_ALREADY_ADDED));
				else {
					showDialog(getString(R.string.ADDED_TO_ROUTE_TEXT));
					DBAdapter.me.addToMiVisita(miVisitaTipo, (Integer) bh.data);
				}
				break;
			}
		}
	};
	/**
	 * Passes this screen's title under "fromAct", the key onCreate reads for the back label.
	 */
	View.OnClickListener ocl_lupa = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, Buscar.class);
			if (thisActivityName > 0) {
				intent.putExtra("fromAct", getString(thisActivityName));
			}
			startActivity(intent);
		}
	};
	View.OnClickListener ocl_botFooter = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = (Integer) v.getTag();
			switch (id) {
			case 0:
				startActivity(MuseoMenu.class);
				break;
			case 1:
				startActivity(AgendaHoy.class);
				break;
			case 2:
				startActivity(EdificioMenu.class);
				break;
			case 3:
				startActivity(Coleccion.class);
				break;
			case 4:
				startActivity(VisitaMenu.class);
				break;
			default:
			}

		}
	};

	/**
	 * Replaces every ".mov" occurrence, not just a final extension.
	 */
	public String MOV2MP4(String url) {
		return url.replace(".mov", ".mp4");
	}

	public String MOV2MP4(int res) {
		return getString(res).replace(".mov", ".mp4");
	}

	/**
	 * Used as the cache key for downloads; the hex comes from a positive BigInteger, so leading
	 * zero bytes give a shorter string, and null is returned if hashing fails.
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			return new BigInteger(1, digest.digest()).toString(16);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The first id of a comma-separated id list such as an imagenes column, or 0, which no row has,
	 * when the list is empty or missing.
	 */
	public static int firstId(String ids) {
		// Integer.parseInt does not trim, so "7, 9" gives 7 while " 7,9" gives 0.
		try {
			return Integer.parseInt(ids.split(",")[0]);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// facebookClient exists only after the share panel's Facebook button has been tapped.
		facebookClient.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void onComplete(Bundle values) {
		myLog("Facebook_onComplete() " + values.toString());
		// A bundle with post_id comes from the publish dialog, so returning here keeps that result
		// from opening another dialog; any other non-empty bundle is the authorize result and
		// opens the publish dialog.
		if (values.isEmpty() || values.containsKey("post_id"))
			return;
		try {
			Bundle parameters = new Bundle();
			parameters.putString("message", getString(R.string.SHARE_MAIL_MESSAGE_FMT,
				stripHtml(json_facebook.optString("titulo"))));
			parameters.putString("link", MARKET_WEB_URL + getPackageName());
			// The picture is sent only when the row's imagen column is not null.
			if(!json_facebook.isNull("imagen")){
				parameters.putString("picture", json_facebook.optString("imagen"));				
			}
			facebookClient.dialog(this, "stream.publish", parameters, this);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	@Override
	public void onCancel() {
		myLog("Facebook_onCancel()");
	}

	@Override
	public void onFacebookError(FacebookError e) {
		myLog("Facebook_onFacebookError()");
		showDialog(e.getMessage());
	}

	@Override
	public void onError(DialogError e) {
		myLog("Facebook_onError()");
		showDialog(e.getMessage());
	}

	public String stripHtml(String html) {
		return Html.fromHtml(html).toString();
	}

	/**
	 * The font URL is relative, so it resolves against whatever base URL the caller loads this
	 * HTML with.
	 */
	protected String addStyleToWebView(String html) {
		return "<html>" + "<style>" + "@font-face { font-family: 'Verlag'; src: url('fonts/Verlag-Book.otf'); } "
			+ "body { font-family: 'Verlag'; font-size: 14pt; } " + "</style>" + "<body>" + html + "</body></html>";
	}

	/** DOWNCACHE PARTE COMUN **/

	public void downloadImageCache(String url, DownloadCache.RunnableDownCache runnable) {
		// Null or empty URLs are ignored; spaces become %20, and the md5 of the encoded URL is the
		// cache key.
		if (url == null || url.equals(""))
			return;
		url = url.replace(" ", "%20");
		dcache.add(url, md5(url), handler, runnable);
	}

	public void downloadImageCache(String url, final ImageView view, final Object tag) {
		downloadImageCache(url, view, tag, null);
	}

	public void downloadImageCache(String url, final ImageView view, final Object tag, final int maxWidthDip,
		final int maxHeightDip) {
		url = url.replace(" ", "%20");
		// Tagging the view with this request's tag lets later callbacks tell whether the view
		// still wants this image.
		if (view != null) {
			view.setTag(tag);
			view.setImageBitmap(null);
		}

		File file = dcache.getFileCache(md5(url));
		// Example: 100 dip at density 2 gives 200 px; a 900 px wide file gives 900 / 200 = 4, so
		// inSampleSize is 5. A negative width limit switches to the height limit, and with no
		// reduction inSampleSize is still 2.
		final int maxWPx = (int) (maxWidthDip * CustomActivity.scale);
		final int maxHPx = (int) (maxHeightDip * CustomActivity.scale);
		if (file != null && file.exists()) {
			try {
				BitmapFactory.Options bounds = getBitmapOptions(file.getAbsolutePath());
				BitmapFactory.Options opts = new BitmapFactory.Options();
				int scale = 1;
				if (maxWPx >= 0) {
					if (bounds.outWidth > maxWPx)
						scale = bounds.outWidth / maxWPx;
				} else {
					if (bounds.outHeight > maxHPx)
						scale = bounds.outHeight / maxHPx;
				}
				opts.inSampleSize = scale + 1;

				Bitmap mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
				// The tag check skips the bitmap if the view has since been given another request.
				if (mBitmap != null && (Integer) view.getTag() == tag) {
					view.setImageBitmap(mBitmap);
				}
			} catch (Exception e) {
			}
		}

		// The download is always requested, even after a cache hit; the callback decodes again
		// only when reply is 0 and the tag still matches.
		downloadImageCache(url, dcache.new RunnableDownCache() {
			@Override
			public void run() {
				if (this.bloque.reply == 0) {
					if (view.getTag().equals(tag)) {
						BitmapFactory.Options bounds = getBitmapOptions(bloque.filePath);
						BitmapFactory.Options opts = new BitmapFactory.Options();
						int scale = 1;
						if (maxWPx >= 0) {
							if (bounds.outWidth > maxWPx)
								scale = bounds.outWidth / maxWPx;
						} else {
							if (bounds.outHeight > maxHPx)
								scale = bounds.outHeight / maxHPx;
						}
						opts.inSampleSize = scale + 1;

						Bitmap mBitmap = BitmapFactory.decodeFile(bloque.filePath, opts);
						if (mBitmap != null && (Integer) view.getTag() == tag) {
							view.setImageBitmap(mBitmap);
						}
					}
				}
			}
		});
	}

	/**
	 * Decodes at full size with no limit; run is called after every callback, whether or not the
	 * download succeeded.
	 */
	public void downloadImageCache(String url, final ImageView view, final Object tag, final Runnable run) {
		url = url.replace(" ", "%20");
		if (view != null) {
			view.setTag(tag);
			view.setImageBitmap(null);
		}

		File file = dcache.getFileCache(md5(url));
		if (file != null && file.exists()) {
			try {
				view.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			} catch (Exception e) {
			}
		}

		downloadImageCache(url, dcache.new RunnableDownCache() {
			@Override
			public void run() {
				if (this.bloque.reply == 0) {
					if (view.getTag().equals(tag)) {
						try {
							view.setImageBitmap(BitmapFactory.decodeFile(bloque.filePath));
						} catch (Exception e) {
						}
					}
				}
				if (run != null)
					run.run();
			}
		});
	}

	public BitmapFactory.Options getBitmapOptions(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the size fields are filled; no pixels are decoded.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return opts;
	}

	public BitmapFactory.Options getBitmapOptionsAsset(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// A failed open or read is swallowed, and the options come back without dimensions from
		// the file.
		try (InputStream in = getAssets().open(path)) {
			BitmapFactory.decodeStream(in, null, opts);
		} catch (IOException e) {
			// Do nothing
		}
		return opts;
	}

	// UPDATE TABLE FROM FILE
	protected void updateTableFromFile(String filename) {
		myLog("Updating... " + filename);
		// Both prefixes are cut by length, 13 for "commonTables/" and 10 for "databases/"; for
		// example "databases/es_foo.xml.gz" gives table "foo" with language "es", and it loads
		// only when "es" is the current language.
		if (filename.startsWith("commonTables/")) {
			String table = filename.substring(13).replace(".xml", "");
			myLog("TABLE: " + table);
			DBAdapter.me.fillTable(table, CustomActivity.assetPath + "commonTables", true);
		} else if (filename.startsWith("databases/")) {
			String table = filename.substring(10).replace(".xml.gz", "").replace(".xml", "");
			String lang = table.substring(0, 2);
			myLog("TABLE: " + table + " LANG:" + lang + " MLANG:" + mLang);
			table = table.substring(3);
			if (lang.equals(mLang)) {
				DBAdapter.me.fillTable(table, CustomActivity.assetPath + "databases/" + mLang, true);
			}
		}
	}
}
