/*
 * Shows the home screen: a ViewPager of event slides read from the database, a help panel that
 * slides up from the bottom, and a server sync when the elapsed-time check fails. onCreate wires
 * the views, fills MyPagerAdapter and may register this activity as the sync observer.
 * updatedFileSignal rebuilds the pages when an eventos file for the current language arrives. A
 * Timer started in onResume advances the pager every SLIDE_TIME milliseconds by posting to
 * handler, and it stops in onStop or as soon as a slide image is touched.
 */
package com.aldemex.ng.mgb;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bellevan.mgb.R;
import com.aldemex.communications.apps.MGB.MGBConnectivityFacade;
import com.aldemex.communications.storage.SynchronizationObserver;
import com.aldemex.ng.mgb.helper.LanguageHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.FileUtils;

public class Inicio extends CustomActivity implements SynchronizationObserver {
    private static final int SLIDE_TIME = 5000;
    /**
     * Order matters: each view's index here becomes its tag, and ocl_botHelp switches on that tag,
     * so index 0 opens help.html, 1 opens credits.html, 2 the video and 3 the store page.
     */
    private static final int[] rHelp = new int[]{
            R.id.help_ayuda, R.id.help_credits, R.id.help_video, R.id.help_rate
    };

    /**
     * Seconds between automatic syncs from this screen: 4*60*60 = 14400, four hours. onCreate
     * starts a sync only when checkElapsedTimePeriod returns false for this value.
     */
    public static int _MAX_ELAPSED_TIME_SECONDS = 4*60 * 60;

    MyPagerAdapter adapter;
    Context mContext;
    ViewPager vpager;
    private Timer slideTimer = null;

    /**
     * Kept beside slideTimer so stopTimer can cancel the task too; a null slideTimer means no
     * timer is running and lets onResume create a fresh one.
     */
    private SlideTimerTask slideTimerTask = null;
    LinearLayout help_ll_menu;
    LinearLayout help_ll_webview;
    View help_root;
    ImageView botInfo;
    ImageView arrow1;
    ImageView arrow2;
    /**
     * Shared by the page listener and SlideTimerTask, so a manual swipe sets where the next
     * automatic advance starts.
     */
    private int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.currentLayout = R.layout.inicio;
        this.tip_name = "help_home.txt";

        this.mContext = this;

        super.onCreate(savedInstanceState);


        arrow1 = (ImageView) findViewById(R.id.arrow1);
        arrow2 = (ImageView) findViewById(R.id.arrow2);
        // Page 0 is the first, so the left arrow starts hidden; arrow2 is not set here and changes
        // only when a page is selected.
        arrow1.setVisibility(currentPage == 0 ? View.GONE : View.VISIBLE);


        botInfo = (ImageView) findViewById(R.id.ihdr_bot_info);


        help_root = findViewById(R.id.help_root);
        help_ll_menu = (LinearLayout) findViewById(R.id.help_ll_menu);
        help_ll_webview = (LinearLayout) findViewById(R.id.help_ll_webview);
        findViewById(R.id.help_close).setOnClickListener(ocl_botInfoClose);

        for (int i = 0; i < rHelp.length; i++) {
            View v = findTextViewById(help_root, rHelp[i]);
            v.setTag(i);
            v.setOnClickListener(ocl_botHelp);
        }

        vpager = (ViewPager) findViewById(R.id.vpager);
        adapter = new MyPagerAdapter();
        // The database is read once here; later refreshes come only through updatedFileSignal.
        adapter.populate();
        vpager.setAdapter(adapter);
        vpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Hides the left arrow on the first page and the right arrow on the last; with a
                // single page both are hidden.
                arrow1.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                arrow2.setVisibility(position == adapter.getCount() - 1 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        botInfo.setOnClickListener(ocl_botInfo);

        // Every help layer starts hidden; ocl_botInfo shows the root and the menu together.
        help_root.setVisibility(View.GONE);
        help_ll_menu.setVisibility(View.GONE);
        help_ll_webview.setVisibility(View.GONE);


        MGBConnectivityFacade cFacade = MGBConnectivityFacade.getInstance(this.mContext, MGBConstants.SERVER_END_POINT, assetPath);
        if (!cFacade.checkElapsedTimePeriod(_MAX_ELAPSED_TIME_SECONDS)) {
            // The observer is registered before synchronizeDatabases so that file signals from
            // this sync reach updatedFileSignal; the timestamp is updated right after the sync
            // call.
            cFacade.getSyncManager().setSyncObserver(this);
            cFacade.synchronizeDatabases(LanguageHelper.getLanguage());
            cFacade.updateTimestamp();
        }


    }

