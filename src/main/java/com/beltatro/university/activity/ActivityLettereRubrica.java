/*
 * Shows a grid of initial letters for browsing a staff directory, plus a text search, and opens
 * ActivityRubrica with either the chosen letter or the typed text. The letter list is filled
 * asynchronously: onStart registers DataBroadcastReceiver and, while the grid is empty,
 * updateRooms starts ThreadDownloadLettere and shows a progress dialog. When an
 * ACTION_DATA_DOWNLOADED broadcast reports success, downloadFinished replaces the grid's adapter
 * with one over Common.lettere. The adapter field is shared by onStart, the click listener and
 * downloadFinished, so each sees whichever adapter is current.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.synchronization.ThreadDownloadLettere;

import java.util.ArrayList;

public class ActivityLettereRubrica extends Fragment {

    ArrayAdapter<String> adapter;
    private EditText searchText;
    private ProgressDialog progressDialog;
    private DataBroadcastReceiver dataReceiver;
    private GridView gridLettere;
    private ArrayList<String> characterArrayList;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is created once here so that onStart and onStop register and unregister the
        // same instance.
        dataReceiver = new DataBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_rubrica_lettere, container, false);
        // The grid starts on an empty list, which is what makes onStart's adapter.isEmpty() check
        // start the first download.
        characterArrayList = new ArrayList<String>();

        TextView title = (TextView) rootView.findViewById(R.id.textView_title);
        gridLettere = (GridView) rootView.findViewById(R.id.gridview);
        Button searchButton = (Button) rootView.findViewById(R.id.search_button);
        searchText = (EditText) rootView.findViewById(R.id.search_edittext_cerca);

        title.setText(R.string.cerca_docente);

        adapter = new ArrayAdapter<String>(getActivity(), R.layout.cell_letter_layout, characterArrayList);
        gridLettere.setAdapter(adapter);
        gridLettere.setPadding(0, 0, 0, 0);
        gridLettere.setHorizontalSpacing(0);
        gridLettere.setVerticalSpacing(0);

        gridLettere.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The click reads the adapter field at click time, so after downloadFinished swaps
                // adapters it reads the downloaded letters; the first character of the lower-cased
                // cell text is sent, e.g. a cell "B" sends 'b' as the char extra "Iniziale".
                char c = adapter.getItem(position).toLowerCase().charAt(0);
                Intent intent = new Intent(getActivity(), ActivityRubrica.class);
                intent.putExtra("Iniziale",c);
                startActivity(intent);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String Stringa = searchText.getText().toString();
                // Searches need at least three characters: "ab" only shows the toast, while "abc"
                // opens ActivityRubrica with the extra "Stringa".
                if(Stringa.length()>=3){
                    Intent intent = new Intent(getActivity(), ActivityRubrica.class);
                    intent.putExtra("Stringa",Stringa);
                    startActivity(intent);
                }
                else{
                    Toast toast = Toast.makeText(getActivity(),R.string.stringa_ricerca_corta,Toast.LENGTH_LONG);
                    // Text toasts have no view from API 30, and the message view may be absent in
                    // some toast layouts, so centring is applied only when it is found.
                    TextView messaggio = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
                    if (messaggio != null)
                        messaggio.setGravity(Gravity.CENTER);

                    toast.show();
                }

            }
        });

        return rootView;
    }

    public void onResume() {
        super.onResume();
    }

    public void onStart() {
        super.onStart();
        // The receiver listens only between onStart and onStop, so a download that completes while
        // the fragment is stopped is not heard; the download starts once the receiver listens, and
        // again on return until one succeeded.
        getActivity().registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
        if (adapter.isEmpty()) updateRooms();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws, so the two must stay balanced.
        getActivity().unregisterReceiver(dataReceiver);
    }

    public void updateRooms() {

        String request_url = getResources().getString(R.string.Rubrica_url_lettere);
        new ThreadDownloadLettere(getActivity(),request_url).start();
        showProgressDialog(true);
    }

    private void downloadFinished() {
        // Rather than refilling the old list, a new adapter is built over Common.lettere and
        // assigned to the field, so later isEmpty checks and clicks use the downloaded data.
        characterArrayList = Common.lettere;
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.cell_letter_layout, characterArrayList);
        gridLettere.setAdapter(adapter);
        showProgressDialog(false);
    }

    private class DataBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing "DOWNLOADED_OK_VALUE" extra counts as a failure, and the toast then shows
            // the text from "ACTION_CONNECTION_ERROR_VALUE".
            Boolean downloaded = intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false);

            if (!downloaded) {
                CharSequence message = intent.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE");
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            else{
                downloadFinished();
            }

            // Runs on both outcomes, so the dialog is also closed after a failed download.
            showProgressDialog(false);

        }

    }

    public void showProgressDialog(boolean show) {

        if (show) {
            // Each show creates a new dialog and keeps only the latest in the field, so a hide
            // call can dismiss only that one; it is cancelable, so the user can close it before
            // the broadcast arrives.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.attendere));
            progressDialog.setCancelable(true);
        } else {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

}
