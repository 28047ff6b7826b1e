/*
 * Shows a calendar screen: a month grid of 42 day cells starting on Monday, and a ViewPager of
 * event cards for the selected day that a Timer advances every five seconds. The selected day
 * lives in currDay, currMonth and currYear, and the highlighted cell in currView. calCurrent
 * always sits on the first day of the shown month. inicializaCalendar must set calCurrent before
 * inicializaMonthDays draws the grid. inicializaMonthDays ends in populateList, which loads the
 * matching rows from the "eventos" table into the adapter. The synchronization callbacks reload
 * the list when the events file changes.
 */
package com.aldemex.ng.mgb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrorel.compat.Compatibility;
import com.bellevan.mgb.R;
import com.aldemex.communications.apps.MGB.MGBConnectivityFacade;
import com.aldemex.communications.storage.SynchronizationObserver;
import com.aldemex.ng.mgb.helper.LanguageHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syrorel.utils.DBAdapter;

public class AgendaCalendar extends CustomActivity implements SynchronizationObserver{

LinearLayout llCalendar;
/**
 * Months are zero-based Calendar values, so January is 0.
 */
int currDay, currMonth, currYear;
/**
 * calFirst is the month shown at start, and calLast is three months later. calLast can exceed 11
 * and is compared against a month that is shifted by 12 after a year wrap.
 */
int calFirst, calLast;
/**
 * Six rows of seven cell ids in row order, so index i is the i-th day counted from the Monday that
 * opens the grid.
 */
private static final int rDay[] = new int[] {
	R.id.txt_day11, R.id.txt_day12, R.id.txt_day13, R.id.txt_day14, R.id.txt_day15, R.id.txt_day16, R.id.txt_day17,
	R.id.txt_day21, R.id.txt_day22, R.id.txt_day23, R.id.txt_day24, R.id.txt_day25, R.id.txt_day26, R.id.txt_day27,
	R.id.txt_day31, R.id.txt_day32, R.id.txt_day33, R.id.txt_day34, R.id.txt_day35, R.id.txt_day36, R.id.txt_day37,
	R.id.txt_day41, R.id.txt_day42, R.id.txt_day43, R.id.txt_day44, R.id.txt_day45, R.id.txt_day46, R.id.txt_day47,
	R.id.txt_day51, R.id.txt_day52, R.id.txt_day53, R.id.txt_day54, R.id.txt_day55, R.id.txt_day56, R.id.txt_day57,
	R.id.txt_day61, R.id.txt_day62, R.id.txt_day63, R.id.txt_day64, R.id.txt_day65, R.id.txt_day66, R.id.txt_day67,
};
/**
 * Header cells in display order, Monday first.
 */
private static final int rDNames[] = new int[] {
	R.id.txt_dayname1, R.id.txt_dayname2, R.id.txt_dayname3, R.id.txt_dayname4, R.id.txt_dayname5, R.id.txt_dayname6, R.id.txt_dayname7,
};
/**
 * Cell currently drawn white on black, or null when no cell in the shown month is selected.
 */
TextView currView;
Calendar calCurrent;

MyPagerAdapter adapter;
ViewPager vpager;
ImageView arrow1,arrow2;

Context mContext;
private Timer slideTimer=null;
private SlideTimerTask slideTimerTask = null;
/**
 * Index of the event page on screen. It is reset to 0 whenever the list is rebuilt.
 */
private int currentPage=0;

@Override
public void onCreate(Bundle savedInstanceState) {
	currentLayout = R.layout.agenda_calendario;
	thisActivityName = R.string.CALENDAR_SCREEN_TITLE;
	tip_name = "help_calendar_calendar.txt";
	mContext = this;
	super.onCreate(savedInstanceState);
	
	if(savedInstanceState == null)
	{
		getIntent().getExtras();
	}
	
	setFooterIcon(1);
	
	arrow1 = (ImageView)findViewById(R.id.arrow1);
	arrow2 = (ImageView)findViewById(R.id.arrow2);
	// arrow2 is only updated once a page is selected.
	arrow1.setVisibility(currentPage==0?View.GONE:View.VISIBLE);
	
	llCalendar = (LinearLayout)findViewById(R.id.calendario);
	TextView tv = findTextViewById(R.id.txt_back);
	tv = findTextViewById(R.id.txt_tab1);
	tv = findTextViewById(R.id.txt_tab2);
	setTextViewFont(llCalendar);
	// day names start on Monday
	for(int i=1;i<=rDNames.length;i++) {
		// getDayOfWeekString takes Calendar constants from 1 for Sunday to 7 for Saturday; the
		// name is then given an upper-case first letter.
		String name = DateUtils.getDayOfWeekString(i, DateUtils.LENGTH_SHORT);
		name = Character.valueOf(name.charAt(0)).toString().toUpperCase()
				+ name.substring(1);
		// (i+5)%7 maps Monday (2) to cell 0, Saturday (7) to cell 5 and Sunday (1) to cell 6.
		tv = (TextView) llCalendar.findViewById(rDNames[(i+5)%7]);
		tv.setText(name);
	}

	vpager = (ViewPager)findViewById(R.id.vpager);
	adapter = new MyPagerAdapter();
	vpager.setAdapter(adapter);
	vpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
		public void onPageScrollStateChanged(int state) {}
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		public void onPageSelected(int num) {
			currentPage = num;
			arrow1.setVisibility(currentPage==0?View.GONE:View.VISIBLE);
			arrow2.setVisibility(currentPage==adapter.getCount()-1?View.GONE:View.VISIBLE);
		}
		
	});
	
	findViewById(R.id.bot_back).setOnClickListener(new View.OnClickListener(){public void onClick(View v) { myFinish(true);	}});
	findViewById(R.id.bot_tab1).setOnClickListener(new View.OnClickListener(){public void onClick(View v) { myFinish(false); Compatibility.Activity_overridePendingTransition(AgendaCalendar.this,R.anim.fade_in, R.anim.fade_out); }});
	
	inicializaCalendar();
}

