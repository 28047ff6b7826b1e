/*
 * Runs the splash screen: timed logo fades and a background pan run on the UI thread while a
 * worker thread unpacks bundled data, fills the database and starts a full sync. Both paths post
 * runStep4, which opens Inicio only once fillDone and splashDone are both true, so whichever
 * finishes last triggers the move; until the data is ready it shows a progress bar. As sync
 * observer, updatedFileSignal applies each changed file to the tables, and numUpdates counts
 * updates in progress so the worker can wait for them.
 */
package com.aldemex.ng.mgb;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevan.mgb.R;
import com.aldemex.communications.apps.MGB.MGBConnectivityFacade;
import com.aldemex.communications.storage.SynchronizationObserver;
import com.aldemex.ng.mgb.helper.FileBundleBootstrappingHelper;
import com.aldemex.ng.mgb.helper.LanguageHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.ZipDecompress;
import org.syrorel.utils.svg.SVGView;

public class Main extends CustomActivity implements SynchronizationObserver {

	ImageView logo1;
	ImageView logo2;
	ImageView logohome;
	FrameLayout logo1cont;
	TextView logo1txt;
	ImageView fondo;	
	Context mContext;

	/**
	 * Screen density in dpi from onCreate; static, so it holds the value set by the last instance
	 * created.
	 */
	public static int density = 0;
	
	public static int scrWidth = 0;
	public static int scrHeight = 0;
	int fWidth;
	int fHeight;
	
	/**
	 * One object for the whole run, so every sync thread counts on, and locks, the same one.
	 */
	final AtomicInteger numUpdates = new AtomicInteger();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		this.currentLayout = R.layout.main;
		super.onCreate(savedInstanceState);
		mContext = this;
		
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.densityDpi;
		
		logo1cont = (FrameLayout) findViewById(R.id.logo1cont);
		logo1txt = findTextViewById(R.id.logo1txt);
		logo1 = (ImageView) findViewById(R.id.logo1);
		logo2 = (ImageView) findViewById(R.id.logo2);
		fondo = (ImageView) findViewById(R.id.fondo);
		logohome = (ImageView) findViewById(R.id.logohome);

		logo1txt.setVisibility(View.GONE);
		logo1.setImageResource(R.drawable.splash_tf);
		logo2.setImageResource(R.drawable.splash_gug);
		logo2.bringToFront();
		logo1cont.bringToFront();
		
		Display display = getWindowManager().getDefaultDisplay();
		scrWidth = display.getWidth();
		scrHeight = display.getHeight();
		
		fHeight = scrHeight;
		// Background keeps a 1490:960 ratio at full screen height, e.g. height 1280 gives
		// 1280*1490/960 = 1986 after integer truncation.
		fWidth = fHeight * 1490 / 960;		
		fondo.setLayoutParams(new FrameLayout.LayoutParams(fWidth, fHeight));
		
		new Thread() {
			public void run() {
				// fillDone is cleared at the start and set only after the fill, the sync start and
				// SVG setup have returned.
				fillDone = false;
				this.setPriority(Thread.MIN_PRIORITY);
				
				// Unzips data.zip from assets into assetPath only when assetPathStatic does not
				// exist yet.
				if (!new File(assetPathStatic).exists()) {
					ZipDecompress zip = new ZipDecompress("data.zip", assetPath);
					zip.unzipFromAsset(context);
				}
				
				DBAdapter.me.fillBD();
				
				// Synchronize database with server
				MGBConnectivityFacade cFacade = MGBConnectivityFacade.getInstance(mContext, MGBConstants.SERVER_END_POINT, assetPath);
				FileBundleBootstrappingHelper.bootstrapBundleFiles(cFacade, context);
				cFacade.checkRegistration();
				String language = LanguageHelper.getLanguage(cFacade);
				// The observer is set before synchronizeAll so that its file signals reach
				// updatedFileSignal.
				cFacade.getSyncManager().setSyncObserver(Main.this);
				cFacade.synchronizeAll(language);
				
				SVGView.initialize(context);
				fillDone = true;
				
				// Wait until pending table updates have finished
				while (numUpdates.get() != 0) {
				}
				handler.post(runStep4);
			}
		}.start();

		// The splash chain starts 2 s after onCreate; each step posts the next 2 s after its fade
		// ends.
		handler.postDelayed(runStep1, 2000);
	}

	Runnable runStep1 = new Runnable() {
		public void run() {
			splashDone = false;
			Animation anim = AnimationUtils.loadAnimation(context,R.anim.fade_out);
			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					handler.postDelayed(runStep2, 2000);
				}
			});

			logo1cont.startAnimation(anim);
		}
	};

	Runnable runStep2 = new Runnable() {
		public void run() {
			logo2.bringToFront();
			logo1cont.clearAnimation();
			// Reuses logo1 for the second logo and shows its caption, while logo2 fades out.
			logo1.setImageResource(R.drawable.logo_bbk);
			logo1txt.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					handler.postDelayed(runStep3, 2000);
				}
			});

			logo2.startAnimation(anim);
		}
	};

	Runnable runStep3 = new Runnable() {
		public void run() {
			logo2.setVisibility(View.GONE);
			Animation anim = AnimationUtils.loadAnimation(context,R.anim.fade_out);
			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					logo1cont.setVisibility(View.GONE);
				}
			});	
			
			// Moves the background left by its width minus the screen width, so its right edge
			// ends at the screen's right edge: a 1986-wide background on a 720 screen moves 1266
			// px over 8 s and stays there.
			TranslateAnimation tanim = new TranslateAnimation(0, -fondo.getWidth() + scrWidth, 0, 0);
			tanim.setDuration(8000);
			tanim.setFillAfter(true);
			tanim.setFillEnabled(true);
			
			tanim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// splashDone is set only after the pan ends, not after the logo fade.
					splashDone = true;
					handler.post(runStep4);
				}
			});			

			logo1cont.startAnimation(anim);
			fondo.startAnimation(tanim);
			
			
		}
	};
	
	Runnable runStep4 = new Runnable() {		
		public void run() {
			// Posted once by the worker and once after the pan; only the call that finds both
			// flags true opens Inicio, and clearing splashDone stops a later call from opening it
			// again.
			if(fillDone && splashDone){
				splashDone = false;
				finishing = false;
				startActivity(Inicio.class);
			}
			if(!fillDone){
				// Reached when the pan ends before the data is ready; the worker's later post then
				// opens Inicio.
				findViewById(R.id.progressBarSplash).setVisibility(View.VISIBLE);
			}
		}
	};
	
	boolean fillDone = false;
	boolean splashDone = false;
	
	@Override
	public void updatedFileSignal(String filePath) {
		// Incrementing and decrementing inside the lock means a zero count seen by the worker
		// leaves no update running, and calls from several sync threads run one at a time.
		synchronized(numUpdates){
			numUpdates.incrementAndGet();
			Log.i("Update", "fileName: " + filePath);
			updateTableFromFile(filePath);
			numUpdates.decrementAndGet();
		}
	}

	@Override
	public void fileNotExist(String filePath) {
		
	}

	@Override
	public void endOfSyncronization(int numberOfFiles) {
		
	}

	@Override
	public void syncronizationError(char errorCode) {
		
	}

	@Override
	public void upTodateSignal(String updateFilePath) {
		
	}

	@Override
	public void endOfSyncronizationDownload(int numberOfFiles, int numberOfDownloads, int numberOfErrorsInDownload) {
		
	}
}
