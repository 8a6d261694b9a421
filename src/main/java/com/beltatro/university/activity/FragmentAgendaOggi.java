/*
 * Shows the week's lessons as six swipeable day pages, Monday to Saturday, each a
 * FragmentLezioniPager built from the matching entry of dates. The week starts from today, or from
 * a day chosen in CalendarDialogBuilder through onDateSet, and the pager opens on that weekday.
 * Pull-to-refresh and every resume run ThreadUpdateAll on a background thread. Back on the main
 * thread, the code reports changed courses and rebuilds every page. The menu also opens the course
 * list or the profiles, and, once calendar permissions are held, copies this week's future lessons
 * into the device's primary calendar.
 */
package com.beltatro.university.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.OrarioNew;
import com.beltatro.university.synchronization.ThreadUpdateAll;
import com.beltatro.university.views.CalendarDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class FragmentAgendaOggi extends Fragment implements CalendarDialogBuilder.OnDateSetListener  {

    private ViewPager viewPager;

    /**
     * Created in onCreateView on the main thread; ReloadData posts its UI work through it from the
     * background thread.
     */
    public Handler new_handler;

    private ActionBar toolbar;

    private int position;

    /**
     * Monday to Saturday of the shown week, each keeping the time of day at which it was computed;
     * the adapter reads it for every page.
     */
    private Date[] dates;

    private SimpleFragmentPagerAdapter adapter;

    private SwipeRefreshLayout swipeContainer;

    /**
     * The number of day pages and the length of dates.
     */
    private final int MAX_DAYS = 6;

    public FragmentAgendaOggi() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_agenda_oggi, container, false);

        dates = new Date[MAX_DAYS];
        int startingFragment = -1;
        Calendar c1 = Calendar.getInstance(); // today

        int day_of_week = c1.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this gives Monday 0 through
        // Saturday 5 and Sunday -1. Example: Thursday (5) gives 3, and stepping back 3 days
        // reaches Monday. A Sunday instead steps forward one day to the next Monday.
        startingFragment = day_of_week - 2;

        if(day_of_week == Calendar.SUNDAY)
            c1.add(Calendar.DAY_OF_MONTH, 1);
        else
            c1.add(Calendar.DAY_OF_MONTH, -startingFragment);

        for(int i = 0; i < dates.length; ++i){

            dates[i] = c1.getTime();
            c1.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Sunday's -1 is clamped, so the pager opens on Monday.
        if(startingFragment < 0) startingFragment = 0;

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        FragmentManager manager = getChildFragmentManager();
        adapter = new SimpleFragmentPagerAdapter(getActivity(), manager);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);

        // Give the TabLayout the ViewPager
        tabLayout.setupWithViewPager(viewPager);

        // The cast requires the host activity to be ActivityHome.
        toolbar = ((ActivityHome)getActivity()).getSupportActionBar();

        toolbar.setTitle(getResources().getString(R.string.eventiSettimana));

        setHasOptionsMenu(true);

        viewPager.setCurrentItem(startingFragment);

        new_handler = new Handler();

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);

        // Extending TabLayoutOnPageChangeListener keeps the tabs in step with the pages. While the
        // pager is being dragged or is settling, pull-to-refresh is switched off so horizontal
        // swipes do not start a refresh; during a running refresh the setting is left alone.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout){
            @Override
            public void onPageScrollStateChanged(int state) {
                if(swipeContainer != null && !swipeContainer.isRefreshing())
                    swipeContainer.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ReloadData();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright);


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates through the activity's menu inflater and hides the search item on this screen.
        getActivity().getMenuInflater().inflate(R.menu.menu_agenda, menu);
        MenuItem search_item = menu.findItem(R.id.search);
        search_item.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a full reload.
        ReloadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_calendar:
                selectDate();
                break;
            case R.id.action_export:
                btnAddToCalendarTouch();
                break;
            case R.id.action_all:
                openTutti();
                break;
            case R.id.action_profilo:
                openProfilo();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openTutti(){
        startActivity(new Intent(getActivity(), ActivityListaInsegnamenti.class));
    }

    public void openProfilo(){
        startActivity(new Intent(getActivity(), ActivityGestioneProfili.class));
    }

    @Override
    public void onDateSet(int y, int m, int d) {
        // A year of 0 returns early and keeps the week currently shown.
        if(y == 0)
            return;

        dates = new Date[MAX_DAYS];
        int startingFragment = -1;
        Calendar c1 = Calendar.getInstance();

        // m goes straight into Calendar.MONTH, so it is zero-based (January is 0).
        c1.set(Calendar.YEAR, y);
        c1.set(Calendar.MONTH, m);
        c1.set(Calendar.DAY_OF_MONTH, d);

        int day_of_week = c1.get(Calendar.DAY_OF_WEEK);
        // Same weekday-to-page mapping and Monday search as in onCreateView.
        startingFragment = day_of_week - 2;

        if(day_of_week == Calendar.SUNDAY)
            c1.add(Calendar.DAY_OF_MONTH, 1);
        else
            c1.add(Calendar.DAY_OF_MONTH, -startingFragment);

        for(int i = 0; i < dates.length; ++i){

            dates[i] = c1.getTime();
            c1.add(Calendar.DAY_OF_MONTH, 1);
        }

        if(startingFragment < 0) startingFragment = 0;

        // Setting the adapter again and notifying it, together with getItemPosition returning
        // POSITION_NONE, drops the old pages so they are rebuilt from the new dates.
        viewPager.setAdapter(adapter);
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(startingFragment);
    }

    public void selectDate() {
        CalendarDialogBuilder.OnDateSetListener setCallBack = this;

        CalendarDialogBuilder cdb;
        // The picker opens on the shown week's Monday when one is set.
        if (dates[0] != null)
            cdb = new CalendarDialogBuilder(getContext(),
                    setCallBack, dates[0].getTime());
        else
            cdb = new CalendarDialogBuilder(
                    getContext(), setCallBack);

        cdb.showCalendar();
    }

    public void btnAddToCalendarTouch(){

        // The SDK string is parsed and compared with M (API 23), where runtime permissions start.
        // Both calendar permissions are needed. Otherwise the fragment requests them with code
        // 12345, so its own onRequestPermissionsResult gets the answer.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                // Permission has already been granted
                AddCalendar();
            } else {
                // Show permission request popup
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 12345);
            }
        }
        else{
            AddCalendar();
        }
    }

    private ArrayList<Insegnamento> getInsegnamenti(boolean tutti){
        ArrayList<Insegnamento> insegnamenti = new ArrayList<>();
        // Gathers the courses to show from every saved schedule, in the order getOrariSalvati
        // returns them.
        for(OrarioNew orario : Common.state.getOrariSalvati())
            insegnamenti.addAll(orario.getInsegnamentiDaMostrare());
        return insegnamenti;
    }

    public void AddCalendar(){

        // The activity is captured before the click so the closing confirmation dialog can be
        // built from it inside the listener.
        final Activity thisActivity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.confermacalendariosettimana));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                ArrayList<Insegnamento> ins = getInsegnamenti(Common.all);
                ContentResolver cr = getActivity().getContentResolver();

                long selectedCalendarID = 0;

                // The first visible primary calendar is used. An id of 0 means none was found, and
                // the click then returns with nothing written and no message.
                String calendarSelection = CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.IS_PRIMARY + " = 1";
                Cursor calendarCursor = cr.query(CalendarContract.Calendars.CONTENT_URI, null, calendarSelection, null, null);
                // Take the first visible primary calendar
                if (calendarCursor != null && calendarCursor.moveToFirst())
                {
                    selectedCalendarID = calendarCursor.getLong(calendarCursor.getColumnIndex(CalendarContract.Calendars._ID));
                }
                if(calendarCursor!=null)
                    calendarCursor.close();

                if (selectedCalendarID == 0)
                    return;

                // Remove existing events first
                for (Insegnamento i : ins) {

                    // Events in the chosen calendar whose title is this course's name are deleted,
                    // whatever their date, and their reminders by event_id are deleted first.
                    // The calendar and the name are passed as selection arguments, and
                    // the exact equals check on the title keeps only exact matches.
                    Uri eventsUri = Uri.parse("content://com.android.calendar/events");
                    String[] projection = new String[] { "calendar_id", "title", "dtstart", "_id" };
                    String name = i.getName();

                    String selection = "((" + "calendar_id" + " = ?) AND (" + "title" + " LIKE ?) )";
                    Cursor cursor = cr.query(eventsUri, projection, selection, new String[] { Long.toString(selectedCalendarID), name }, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String cursorTitle = cursor.getString(1);
                            if (cursorTitle.equals(i.getName())) {
                                // Column 3 is "_id" in the projection above.
                                Uri deleteUri = ContentUris.withAppendedId(eventsUri, Long.valueOf(cursor.getString(3)));
                                Uri remindersUri = Uri.parse("content://com.android.calendar/reminders");
                                //delete reminder
                                cr.delete(remindersUri, "event_id=" + cursor.getString(3), null);
                                //delete data
                                cr.delete(deleteUri, null, null);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();

                    for (Lezione l : i.getLezioni()) {

                        // Only lessons of the shown week's days are copied, whatever the time of
                        // day stored in dates. Example: with dates[0] at Monday 8, 10:30, the
                        // window runs from Monday 8, 00:00 to the end of Saturday 13.
                        Date prev_date = dates[0];
                        Calendar c1 = Calendar.getInstance();
                        c1.setTime(prev_date);
                        c1.add(Calendar.DAY_OF_MONTH, -1);
                        c1.set(Calendar.HOUR_OF_DAY, 24); c1.set(Calendar.MINUTE, 0); c1.set(Calendar.SECOND, 0); c1.set(Calendar.MILLISECOND, -1);
                        prev_date = c1.getTime();

                        c1.add(Calendar.DAY_OF_MONTH, MAX_DAYS);
                        Date next_date = c1.getTime();

                        boolean past;
                        // A lesson starting before now is skipped; if the check throws, the lesson
                        // counts as not past.
                        try {
                            past = l.getStartTime().before(new GregorianCalendar().getTime());
                        } catch (Exception e) {
                            past = false;
                        }

                        if ((l.getStartTime().getTime() > prev_date.getTime()) && (l.getStartTime().getTime() < next_date.getTime()) && !past) {

                            // Create new event
                            ContentValues values = new ContentValues();
                            // The event gets the lesson's start and end in milliseconds and the
                            // course name as title, with no alarm.
                            values.put(CalendarContract.Events.DTSTART, l.getStartTime().getTime());
                            values.put(CalendarContract.Events.DTEND, l.getEndTime().getTime());
                            values.put(CalendarContract.Events.TITLE, i.getName());
                            values.put(CalendarContract.Events.CALENDAR_ID, selectedCalendarID);
                            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                            values.put(CalendarContract.Events.HAS_ALARM, 0);
                            cr.insert(CalendarContract.Events.CONTENT_URI, values);
                        }
                    }
                }
                // The confirmation is shown once the loop ends, even when no lesson fell in the
                // window.
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setTitle(getString(R.string.calendario));
                builder.setMessage(getString(R.string.calendarioaggiuntoconferma));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                    }
                });
                builder.create().show();
            }
                });
        builder.setNegativeButton(getString(R.string.annulla), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Create the AlertDialog
        builder.create();
        builder.show();
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 12345: {

                // Only the first result is checked, which is READ_CALENDAR in the order the
                // permissions were requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted.
                    AddCalendar();
                }
                return;
            }
        }
    }


    /**
     * Pages are created fresh from dates each time the pager asks for one.
     */
    public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /** Context of the app */
        private Context mContext;

        public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);

            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {

            Bundle args = new Bundle();
            args.putInt("position", position);
            // Each page receives its index and its day in milliseconds.
            args.putLong("date", dates[position].getTime());

            FragmentLezioniPager fragment = new FragmentLezioniPager();
            fragment.setArguments(args);

            return fragment;
        }

        public long getItemId(int position){
            // The id is the day's milliseconds plus the index, so it changes when another week is
            // chosen.
            return dates[position].getTime() + position;
        }

        @Override
        public int getCount() {
            // Always six pages, whatever the data.
            return MAX_DAYS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            switch (position) {
                case 0:
                    // Titles are the first three characters of each localized day name; indexes
                    // beyond 5 get null.
                    return this.mContext.getString(R.string.lun).substring(0, 3);
                case 1:
                    return this.mContext.getString(R.string.mar).substring(0, 3);
                case 2:
                    return this.mContext.getString(R.string.mer).substring(0, 3);
                case 3:
                    return this.mContext.getString(R.string.gio).substring(0, 3);
                case 4:
                    return this.mContext.getString(R.string.ven).substring(0, 3);
                case 5:
                    return this.mContext.getString(R.string.sab).substring(0, 3);
                default:
                    return null;
            }
        }

        /**
         * Because every page reports POSITION_NONE, each notifyDataSetChanged from onDateSet or
         * ReloadData recreates all pages.
         */
        @Override
        public int getItemPosition(Object object)
        {
            // Refresh all fragments when data set changed
            return POSITION_NONE;
        }



    }

    public void ReloadData()
    {
        // The spinner is shown before the thread starts and is cleared only in the runnable posted
        // back through new_handler.
        swipeContainer.setRefreshing(true);
        Thread threadUP= new Thread() {
            @Override
            public void run() {
                ThreadUpdateAll update_th = new ThreadUpdateAll(getContext(), Common.state.orariSalvati);
                try {
                    // The update runs off the main thread. Exceptions are printed and swallowed,
                    // so the UI step below is always posted.
                    update_th.execute();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                new_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                        // Each key of modifiche_orario is listed on its own line. The map is set
                        // to null afterwards, even when the activity is gone, so each batch of
                        // changes is reported at most once.
                        if (Common.modifiche_orario != null && Common.modifiche_orario.size() > 0) {
                            if (getActivity()!= null) {
                                AlertDialog.Builder dlb = new AlertDialog.Builder(getActivity());

                                String message_alert = "Le lezioni dei seguenti insegnamenti hanno subito delle modifiche:\n";
                                Iterator it = Common.modifiche_orario.entrySet().iterator();

                                while (it.hasNext()) {
                                    Map.Entry pair = (Map.Entry) it.next();
                                    message_alert += "\t- " + pair.getKey() + "\n";
                                }

                                dlb.setMessage(message_alert).setTitle("Ci sono state modifiche");
                                AlertDialog dialog = dlb.create();

                                dialog.show();
                            }
                                Common.modifiche_orario = null;
                        }
                        // Rebuilds every day page so they show the updated schedules.
                        adapter.notifyDataSetChanged();
                        swipeContainer.setRefreshing(false);
                    }
                });
            }
            };
        threadUP.start();
    }

    public void ReloadEnded() {}

}
