/*
 * Shows the lecturer's agenda start screen: two tiles that open the weekly view and the full
 * lesson list, plus a header with the current week's date range. Every time the fragment resumes
 * it starts a ThreadDownloadEventiDocente for Common.userId and puts up a wait dialog. A receiver,
 * registered only between onStart and onStop, listens for the "ACTION_DATA_DOWNLOADED" broadcast.
 * It shows the carried error text as a toast when the download failed, and it dismisses the dialog
 * in every case.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.synchronization.ThreadDownloadEventiDocente;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FragmentAgendaDocente extends Fragment {

    private View lezioniTutteButton;
    private View lezioniSettimanaButton;

    private DataBroadcastReceiver dataReceiver;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_agenda_docente, container, false);

        lezioniSettimanaButton = rootView.findViewById(R.id.button_lezioni_settimana);
        lezioniTutteButton = rootView.findViewById(R.id.button_lezioni_tutte);

        // The shared layout's back button is hidden and made unclickable, so it neither shows nor
        // takes taps on this screen.
        Button btn = (Button) rootView.findViewById(R.id.buttonback);
        btn.setVisibility(View.INVISIBLE);
        btn.setClickable(false);

        TextView view = (TextView) rootView.findViewById(R.id.textView_detail2);

        TextView separator = (TextView) rootView.findViewById(R.id.separator);
        separator.setText(getString(R.string.tuttiMieiEventi));

        view.setText(getString(R.string.tutti_eventi));

        view = (TextView) rootView.findViewById(R.id.textView_detail);
        view.setText(getCurrentWeek());

        // The receiver is only created here; it stays inactive until onStart registers it.
        dataReceiver = new DataBroadcastReceiver();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Cell_border comes from resources, so whether the tiles get a border can differ between
        // device configurations.
        boolean border = getResources().getBoolean(R.bool.Cell_border);

        lezioniSettimanaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Do something in response to button
                onClickLezioniSettimana(v);
            }
        });

        lezioniTutteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Do something in response to button
                onClickLezioniTutte(v);
            }
        });

        // Optional cell border
        if (border) {
            lezioniSettimanaButton.setBackgroundResource(R.drawable.background_with_border);
            lezioniTutteButton.setBackgroundResource(R.drawable.background_with_border);
        }
    }

    public void onClickLezioniSettimana(View view){
        Common.all = true;
        startActivity(new Intent(getActivity(), ActivitySettimanaDocente.class));
    }

    public void onClickLezioniTutte(View view){

        startActivity(new Intent(getActivity(), ActivityListLezioniDocente.class));
    }

    /**
     * Builds "dal <start> al <start + 6 days>", with dates formatted in the UI locale. DAY_OF_WEEK
     * is 1 on Sunday, so on a Sunday the calendar first steps to Monday and the header shows the
     * coming week. Example: on Wednesday 10, with Monday as the first weekday, the header runs
     * from Monday 08 to Sunday 14.
     */
    private String getCurrentWeek(){
        SimpleDateFormat mFormat = new SimpleDateFormat("dd MMMM yyyy", getResources().getConfiguration().locale);

        String current_week = getString(R.string.dal) + " ";
        Calendar c1 = Calendar.getInstance(); // today

        int day_of_week = c1.get(Calendar.DAY_OF_WEEK);
        if(day_of_week == Calendar.SUNDAY)
            c1.add(Calendar.DAY_OF_MONTH, 1);

        c1.setTime(c1.getTime());
        // Moves within the same week to the default locale's first weekday, so the start day
        // depends on the locale, for example Sunday instead of Monday.
        c1.set(Calendar.DAY_OF_WEEK, Calendar.getInstance().getFirstDayOfWeek());

        current_week += mFormat.format(c1.getTime()) + " " + getString(R.string.al) + " ";
        c1.add(Calendar.DAY_OF_MONTH, 6);

        current_week += mFormat.format(c1.getTime());
        return current_week;
    }

    /**
     * Registro il receiver
     */
    @Override
    public void onStart() {
        super.onStart();
        // The action string must match the one the sender broadcasts. Registering here is paired
        // with unregistering in onStop, so the receiver runs only while the fragment is started.
        getActivity().registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
    }

    /**
     * Stoppo il receiver
     */
    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(dataReceiver);
        // The broadcast is no longer heard: the dialog goes, and onResume downloads again.
        showProgressDialog(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the pushed activities starts a new download
        // and a new wait dialog.
        updateAgenda();
    }

    public void updateAgenda(){
        ThreadDownloadEventiDocente td = new ThreadDownloadEventiDocente(getActivity(), Common.userId);
        td.start();
        showProgressDialog(true);
    }

    public void showProgressDialog(boolean show){
        if (show){
            progressDialog = ProgressDialog.show(getActivity(),
                    "", getString(R.string.attendere));
            // A cancelable dialog lets the user close it with back without waiting for the
            // broadcast.
            progressDialog.setCancelable(true);
        }
        else if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * Receiver che chiude la schermata di attesa al termine del download
     */
    private class DataBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras default to false and -1, so a broadcast without them is treated as a
            // failure.
            boolean value = intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false);
            int type_data = intent.getIntExtra("DOWNLOADED_OBJECT",-1);

            if(!value){
                CharSequence errorMessages = intent.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE");
                Toast toast = Toast.makeText(getActivity(), errorMessages, Toast.LENGTH_LONG);
                toast.show();
            }
            else{
                switch (type_data){
                    case 0:
                        downloadFinished();
                        break;
                }
            }
            // The wait dialog is closed on success and on failure, whatever type_data holds.
            showProgressDialog(false);
        }
    }

    private void downloadFinished(){

    }
}