@Override
protected void onResume() {
	// startTimer does nothing if a timer is already running, so a resume after populateList
	// schedules only one.
	startTimer();
	super.onResume();
}

@Override
protected void onStop(){
	// Sliding stops while the screen is not visible and starts again in onResume.
	stopTimer();
	super.onStop();
}

@Override
protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
}

/**
 * Set only on Mondays outside July and August, where a click shows a warning instead of selecting
 * the day.
 */
View.OnClickListener ocl_monday = new View.OnClickListener() {
	public void onClick(View v) {
		showDialog(getString(R.string.CALENDAR_MONDAY_WARNING));
	}
};

/**
 * Restores the previous cell to black on white, highlights the clicked one, and reloads events for
 * the new day. currYear is kept as it was.
 */
View.OnClickListener ocl_day = new View.OnClickListener() {
	public void onClick(View v) {
		if(!v.equals(currView)) {
			if(currView!=null) {
				currView.setTextColor(0xff000000);
				currView.setBackgroundColor(0xffffffff);
			}
			currView = (TextView)v;
			currView.setTextColor(0xffffffff);
			currView.setBackgroundColor(0xff000000);
			currDay = Integer.parseInt(currView.getText().toString());
			// The tag holds the cell's zero-based month, stored by inicializaMonthDays.
			currMonth = (Integer)currView.getTag();
			populateList();
		}
	}
};

/**
 * Steps back one month, still on day 1. currDay is kept, so the grid highlights and loads the same
 * day number in the new month if it is selectable there.
 */
View.OnClickListener ocl_prev = new View.OnClickListener() {
	public void onClick(View v) {
		calCurrent.add(Calendar.MONTH, -1);
		currMonth = calCurrent.get(Calendar.MONTH);
		currYear = calCurrent.get(Calendar.YEAR);
		if(currView!=null) {
			currView.setTextColor(0xff000000);
			currView.setBackgroundColor(0xffffffff);
			currView = null;
		}
		inicializaMonthDays();
	}
};