    OnClickListener ocl_botInfo = new OnClickListener() {
        public void onClick(View v) {
            // The panel opens on its menu, never on the web view.
            help_root.setVisibility(View.VISIBLE);
            help_ll_menu.setVisibility(View.VISIBLE);
            help_root.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));
        }
    };

    OnClickListener ocl_botInfoClose = new OnClickListener() {
        public void onClick(View v) {
            closeHelp();
        }
    };

    OnClickListener ocl_botHelp = new OnClickListener() {
        public void onClick(View v) {
            // Tag set in onCreate from the rHelp index. Cases 0 and 1 swap the menu for the web
            // view inside the panel; cases 2 and 3 leave this screen.
            int m = (Integer) v.getTag();

            switch (m) {
                case 0:
                    help_ll_menu.setVisibility(View.GONE);
                    help_ll_webview.setVisibility(View.VISIBLE);
                    setWebView("help.html");
                    break;
                case 1:
                    help_ll_menu.setVisibility(View.GONE);
                    help_ll_webview.setVisibility(View.VISIBLE);
                    setWebView("credits.html");
                    break;
                case 2:
                    Intent vIntent = new Intent(context, Video.class);
                    vIntent.putExtra("uri", getString(R.string.HELP_VIDEO_URL));
                    vIntent.putExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
                    startActivity(vIntent);
                    break;
                case 3:
                    // A market: URI with this app's package name opens its store page; any other
                    // tag value does nothing.
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(goToMarket);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {

        // The null check stops onResume from stacking a second timer; the first advance comes
        // after one full SLIDE_TIME of 5000 ms, then every 5000 ms.
        if (slideTimer == null) {
            slideTimer = new Timer();
            slideTimerTask = new SlideTimerTask();
            slideTimer.scheduleAtFixedRate(slideTimerTask, SLIDE_TIME, SLIDE_TIME);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        stopTimer();
        super.onStop();
    }

    /**
     * Called from onStop and from touching a slide image; after a touch, auto-advance stays off
     * until the next onResume finds slideTimer null and starts a new timer.
     */
    private void stopTimer() {
        if (slideTimer != null) {
            slideTimerTask.cancel();
            slideTimer.cancel();
            slideTimer.purge();
            slideTimer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back is consumed while the panel is open: from the web view it returns to the menu, and
        // from the menu it slides the panel away, so two presses close it from a page.
        if (keyCode == KeyEvent.KEYCODE_BACK && help_root.getVisibility() == View.VISIBLE) {
            closeHelp();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }


    private void setWebView(String name) {
        // The WebView must be the first child of help_ll_webview. Background 0 is fully
        // transparent, and the page is read from assets under html/<mLang>/ with the android_asset
        // base so relative links resolve there.
        WebView browser = (WebView) help_ll_webview.getChildAt(0);
        browser.setBackgroundColor(0);
        browser.loadDataWithBaseURL("file:///android_asset/",
                FileUtils.readAssetTextFile(context, "html/" + mLang + "/" + name),
                "text/html",
                "utf-8",
                null);
    }

    private void closeHelp() {
        if (help_ll_menu.getVisibility() == View.VISIBLE) {
            // The close button is disconnected during the slide-out so further taps cannot start a
            // second animation; onAnimationEnd reconnects it.
            findViewById(R.id.help_close).setOnClickListener(null);
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);
            anim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The root is hidden only when the slide ends so the motion stays visible;
                    // help_ll_menu stays VISIBLE, which the next open relies on.
                    help_root.setVisibility(View.GONE);
                    findViewById(R.id.help_close).setOnClickListener(ocl_botInfoClose);
                }
            });
            help_root.startAnimation(anim);
        }

        if (help_ll_webview.getVisibility() == View.VISIBLE) {
            help_ll_webview.setVisibility(View.GONE);
            help_ll_menu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One page per Holder in list; pages are inflated as the pager asks for them, and their images
     * are sized and decoded once the download cache delivers the file.
     */
    private class MyPagerAdapter extends PagerAdapter {

        /**
         * Per-event values from populate; factor, width, height and imgSample are filled on the
         * first image load and kept, so rebuilt pages skip measuring the file again.
         */
        private class Holder {
            long id;
            int color;
            String tipo = "";
            String titulo = "";
            String fecha = "";
            String image;
            float factor = 0;
            int width;
            int height;
            int imgSample;
        }


        /**
         * One Options object shared by every page: each decode sets inSampleSize on it first. The
         * Options used to measure the file inside the callback is a separate local.
         */
        BitmapFactory.Options opt = new BitmapFactory.Options();

        ArrayList<Holder> list = null;
        LayoutInflater inflate = null;
        /**
         * Page size and its width/height ratio, measured from the first page whose image loads and
         * reused for every page; a vfactor of 0 means not measured yet.
         */
        int vw;
        int vh;
        float vfactor = 0;

        public MyPagerAdapter() {
            inflate = LayoutInflater.from(context);
            list = new ArrayList<Holder>();
        }

        /**
         * Returns false so the touch still reaches ocl_image after the timer stops.
         */
        private OnTouchListener otl_image = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                stopTimer();
                return false;
            }
        };

        private OnClickListener ocl_image = new OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(context, FichaEvento.class);
                // The tag is the event id, cast to int in instantiateItem.
                i.putExtra("id", (Integer) v.getTag());
                startActivity(i);
            }
        };

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public void startUpdate(View collection) {
        }

        @Override
        public Object instantiateItem(View collection, final int position) {
            // Inflated with attachToRoot false; the view is added to the pager by hand below.
            View view = inflate.inflate(R.layout.item_inicio, (ViewGroup) collection, false);

            final Holder h = list.get(position);
            view.setBackgroundColor(h.color);

            final View v = view;
            final ImageView iv = (ImageView) view.findViewById(R.id.idesc_img);
            // The callback captures h, v and iv, so the sizing and decoded bitmap go to the page
            // built in this call; any exception inside it leaves the image empty.
            dcache.add(h.image, md5(h.image), handler, dcache.new RunnableDownCache() {
                public void run() {
                    try {

                        if (h.factor == 0) {
                            BitmapFactory.Options opt = getBitmapOptions(bloque.filePath);
                            float bw = opt.outWidth;
                            float bh = opt.outHeight;

                            h.factor = bw / bh;
                            h.width = opt.outWidth;
                            h.height = opt.outHeight;
                            // Example: a 1280-pixel-wide image with scale 2 gives 1280/640 = 2, so
                            // decoding keeps every second pixel; any image narrower than 320*scale
                            // gives 0, raised to 1.
                            h.imgSample = opt.outWidth / ((int) (320 * scale));
                            if (h.imgSample < 1) h.imgSample = 1;
                        }

                        if (vfactor == 0) {
                            vw = v.getWidth();
                            vh = v.getHeight();
                            vfactor = (float) vw / (float) vh;
                        }

                        // Fit the image to the page while keeping its aspect ratio
                        int vw2 = vw;
                        int vh2 = vh;
                        // Example: page 480x800 (vfactor 0.6), image 1000x500 (factor 2): the
                        // first branch sets width 800*1000/500 = 1600 with full height, centred,
                        // so it extends past the 480-pixel page width. A taller image takes the
                        // full width instead.
                        if (h.factor >= vfactor) {
                            vw2 = (vh2 * h.width) / h.height;
                            vh2 = FrameLayout.LayoutParams.FILL_PARENT;
                        } else {
                            vh2 = (vw2 * h.height) / h.width;
                            vw2 = FrameLayout.LayoutParams.FILL_PARENT;
                        }

                        iv.setLayoutParams(new FrameLayout.LayoutParams(vw2, vh2, Gravity.CENTER));

                        opt.inSampleSize = h.imgSample;
                        Bitmap b = BitmapFactory.decodeFile(bloque.filePath, opt);
                        iv.setImageBitmap(b);

                    } catch (Exception e) {
                    }
                }
            });


            iv.setTag((int) h.id);
            iv.setOnClickListener(ocl_image);
            iv.setOnTouchListener(otl_image);

            setTextViewHTML(findTextViewById(view, R.id.idesc_tipo), h.tipo);
            setTextViewHTML(findTextViewById(view, R.id.idesc_titulo), h.titulo);
            setTextViewHTML(findTextViewById(view, R.id.idesc_fecha), h.fecha);

            ((ViewPager) collection).addView(view);
            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);

        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Compares by identity with the view instantiateItem returned; the cast requires
            // item_inicio's root to be a FrameLayout.
            return arg0 == ((FrameLayout) arg1);
        }

        /**
         * Pages are rebuilt from the list when it changes, so a synced eventos shows at once.
         */
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, not only
            // changed ones.
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * Rebuilds the list from Inicio_getEvents. A null cursor leaves the current list as it
         * was. Null text columns become "", and a null colour defaults to "#ffffff", which
         * Integer.decode reads as hex 0xFFFFFF; colours are made opaque.
         */
        public void populate() {
            Cursor c = DBAdapter.me.Inicio_getEvents();
            if (c != null) {
                list.clear();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    Holder h = new Holder();
                    h.id = DBAdapter.getId(c);

                    String cad = DBAdapter.getStr(c, "color");
                    if (cad == null) cad = "#ffffff";
                    // Example: "#3366cc" decodes to 0x3366CC, and the OR with 0xff000000 gives
                    // 0xFF3366CC.
                    h.color = Integer.decode(cad) | 0xff000000;

                    h.tipo = DBAdapter.getStr(c, "categoria");
                    if (h.tipo == null) h.tipo = "";
                    h.titulo = DBAdapter.getStr(c, "titulo");
                    if (h.titulo == null) h.titulo = "";
                    h.fecha = DBAdapter.getStr(c, "fecha");
                    if (h.fecha == null) h.fecha = "";
                    h.image = DBAdapter.getStr(c, "imagenes");
                    // Only the first id in the comma-separated imagenes column is used; an event
                    // without images shows none. Its src_grande URL has spaces encoded as %20.
                    JSONObject json = DBAdapter.me.getRowByID("imagenes", firstId(h.image));
                    h.image = json.optString("src_grande").replace(" ", "%20");
                    // The download is requested for each event as the list is built, not only when
                    // its page is shown.
                    downloadImageCache(h.image, null);

                    // factor stays 0 here, so the first page load measures the image.
                    h.imgSample = 1;

                    list.add(h);
                    c.moveToNext();
                }
                c.close();
            }
            // DBAdapter.me is closed after every populate, whether or not a cursor came back.
            DBAdapter.me.close();
        }
    }


    @Override
    public void updatedFileSignal(String filePath) {
        updateTableFromFile(filePath);
        // Only eventos files under the current language rebuild the pages; the table update runs
        // for every file first, so populate reads the new rows.
        if (filePath.contains(mLang + "/eventos.")) {
            adapter.populate();
            adapter.notifyDataSetChanged();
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

    protected class SlideTimerTask extends TimerTask {
        @Override
        public void run() {
            // Timer runs on its own thread, so the page change is posted to handler to run on that
            // handler's thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (adapter.getCount() == 0) {
                        currentPage = 0;
                    } else {
                        // Wraps after the last page, e.g. with 3 pages 2 goes to 0; an empty list
                        // keeps the index at 0 and avoids a modulo by zero.
                        currentPage = (currentPage + 1) % adapter.getCount();
                    }
                    vpager.setCurrentItem(currentPage);
                }
            });
        }
    }
}
