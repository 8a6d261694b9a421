/*
 * Shows a Monday-to-Saturday week of a teacher's events, taken from Common.impegni_docente, and
 * lists the events of one selected day sorted by start time. The week is held in dates, six Date
 * values starting on Monday. The selected day is held in day_selected as a Calendar.DAY_OF_WEEK
 * value, and the two are read together because day_selected minus DIFF indexes dates. Day buttons,
 * horizontal swipes and the date picker all end in loadLessons, which marks the day button,
 * refills the adapter and toggles the empty message. onCreate builds the current week, and
 * onDateSet rebuilds it around a picked date.
 */
package com.beltatro.university.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.views.CalendarDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ActivitySettimanaDocente extends Activity implements CalendarDialogBuilder.OnDateSetListener{

	/**
	 * textMsg is shown in place of the list whenever the selected day has no events.
	 */
	private TextView textDay, textMsg;
	private ListView list;
	private ArrayAdapter<Lezione> adapter;
	/**
	 * One checkbox per weekday, with Monday at index 0 through Saturday at index 5;
	 * selectDayButton leaves only the shown day's box checked.
	 */
	private CheckBox[] btnDays;
	/**
	 * Calendar.DAY_OF_WEEK of the shown day, from MONDAY (2) to SATURDAY (7); only selectDayButton
	 * assigns it.
	 */
	private int day_selected;
	/**
	 * Each entry keeps the time of day at which the week was built, which does not matter because
	 * events are matched by year, month and day only.
	 */
	private Date[] dates;
	private GestureDetector mDetector;
	/**
	 * DIFF turns a DAY_OF_WEEK into an index into dates or btnDays, since Calendar.MONDAY is 2:
	 * Thursday (5) minus 2 gives index 3.
	 */
	private final int MAX_DAYS = 6, DIFF = 2;
	//-------------------------------------------------- BUNDLE
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_oggi);
		textDay = (TextView) findViewById(R.id.textView_day);
		textMsg = (TextView)findViewById(R.id.text);
		mDetector = new GestureDetector(this, new MyGestureListener());

		TextView titolo = (TextView)findViewById(R.id.textView1);
		// all takes precedence over course, and when neither is set the title speaks of exam
		// sessions.
		if(Common.all)
			titolo.setText(getString(R.string.eventiSettimana));
		else if(Common.course)
			titolo.setText(getString(R.string.lezioniSettimana));
		else 
			titolo.setText(getString(R.string.appelliSettimana));

		list = (ListView) findViewById(R.id.list);
		// ---------ADAPTER lezione
		adapter = new ArrayAdapter<Lezione>(this, R.layout.list_cell_day_lesson, new ArrayList<Lezione>()) {	

			@Override
			public View getView(int position, View v, ViewGroup parent) {
				if (v == null) {
					LayoutInflater service = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The convertView is inflated from one of two layouts, chosen by a resource
					// flag.
					if (getResources().getBoolean(R.bool.docente_in_eventi_settimana))
						v = service.inflate(R.layout.list_cell_day_lesson_docente,null);
					else 
						v = service.inflate(R.layout.list_cell_day_lesson,null);
				}
				Lezione lesson = getItem(position);

				Locale l = getResources().getConfiguration().locale;

				/************* set TITOLO ************/
				TextView text_lesson_name = (TextView) v.findViewById(R.id.textView_lezione);
				String testo = getString(R.string.lezioneDi);
				// An empty title falls back to the generic lesson label.
				if(!(lesson.getTitolo()).equals(""))
					text_lesson_name.setText(lesson.getTitolo());
				else
					text_lesson_name.setText(testo);

				/************* set ORARIO ************/
				String orario = getString(R.string.dalle) + " " + lesson.getStartTimeString(l) + " " + getString(R.string.alle)+ " " + lesson.getEndTimeString(l);
				TextView text_ore = (TextView) v.findViewById(R.id.textView_ore);
				text_ore.setText(orario);

				/********* set FRECCIA COLORE *********/
				ImageView arrow = (ImageView)v.findViewById(R.id.arrow);
				// The arrow and the check mark are both tinted with the app's main color.
				arrow.setColorFilter(getResources().getColor(R.color.main));

				/************** check lezione passata ****************/
				ImageView checkBox = (ImageView)v.findViewById(R.id.checkBox1);
				checkBox.setColorFilter(getResources().getColor(R.color.main));	


				// An event counts as past once its start time is before now; if the start time
				// cannot be read, the catch leaves passed false and the mark hidden.
				Calendar c = new GregorianCalendar();
				boolean passed = false;
				try{
					passed = lesson.getStartTime().before(c.getTime());
				} catch (Exception e) {}
				// Both branches set visibility because a recycled row view keeps the state of the
				// row it showed before.
				if(passed) 
					checkBox.setVisibility(View.VISIBLE);
				else
					checkBox.setVisibility(View.INVISIBLE);

				/***************** TEXT AULA  ***************/
				TextView text_docente = (TextView)v.findViewById(R.id.textView_docente);
				String nomeAula = Common.getNomeAula(lesson.getRoomName()) + "\n" + lesson.getSede();
				// With no room name, the to-be-defined text replaces the room and site lines.
				text_docente.setText(lesson.getRoomName().length() == 0 ? getString(R.string.aula_definire) : nomeAula);

				/************* TEXT TIPOLOGIA ****************/
				TextView tipologia = (TextView)v.findViewById(R.id.textView_tipologia);
				// The type is shown in red only when present; GONE rather than INVISIBLE lets the
				// row close up the empty space.
				if(!(lesson.getTipologia()).equals("")) {
					tipologia.setText(lesson.getTipologia());
					tipologia.setVisibility(View.VISIBLE);
					tipologia.setTextColor(Color.RED);
				}
				else tipologia.setVisibility(View.GONE);


				ImageView arrow_icon =  (ImageView)v.findViewById(R.id.arrow);
				// Width and height come from the same dimension, so the arrow is always square.
				arrow_icon.getLayoutParams().height = (int) getResources().getDimension(R.dimen.arrow_heigth);
				arrow_icon.getLayoutParams().width = (int) getResources().getDimension(R.dimen.arrow_heigth);


				return v;
			}
		}; 
		list.setAdapter(adapter);

		btnDays = new CheckBox[MAX_DAYS];
		btnDays[0] = (CheckBox)findViewById(R.id.button_lun);
		btnDays[1] = (CheckBox)findViewById(R.id.button_mar);
		btnDays[2] = (CheckBox)findViewById(R.id.button_mer);
		btnDays[3] = (CheckBox)findViewById(R.id.button_gio);
		btnDays[4] = (CheckBox)findViewById(R.id.button_ven);
		btnDays[5] = (CheckBox)findViewById(R.id.button_sab);

		dates = new Date[MAX_DAYS];
		Calendar c = Calendar.getInstance();	
		// i is today's offset from Monday: on Wednesday (4) it is 2, and moving back 2 days
		// reaches Monday. Sunday (1) gives -1, so that case moves forward one day to the next
		// Monday instead.
		int i = c.get(Calendar.DAY_OF_WEEK) - DIFF; 

		// domenica: si passa al lunedi successivo
		if ((c.get(Calendar.DAY_OF_WEEK)) == Calendar.SUNDAY)
			c.add(Calendar.DAY_OF_MONTH, +1);
		else		
			c.add(Calendar.DAY_OF_MONTH, -i);

		// Steps one day at a time, so the entries run Monday through Saturday.
		for(int j=0; j<dates.length; ++j) {
			dates[j] = c.getTime();
			c.add(Calendar.DAY_OF_MONTH, 1);
		}

		// On Sunday, today is outside the built week, so Monday at index 0 is shown.
		if(i<0)	i=0;
		// select today
		loadLessons(dates[i], Common.all);		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	//-------------------------------------------------- TOUCH
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch reaches the gesture detector before the views handle it, so a swipe over the
		// list is still seen; the event is then dispatched normally.
		mDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	//-------------------------------------------------- TOUCH
	@Override public boolean onTouchEvent(MotionEvent event){
		this.mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
	//-------------------------------------------------- GESTURE on Touch
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		/**
		 * A fling counts as a swipe only if it drifts at most 250 px vertically, travels more than
		 * 120 px horizontally and moves faster than 200 px/s horizontally. Moving right to left
		 * shows the next day, and left to right the previous one. Returning false leaves the event
		 * unconsumed.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
					onLeftSwipe();
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
					onRightSwipe();
			} catch (Exception e) {}
			return false;
		}
	}
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	//-------------------------------------------------- GESTURE on Touch
	private void onRightSwipe() {
		// From Wednesday (4) this loads dates[1], Tuesday. On Monday the index becomes -1, and the
		// resulting exception is absorbed by the catch in onFling, so the day stays the same.
		int i = day_selected-1;
		loadLessons(dates[i-DIFF], Common.all);
	}
	//-------------------------------------------------- GESTURE on Touch
	private void onLeftSwipe() {
		// From Wednesday (4) this loads dates[3], Thursday. On Saturday the index becomes 6, past
		// the end of dates, and the catch in onFling absorbs the exception.
		int i = day_selected+1;
		loadLessons(dates[i-DIFF], Common.all);
	}
	//------------------------------------------------- 
	private void loadLessons(Date selected, boolean all) {
		// Runs first because it also sets day_selected, which swipes and selectDate rely on
		// afterwards.
		selectDayButton(selected);
		adapter.clear();

		ArrayList<Lezione> day_lessons = getLezioniPerGiorno(selected);
		for(Lezione gg : day_lessons)
			adapter.add(gg);	

		adapter.notifyDataSetChanged();	

		list.setVisibility(adapter.getCount() == 0 ? View.INVISIBLE : View.VISIBLE);

		// Outside course mode the empty message becomes the no-exams text; otherwise the text from
		// the layout stays.
		if(!Common.course)
			textMsg.setText(getString(R.string.esami_nessuno));

		// The list and the message have opposite visibility, so exactly one of them shows.
		textMsg.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	//------------------------------------------------- 
	private ArrayList<Lezione> getLezioniPerGiorno(Date date) {
		// Scans every event and keeps those on the same year, month and day as date, ignoring the
		// time of day.
		ArrayList<Lezione> lessons = getLezioni();
		Calendar c_selected = Calendar.getInstance();
		c_selected.setTime(date);

		ArrayList<Lezione> ll = new ArrayList<Lezione>();

		for(Lezione l : lessons) {
			Calendar c_lessons = Calendar.getInstance();
			c_lessons.setTime(l.getStartTime());

			if(c_lessons.get(Calendar.YEAR) == c_selected.get(Calendar.YEAR))
				if(c_lessons.get(Calendar.MONTH) == c_selected.get(Calendar.MONTH))
					if(c_lessons.get(Calendar.DAY_OF_MONTH) == c_selected.get(Calendar.DAY_OF_MONTH))
						ll.add(l);
		}

		// sort ascending
		Collections.sort(ll, new Comparator<Lezione>(){  
			// Sorts ascending by start time, so the earliest event of the day is at the top.
			public int compare(final Lezione object1, final Lezione object2){  
				return object1.getStartTime().compareTo(object2.getStartTime());  
			}
		});

		return ll;
	}
	//------------------------------------------------- 
	private void selectDayButton(Date date) {
		// Clears every box before checking one, so a single day stays marked.
		for(CheckBox c : btnDays)
			c.setChecked(false);

		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int i = c.get(Calendar.DAY_OF_WEEK);
		day_selected = i;
		// date must fall between Monday and Saturday, because a Sunday (1) would give index -1.
		btnDays[i-DIFF].setChecked(true);

		// Shows the full weekday name, day, month name and year in the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy", getResources().getConfiguration().locale);
		textDay.setText(sdf.format(date));
	}
	//------------------------------------------------- 
	public void onClickButtonsDay(View v){
		// Maps the clicked button to its DAY_OF_WEEK, with Monday as the default; for example,
		// button_gio gives THURSDAY (5) and loads dates[3].
		int days = Calendar.MONDAY;
		days = (v.getId() == R.id.button_mar) ? Calendar.TUESDAY : days;
		days = (v.getId() == R.id.button_mer) ? Calendar.WEDNESDAY : days;
		days = (v.getId() == R.id.button_gio) ? Calendar.THURSDAY : days;
		days = (v.getId() == R.id.button_ven) ? Calendar.FRIDAY : days;
		days = (v.getId() == R.id.button_sab) ? Calendar.SATURDAY : days;

		loadLessons(dates[days-DIFF], Common.all);
	}

	//------------------------------------------------------------- gestisco data selezionata dal picker
	public void onDateSet(int year, int month, int day) {
		// A year of 0 counts as no date chosen and leaves the current week as it is.
		if(year == 0)
			return;

		this.dates = new Date[MAX_DAYS];
		// month goes straight into Calendar.MONTH, so it is zero-based; the week is then built
		// with the same Monday rule as in onCreate, using the current time of day.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);	
		int i = c.get(Calendar.DAY_OF_WEEK) - DIFF; 

		if ((c.get(Calendar.DAY_OF_WEEK)) == Calendar.SUNDAY)
			c.add(Calendar.DAY_OF_MONTH, +1);
		else		
			c.add(Calendar.DAY_OF_MONTH, -i);

		for(int j=0; j<this.dates.length; ++j) {
			this.dates[j] = c.getTime();
			c.add(Calendar.DAY_OF_MONTH, 1);
		}		

		if(i<0)	i=0;

		// select the chosen day
		loadLessons(this.dates[i], Common.all);		
	}
	//-------------------------------------------------
	public void selectDate(View view) {
		// Opens the picker on the day currently shown, which day_selected locates in dates.
		Date init_date = dates[day_selected-DIFF];

		CalendarDialogBuilder calendar;
		if (init_date != null)
			calendar = new CalendarDialogBuilder(this, this, init_date.getTime());
		else
			calendar = new CalendarDialogBuilder(this, this);

		calendar.showCalendar();
	}

	//-------------------------------------------------- 
	private ArrayList<Lezione> getLezioni() {
		// Null until a download of the teacher's events has succeeded.
		return Common.impegni_docente == null ? new ArrayList<Lezione>() : Common.impegni_docente;
	}

	//-------------------------------------------------------------
	// button click back
	//-------------------------------------------------------------
	public void onClickBack(View view) {
		finish();
	}
	//-------------------------------------------------------------
	// Schiaccio bottone "add to calendar"
	//-------------------------------------------------------------
	public void btnAddToCalendarTouch(View view) {
		// NIENTE PER I DOCENTI
		return;
	}
}