View.OnClickListener ocl_next = new View.OnClickListener() {
	public void onClick(View v) {
		calCurrent.add(Calendar.MONTH, 1);
		currMonth = calCurrent.get(Calendar.MONTH);
		currYear = calCurrent.get(Calendar.YEAR);
		if(currView!=null) {
			currView.setTextColor(0xff000000);
			currView.setBackgroundColor(0xffffffff);
			currView = null;
		}
		inicializaMonthDays();
	}
};

/**
 * Registers this screen as the sync observer and starts syncing the events subset for the current
 * language; changed files arrive later through updatedFileSignal.
 */
private void inicializaCalendar() {
	MGBConnectivityFacade cFacade = MGBConnectivityFacade.getInstance(mContext, "http://sync.example/server", CustomActivity.assetPath);
	cFacade.getSyncManager().setSyncObserver(this);
	cFacade.synchronizeDatabasesSubset(LanguageHelper.getLanguage(), "eventos");

	calCurrent = new GregorianCalendar();
	currDay = calCurrent.get(Calendar.DAY_OF_MONTH);
	currMonth = calCurrent.get(Calendar.MONTH);
	currYear = calCurrent.get(Calendar.YEAR);
	// inicializaMonthDays relies on calCurrent being on the 1st to compute how many days of the
	// previous month lead the grid.
	calCurrent.set(Calendar.DAY_OF_MONTH, 1);
	calFirst = calCurrent.get(Calendar.MONTH);
	calLast = calFirst+3;
	inicializaMonthDays();
}

