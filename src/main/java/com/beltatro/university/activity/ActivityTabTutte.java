/*
 * Shows teachings as the groups of an expandable list, with each teaching's lessons as its
 * children. The teachings come from every saved timetable or only from the current one, chosen by
 * Common.all. Tapping a child stores its teaching and lesson in Common before opening the detail
 * screen. The add-to-calendar button asks for confirmation first. Then, for each teaching, it
 * deletes the events in calendar 1 whose title is that teaching's name and inserts one event for
 * each lesson that has not started yet.
 */
package com.beltatro.university.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.OrarioNew;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Screen state is limited to the list and its adapter; everything else is read from Common when
 * needed.
 */
public class ActivityTabTutte extends Activity {

	// --------------------------------------------------------------------------------------------------------------------
	// FIELDS
	// --------------------------------------------------------------------------------------------------------------------
	private AdapterList 	listAdapter;
	private ExpandableListView 	list;
	// --------------------------------------------------------------------------------------------------------------------
	// ACTIVITY'S EVENTS
	// --------------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_tutte);
		
		list = (ExpandableListView) findViewById(R.id.tabTutteList);
		// The adapter keeps the list it is given, and group and child positions index straight
		// into it. That is why the click handler below can map positions back to objects.
		listAdapter = new AdapterList(getInsegnamenti(Common.all), 	R.layout.list_cell_child_timetable, R.layout.list_cell_group_timetable);
		list.setAdapter(listAdapter);
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The Intent carries no extras, so the chosen teaching and lesson reach the detail
				// screen only through these two Common fields. They must be set before
				// startActivity.
				Common.insegnamento = listAdapter.getGroup(groupPosition);
				Common.lezione      = listAdapter.getChild(groupPosition, childPosition);
				startActivity(new Intent(ActivityTabTutte.this, ActivityDettaglioLezione.class));
				return false;
			}
		});
		
		// With Common.all the layout's own separator and title are kept. Otherwise the separator
		// shows the current timetable's label, and the title reads as lessons or exams depending
		// on Common.course.
		if (!Common.all) {
			TextView separator = (TextView) findViewById(R.id.separator);
			separator.setText(Common.currentOrario.getEtichetta());
			TextView title = (TextView) findViewById(R.id.textView1);
			if (Common.course) {
				title.setText(R.string.tutteLezioni);
			} else {
				title.setText(R.string.tuttiAppelli);
			}
		}
	}
	
	/**
	 * Takes the tapped view as its parameter but never reads it. No calendar work happens unless
	 * the positive button is pressed.
	 */
	public void btnAddToCalendarTouch(View v) {

		final Context context      = this;
		final Activity mainAct     = this;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getString(R.string.confermacalendariotutti))
		       .setPositiveButton(getString(R.string.ok),
		    	new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		
		    		    // The list is rebuilt when the user confirms, from the same source the
		    		    // adapter used.
		    		    ArrayList<Insegnamento> insegnamenti =  getInsegnamenti(Common.all);
		        		ContentResolver cr = getContentResolver();
		        		
		        		for (Insegnamento i : insegnamenti) {
		        			Uri uri = Uri.parse("content://com.android.calendar/events");
		        			// Column order in the projection matters: index 1 is TITLE and index 3
		        			// is _ID, as read below. SQLite LIKE with no wildcard still ignores
		        			// ASCII case and treats % and _ in the name as wildcards, so matches
		        			// are checked again below for exact equality.
		        			Cursor cur = cr.query(uri, new String[]{CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events._ID},
		        					"((" + CalendarContract.Events.CALENDAR_ID + " = 1) AND (" + CalendarContract.Events.TITLE + " LIKE ?) )",
		        			    new String[] { i.getName() }, null);
		        			if (cur != null) {
			        			if (cur.moveToFirst()) {
				        				do {
				        					if (cur.getString(1).equals(i.getName())) {
				        						// The event URI is built from the content URI plus
				        						// the _ID read from column 3.
				        						Uri eventUri = ContentUris.withAppendedId(uri, Long.valueOf((cur.getString(3))));
				        						// The event's reminders are deleted first, then the
				        						// event itself.
				        						cr.delete(Uri.parse("content://com.android.calendar/reminders"), CalendarContract.Reminders.EVENT_ID + "=" + cur.getString(3)       , null);
				        						cr.delete(eventUri     , null, null);
				        					}
				        				} while (cur.moveToNext());
				        			}
			        			// Old events are removed before any insert, so running this twice
			        			// does not duplicate entries. For example, if 5 lessons were added
			        			// earlier and 2 of them are now past, a rerun leaves only the 3
			        			// upcoming ones.
			        			cur.close();
		        			}
		        			for (Lezione l : i.getLezioni()) {
								// If the date comparison throws, the flag stays false and the
								// lesson is handled as upcoming.
								boolean isPassedDate = false;
								try {
									isPassedDate = l.getStartTime().before(new GregorianCalendar().getTime());
								} catch (Exception e) {									
								}
	        		        	if (!isPassedDate){
		        					ContentValues event = new ContentValues();
									event.put(CalendarContract.Events.DTSTART, l.getStartTime().getTime());
									event.put(CalendarContract.Events.DTEND  , l.getEndTime().getTime());
									event.put(CalendarContract.Events.TITLE  , i.getName());
									// Calendar id 1 is the same id the query above filters on, so
									// a later run finds and replaces these events.
									event.put(CalendarContract.Events.CALENDAR_ID, 1);
									// The calendar provider requires an event time zone on insert;
									// the device default is used.
									event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
									cr.insert(CalendarContract.Events.CONTENT_URI, event);
	        		        	}
		        			}
		        		}
		        		
		    			// The result dialog appears only after every teaching has been processed,
		    			// and its OK button only closes it.
		    			AlertDialog.Builder builder = new AlertDialog.Builder(mainAct);
		    		    builder.setTitle(getString(R.string.calendario));
		    		    builder.setMessage(getString(R.string.calendarioaggiuntoconferma));
		    		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		        public void onClick(DialogInterface dialog, int id) {
		    		        }
		    		    });
		    		   
		    		    AlertDialog alert = builder.create();
		    		    alert.show();
		        	}

		       })
		       .setNegativeButton(getString(R.string.annulla), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // User cancelled the dialog
		           }
		       });
		// Create and show the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();	
	}


	/** Restituisce tutti gli insegnamenti se all=true, altrimenti restituisce solo quelli relativi alla tabella corrente*/
	private ArrayList<Insegnamento> getInsegnamenti(boolean all) {
		
		// With all set, the saved timetables' teachings are concatenated in order. A teaching
		// shown by two timetables appears twice, and no saved timetables gives an empty list.
		ArrayList<Insegnamento> insegnamenti;
		
		if (!all) {
			insegnamenti = Common.currentOrario.getInsegnamentiDaMostrare();
		} else {
			insegnamenti = new ArrayList<Insegnamento>();
			
			for (OrarioNew t : Common.state.getOrariSalvati()) {
				insegnamenti.addAll(t.getInsegnamentiDaMostrare());
			}
		}
		
		return insegnamenti;
	}
	
	/**
	 * Closes the screen with no result set.
	 */
	public void onClickBack(View view) {
		finish();
	}
	
	
	/**
	 * Groups are Insegnamento and children are their Lezione list. Both ids are plain positions.
	 */
	private class AdapterList extends BaseExpandableListAdapter {
		private ArrayList<Insegnamento> insegnamenti;
		private int layoutId_item;
		private int layoutId_group;

		public AdapterList(ArrayList<Insegnamento> insegnamenti,
				int layoutId_item, int layoutId_group) {
			this.layoutId_item = layoutId_item;
			this.layoutId_group = layoutId_group;
			this.insegnamenti = insegnamenti;
		}

		public Lezione getChild(int groupPosition, int childPosition) {
			return insegnamenti.get(groupPosition).getLezioni().get(childPosition);
		}

		/**
		 * The id is the child's position, so it is unique only inside its group.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		public int getChildrenCount(int groupPosition) {
			return insegnamenti.get(groupPosition).getLezioni().size();
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// A row is inflated only when there is no recycled view. A recycled row keeps its old
			// texts, colours and visibilities, which is why every branch below sets them both
			// ways.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) ActivityTabTutte.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(layoutId_item, null);
			}
			
			Lezione child = getChild(groupPosition, childPosition);
			// titolo
			TextView titolo = (TextView) convertView.findViewById(R.id.titolo);
			// An empty title hides the field instead of leaving a blank line.
			if (!child.getTitolo().equals("")) {
				titolo.setVisibility(View.VISIBLE);
				titolo.setText(child.getTitolo());
			} else {
				titolo.setVisibility(View.GONE);
			}

			TextView utilizzatori = (TextView) convertView
					.findViewById(R.id.utilizzatori);
			// A boolean resource decides whether teachers are shown at all. Surnames are joined
			// with ", " and none after the last, so A and B give "<prof> A, <prof> B", where
			// <prof> is the prof string.
			if (getResources().getBoolean(R.bool.docente_in_eventi_settimana)) {
				String docenti = "";
				if (child.getUtilizzatori().size() > 0) {
					utilizzatori.setVisibility(View.VISIBLE);
					
					// Cicliamo tutti i docenti della lezione
					for (int i = 0; i < child.getUtilizzatori().size(); i++) {
						Docente e = child.getUtilizzatori().get(i);
						docenti += getString(R.string.prof) + " " + e.getCognome();
						if (i != (child.getUtilizzatori().size() - 1))
							docenti += ", ";
					}
				} else {
					utilizzatori.setVisibility(View.GONE);
				}
				
				utilizzatori.setText(docenti);
				
			} else {
				utilizzatori.setVisibility(View.GONE);
			}


			// data e orario
			Locale currentLocale = getResources().getConfiguration().locale;

			TextView data_e_tipologia = (TextView) convertView
					.findViewById(R.id.textView_data);
			String data_s = child.getDate2(currentLocale);
			// Capitalises the first character. getDate2 must return at least one character, or
			// substring(0, 1) throws.
			data_s = data_s.substring(0, 1).toUpperCase() + data_s.substring(1);
			
			// For exam periods the exam type is added in brackets after the date.
			if(this.getGroup(groupPosition).isTestPeriod()){
				data_s += " (" + child.getTipoEsame() + ")";
			}
			data_e_tipologia.setText(data_s);


			String ore = getString(R.string.dalle) + " "
					+ child.getStartTimeString(currentLocale) + " "
					+ getString(R.string.alle) + " "
					+ child.getEndTimeString(currentLocale);
			TextView ore_tv = (TextView) convertView
					.findViewById(R.id.textView_ore);
			// Course periods show the time range on this line. Exam periods show the appeal number
			// here and move the time range onto the room line below.
			if(this.getGroup(groupPosition).isCoursePeriod()){
				ore_tv.setText(ore);
			}else{
				ore_tv.setText(getString(R.string.appelloUp) + " " + child.getNumeroAppello());
			}
			
			
			// aula/sede
			String complex = "";
			// An empty room name shows the "room to be defined" text. Otherwise the room name,
			// mapped through Common.getNomeAula, is followed by the site on a second line.
			if (child.getRoomName().length() == 0) {
				complex = getString(R.string.aula) + " " + getString(R.string.aula_definire);
			} else {
				complex = Common.getNomeAula(child.getRoomName()) + "\n" + child.getSede();
			}
	
			TextView textView_aula = (TextView) convertView.findViewById(R.id.textView_aula);
			
			if(this.getGroup(groupPosition).isTestPeriod()){
				textView_aula.setText(ore + ", " + complex);
			}else {
				textView_aula.setText(complex);
			}

			TextView tipologia = (TextView) convertView.findViewById(R.id.textView_tipologia);
			// A cancelled lesson gets a red label with a suffix. The black branch resets rows
			// recycled from a cancelled one.
			if (!child.getTipologia().equals("")) {
				tipologia.setText(child.getTipologia());
				if (child.isAnnullata()) {
					tipologia.setTextColor(Color.RED);
					tipologia.setText(child.getTipologia() + " " + getString(R.string.annullata));
				} else {
					tipologia.setTextColor(Color.BLACK);
				}
				
				tipologia.setVisibility(View.VISIBLE);
			} else {
				tipologia.setVisibility(View.GONE);
			}
			
			// check, qualora la lezione fosse stata già effettuata
			ImageView checkBox = (ImageView) convertView.findViewById(R.id.checkBox1);
			// The tick appears once the lesson's end time is before now. INVISIBLE rather than
			// GONE keeps its space, so rows stay aligned.
			checkBox.setColorFilter(getResources().getColor(R.color.main));
			
			boolean isPassedDate = false;
			try {
				isPassedDate = child.getEndTime().before(new GregorianCalendar().getTime());
			} catch (Exception e) {					
			}
			
			if (isPassedDate) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		@Override
		public Insegnamento getGroup(int groupPosition) {
			return insegnamenti.get(groupPosition);
		}

		public int getGroupCount() {
			return insegnamenti.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) ActivityTabTutte.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(layoutId_group, null);
			}

			Insegnamento group = getGroup(groupPosition);
			TextView name = (TextView) convertView
					.findViewById(R.id.textView_group_name);
			String insegnamento = group.getName();
			String nome = insegnamento;
			// Only the all-timetables view adds a lessons-of or exams-of prefix, because the
			// teachings there come from several timetables.
			if (Common.all) {
				String lezioneDi;
				if (group.isCoursePeriod()) {
					lezioneDi = getString(R.string.lezioneDi);
				} else {
					lezioneDi = getString(R.string.esamiDi);
				}
				
				nome = lezioneDi + " " + insegnamento;
			}
			name.setText(nome);

			TextView teacher = (TextView) convertView
					.findViewById(R.id.textView_group_teacher);
			String docenti = "";
			// A non-null extraFacolta text takes the place of the built teacher list.
			if (group.getExtraFacolta() != null) {
				docenti = group.getExtraFacolta();
			} else {
				for (int i = 0; i < group.getDocenti().size(); i++) {
					Docente e = group.getDocenti().get(i);
					docenti += getString(R.string.prof) + " "+ e.getNomeCompleto();
					if (i != (group.getDocenti().size() - 1))
						docenti += ", ";
				}
			}
			teacher.setText(docenti);

			TextView detail = (TextView) convertView
					.findViewById(R.id.textView_group_detail);
			String detailString = "";
			// Course groups show credits and lesson count, with a fixed phrase when an
			// extraFacolta group has no lessons. Exam groups show the type and the number of
			// appeals, with the first letter capitalised.
			if(group.isCoursePeriod()){
				if(group.getLezioni().size() == 0 && group.getExtraFacolta() != null){
					detailString = group.getCrediti() + " " + getString(R.string.crediti) + ", nessuna lezione presente in questo profilo";
				}else{
					detailString = group.getCrediti() + " " + getString(R.string.crediti) + ", " + group.getLezioni().size() + " " + getString(R.string.lezioni2);
				}
			}else{
				detailString = group.getTipoEsame() + ", " + group.getNumeroAppelli() + " " + getString(R.string.appelli);
				detailString = detailString.substring(0, 1).toUpperCase() + detailString.substring(1);
			}
			detail.setText(detailString);

			ImageView note = (ImageView) convertView
					.findViewById(R.id.icon_note);

			String notaString = group.getNote();
			// The note icon is hidden first and shown only when a note exists, which resets
			// recycled rows.
			note.setVisibility(View.GONE);
			if (notaString != null)
				note.setVisibility(View.VISIBLE);

			return convertView;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
}