private void inicializaMonthDays() {
	int month = calCurrent.get(Calendar.MONTH);
	// DAY_OF_WEEK runs from 1 (Sunday) to 7. (d+5)%7 turns it into the number of days between
	// Monday and the 1st. For example, a 1st on Wednesday (4) gives (4+5)%7 = 2.
	int weekday = (calCurrent.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	// Negated so the clone steps back to that Monday; 0 means the month already starts on Monday.
	if(weekday>0) weekday = -weekday;
	((TextView)findViewById(R.id.txt_month)).setText(DateUtils.getMonthString(month,DateUtils.LENGTH_LONG).toUpperCase()+" "+calCurrent.get(Calendar.YEAR));
	// A clone is walked across the 42 cells so calCurrent stays on the 1st.
	Calendar cal = (Calendar)calCurrent.clone();
	
	cal.add(Calendar.DAY_OF_MONTH, weekday);
	for(int i=0;i<rDay.length;i++) {
		int cald = cal.get(Calendar.DAY_OF_MONTH);
		int calm = cal.get(Calendar.MONTH);
		TextView tv = (TextView)llCalendar.findViewById(rDay[i]);
		tv.setText(""+cald);
		tv.setTag(calm);
		// Cells from the previous or next month are grey and ignore clicks.
		if(calm!=month) {
			tv.setTextColor(0xffaaaaaa);
			tv.setOnClickListener(null);
		} else {
			if(cal.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY && calm!=Calendar.JULY && calm!=Calendar.AUGUST) {
				tv.setTextColor(0xff808080);	// gris oscuro
				tv.setOnClickListener(ocl_monday);
			} else {
				tv.setOnClickListener(ocl_day);
				// Matches the remembered selection, so the selected day stays highlighted after
				// the grid is redrawn.
				if(currMonth==calm && currDay==cald) {
					currView = tv;
					tv.setTextColor(0xffffffff);
					tv.setBackgroundColor(0xff000000);
				} else {
					tv.setTextColor(0xff000000);
					tv.setBackgroundColor(0xffffffff);
				}
			}
		}
		cal.add(Calendar.DAY_OF_MONTH, 1);
	}
	// This unwraps a December-to-January step. For example, with calFirst = 10 (November),
	// February (1) becomes 13, which equals calLast, so the next arrow is disabled.
	if(month < calFirst) month+=12;
	ImageView iv = (ImageView)findViewById(R.id.flecha1);
	// The back arrow works only after the first allowed month. A disabled arrow gets the "2"
	// drawable and no listener.
	if(month>calFirst) {
		iv.setImageResource(R.drawable.flechacalendario_izquierda);
		iv.setOnClickListener(ocl_prev);
	} else {
		iv.setImageResource(R.drawable.flechacalendario_izquierda2);
		iv.setOnClickListener(null);
	}
	iv = (ImageView)findViewById(R.id.flecha2);
	if(month<calLast) {
		iv.setImageResource(R.drawable.flechacalendario_derecha);
		iv.setOnClickListener(ocl_next);
	} else {
		iv.setImageResource(R.drawable.flechacalendario_derecha2);
		iv.setOnClickListener(null);
	}
	populateList();
}

private void populateList() {
	Date d1,d2;
	// The bounds are one second after midnight and 23:59:59 of the selected day. They are passed
	// as epoch milliseconds for comparison with the stored columns. Results are ordered by
	// importancia, highest first.
	d1 = new GregorianCalendar(currYear, currMonth, currDay, 0, 0, 1).getTime();
	d2 = new GregorianCalendar(currYear, currMonth, currDay, 23, 59, 59).getTime();
	//eventos con fechainicio_app antes del inicio del día y fechafin_app despues del final del día
	JSONArray json = DBAdapter.me.getRowsByWhere(
		"eventos", "fechainicio_app<=" + d1.getTime() + " AND fechafin_app>=" + d2.getTime(), "importancia DESC");
	// The adapter list is replaced, then the pager returns to the first card before the pages are
	// rebuilt.
	adapter.add(json);
	currentPage=0;
	vpager.setCurrentItem(currentPage);	
	
	adapter.notifyDataSetChanged();
	startTimer();
}

private class MyPagerAdapter extends PagerAdapter{
	ArrayList<Holder> list = null;
	LayoutInflater inflate = null;
	
	public MyPagerAdapter(){
		inflate = LayoutInflater.from(context);
		list = new ArrayList<Holder>();
	}
	public int getCount() {return list.size();}
	/**
	 * Builds one event card from the holder at position and adds it to the pager.
	 */
	public Object instantiateItem(View collection, int position) {
		final View view = inflate.inflate(R.layout.item_agenda_cal, (ViewGroup)collection, false);
		Holder h = list.get(position);
		view.setBackgroundColor(h.color);
		ImageView iv = (ImageView)view.findViewById(R.id.idesc_img);
		// Download image and store it in cache
		downloadImageCache(h.image, iv, Integer.valueOf((int) h.id));
		iv.setOnClickListener(ocl_image);
		iv.setOnTouchListener(otl_image);
		AgendaCalendar.this.setTextViewHTML(findTextViewById(view,R.id.idesc_tipo), h.tipo);
		AgendaCalendar.this.setTextViewHTML(findTextViewById(view,R.id.idesc_titulo),h.titulo);
		AgendaCalendar.this.setTextViewHTML(findTextViewById(view,R.id.idesc_fecha),h.fecha);
		((ViewPager) collection).addView(view);
		return view;
	}
	public void destroyItem(View collection, int position, Object view) { ((ViewPager) collection).removeView((View) view); }
	/**
	 * The cast means the object handed back from instantiateItem must be a FrameLayout.
	 */
	@Override public boolean isViewFromObject(View view, Object object) { return view == (FrameLayout) object; }
	// Pages are rebuilt from the list when it changes, so a new day's events replace the shown ones
	@Override public int getItemPosition(Object object) { return POSITION_NONE; }
	@Override public void finishUpdate(View view) {}
	@Override public void restoreState(Parcelable state, ClassLoader loader) {}
	@Override public Parcelable saveState() { return null; }
	@Override public void startUpdate(View container) {}

	/**
	 * Touching an image stops automatic sliding until the next onResume or populateList. Returning
	 * false still lets the click through.
	 */
	View.OnTouchListener otl_image = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			stopTimer();
			return false;
		}
	};

	View.OnClickListener ocl_image = new View.OnClickListener() {
		public void onClick(View v) {
			// The event id is read from the image view's tag.
			Intent intent = new Intent(context, FichaEvento.class);
			intent.putExtra("id", (Integer)v.getTag());
			intent.putExtra("fromAct", getString(R.string.CALENDAR_SCREEN_TITLE));
			startActivity(intent);
		}
	};

	
	/**
	 * Rebuilds the holders from query rows. Integer.decode accepts forms such as "#336699" or
	 * "0x336699", and the OR makes the color opaque, giving 0xff336699. An empty or malformed
	 * color makes decode throw.
	 */
	public void add(JSONArray json) {
		list.clear();
		for(int i=0;i<json.length();i++){
			Holder h = new Holder();						
			JSONObject item = json.optJSONObject(i);
			
			h.id = item.optLong("_id");
			h.color = Integer.decode(item.optString("color"))|0xff000000;
			h.tipo = item.optString("categoria", "");
			h.titulo = item.optString("titulo", "");
			h.fecha = item.optString("fecha", "");
			//obtenemos la primera imagen
			h.image = item.optString("imagenes","");
			// The imagenes value is passed to firstId. The matching imagenes row supplies
			// src_grande, which replaces h.image and is fetched early with no target view.
			JSONObject row = DBAdapter.me.getRowByID("imagenes", firstId(h.image)); //id de imagenes
			h.image = row.optString("src_grande");
			downloadImageCache(h.image, null);
			list.add(h);
		}
	};
	
	private class Holder{
		/**
		 * Every holder built in add overwrites this default.
		 */
		int color=0x66805a;
		long id;
		String titulo="";
		String tipo="";
		String image="";
		String fecha="";
	}	
}

/**
 * Runs on the Timer's thread and posts the page change through handler. The page wraps around, so
 * with 3 cards page 2 goes to 0.
 */
protected class SlideTimerTask extends TimerTask {
	public void run() {
		handler.post(new Runnable() {
			public void run() {
				int count = adapter.getCount();
				if (count > 0) {
					currentPage = (currentPage+1)%count;
					vpager.setCurrentItem(currentPage);	
				}
			}
		});
	}
}

/**
 * Milliseconds before the first slide and between later slides.
 */
private static final int SLIDE_TIME = 5000;

private void startTimer()
{
	if (slideTimer==null)
	{
		slideTimer=new Timer();
		slideTimerTask=new SlideTimerTask();
		slideTimer.scheduleAtFixedRate(slideTimerTask,SLIDE_TIME,SLIDE_TIME);
	}
}

private void stopTimer()
{
	if (slideTimer!=null)
	{
		// A cancelled Timer cannot be reused, so the field is nulled and startTimer creates a
		// fresh one.
		slideTimerTask.cancel();
		slideTimer.cancel();
		slideTimer.purge();
		slideTimer=null;
	} 
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back calls myFinish(true) and consumes the event; any other key goes to the superclass.
	boolean handled = false;
	switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
		myFinish(true);
		return true;
	}
	if (!handled) {
		handled = super.onKeyDown(keyCode, event);
	}
	return handled;
}

/**
 * The table is updated first so populateList reads the new rows. The list reloads only for a file
 * whose name contains the language folder followed by "eventos.".
 */
public void updatedFileSignal(String fileName) {
	updateTableFromFile(fileName);	//Update DB accordingly
	if(fileName.contains(mLang+"/"+"eventos.")) {
		populateList();
	}
}

/**
 * These synchronization callbacks take no action on this screen.
 */
public void upTodateSignal(String fileName) {
}

public void fileNotExist(String fileName) {
}

public void syncronizationError(char operationType) {
}

public void endOfSyncronization(int numberOfFiles) {
}

public void endOfSyncronizationDownload(int numberOfFiles, int numberOfDownloads, int numberOfErrorsInDownload) {
}
}
