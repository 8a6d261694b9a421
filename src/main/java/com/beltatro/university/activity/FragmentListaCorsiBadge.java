/*
 * Lists the courses of the logged-in student, identified by matricola, and opens
 * ActivityListLezioni for the chosen one. onCreateView takes the user from Common or from Store
 * and calls UpdateCorsi. That method shows a progress dialog and starts LoadCorsiTask, which saves
 * the matricola and runs ThreadDownloadCorsiBadge in the background. Back on the UI thread, the
 * task reads Common.corsi under the matricola key into the lists Titolo, Codice and
 * corsiJSONObject. A resource flag then picks which of the two adapters displays them, and a
 * swipe-to-refresh repeats the same load.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadCorsiBadge;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentListaCorsiBadge extends Fragment {

    private UtenteLoggato ul;
    /**
     * Course titles, one per key of the student's course object. Index i here matches index i in
     * Codice.
     */
    ArrayList<String> Titolo;
    /**
     * For each title, the "codice--@--nome" strings of all its entries. The whole inner list is
     * passed as Corso_Codice when a title row is tapped.
     */
    ArrayList<ArrayList<String>> Codice;
    private ListView list_corsi;
    private String matricola;
    private LoadCorsiTask load_corsi;
    ArrayAdapter<String> corsiArrayAdapter;
    ArrayAdapter<JSONObject> corsiArrayAdapterJSONObject;
    /**
     * Every entry of every course, flattened into one list. It is used when percentages are shown.
     */
    ArrayList<JSONObject> corsiJSONObject;
    private ProgressDialog loadingDialog;
    private SwipeRefreshLayout swipeContainer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The in-memory user is used when present; the stored user is loaded only when it is null.
        ul=Common.utenteLoggato;
        if(ul==null) {
            ul = Store.loadUtente(getActivity());
        }
        matricola=ul.getMatricola();

        Titolo = new ArrayList<>();
        Codice = new ArrayList<>();
        corsiJSONObject= new ArrayList<>();


        View view = inflater.inflate(R.layout.view_corsi_studenti, container, false);

        // Get ListView object from xml
        list_corsi = (ListView) view.findViewById(R.id.list_corsi);

        // The position indexes the live Titolo and Codice lists, which are rebuilt together on
        // each load.
        list_corsi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

                Intent i=new Intent(getActivity(), ActivityListLezioni.class);

                i.putExtra("Matricola", matricola);
                i.putExtra("Corso_Codice", Codice.get(position));
                i.putExtra("Corso_Nome", Titolo.get(position));
                startActivity(i);

            }
        });

        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UpdateCorsi();

            }

        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright);

        // The first load starts as soon as the view is built, without waiting for a swipe.
        UpdateCorsi();

        return view;
    }

    /**
     * Creates a new task on each call, since an AsyncTask can run only once. The dialog cannot be
     * cancelled and is dismissed in onPostExecute.
     */
    public void UpdateCorsi(){

        load_corsi = new LoadCorsiTask();
        loadingDialog = ProgressDialog.show(getActivity(),
                "",
                getString(R.string.attendere2));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        load_corsi.execute();

    }

    private class LoadCorsiTask extends AsyncTask<Void, Void, Boolean> {

        private boolean working = false;
        /**
         * Runs off the UI thread. It stores the matricola in the app's private preferences, then
         * downloads; any exception from the download returns false.
         */
        protected Boolean doInBackground(Void... arg0) {

            // salvataggio corsi
            Context activity = getActivity();
            // The preferences file is named after the application package.
            SharedPreferences sp = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor spe;

            spe = sp.edit();
            spe.putString("Matricola", matricola);
            spe.apply();

            working = true;

            ThreadDownloadCorsiBadge TDC=new ThreadDownloadCorsiBadge(getActivity().getApplicationContext(), matricola);

            try {
                return TDC.execute();
            } catch (Exception e) {
                return false;
            }

        }

        /**
         * Runs on the UI thread whether or not the download succeeded. The rows come from
         * Common.corsi, not from result.
         */
        protected void onPostExecute(Boolean result) {
            working = false;

            // The lists are cleared before the try block. If parsing then fails, they are
            // emptied again and the new adapters below show no rows.
            Titolo.clear();
            Codice.clear();
            corsiJSONObject.clear();
            try {

                if(loadingDialog!=null)
                    loadingDialog.dismiss();

                // Ends the swipe spinner, both after a swipe and after the initial load.
                swipeContainer.setRefreshing(false);

                // Expects an object keyed by course title whose values are arrays of entries, each
                // with at least codice and nome. A missing matricola or a malformed entry throws,
                // and the catch below leaves all lists empty.
                JSONObject corsi_tmp = Common.corsi.getJSONObject(matricola);
                Iterator<String> iter = corsi_tmp.keys();

                while (iter.hasNext()) {

                    Object key = iter.next();

                    Titolo.add(key.toString());

                    JSONArray perc_stato = corsi_tmp.getJSONArray(key.toString());

                    ArrayList<String> codici = new ArrayList<>();

                    for (int i = 0; i < perc_stato.length(); i++) {

                        JSONObject object = perc_stato.getJSONObject(i);
                        corsiJSONObject.add(object);
                        // For example, codice "A1" and nome "Analisi" give "A1--@--Analisi".
                        codici.add(object.getString("codice")+"--@--"+object.getString("nome"));
                    }

                    Codice.add(codici);

                    System.out.print(key + " ");
                }

            }catch (Exception e) {
                Titolo.clear();
                Codice.clear();
                corsiJSONObject.clear();
            }

            // The fragment may have left its activity while the download ran.
            if (getActivity() == null)
                return;

            // Both adapters are rebuilt on each load. Each copies its list at this point, so the
            // rows shown stay fixed until the next load.
            corsiArrayAdapter=new AdapterCorsi(getActivity(), R.layout.list_cell_badge, Titolo);
            corsiArrayAdapterJSONObject=new AdapterCorsiJSONObject(getActivity(), R.layout.list_cell_badge, corsiJSONObject);
            // eb_percentuale picks the view: false shows one row per title, true shows one row per
            // entry with percentage and status.
            boolean con_percentuale=getActivity().getResources().getBoolean(R.bool.eb_percentuale);
            if(!con_percentuale)
                list_corsi.setAdapter(corsiArrayAdapter);
            else
                list_corsi.setAdapter(corsiArrayAdapterJSONObject);
        }

        protected boolean isWorking() {
            return working;
        }
    }

    /**
     * Shows one row per course entry with its Percentuale, its nome and a coloured status dot, and
     * handles the click itself.
     */
    private class AdapterCorsiJSONObject extends ArrayAdapter<JSONObject> {
        private ArrayList<JSONObject> listToShow;

        //it stores a copy of the items
        public AdapterCorsiJSONObject(Context context, int textviewid, ArrayList<JSONObject> itemList) {
            super(context, textviewid, itemList);
            // Because of this copy, later clears of corsiJSONObject do not change the rows.
            // getCount and getItem read only the copy.
            listToShow = new ArrayList<>(itemList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no view is offered for recycling. A recycled view is
            // rebound field by field below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_cell_badge, null);
            }
            // corsiArrayAdapterJSONObject is the adapter most recently built, which is this one
            // while it is displayed, so this reads the copied list.
            JSONObject item = corsiArrayAdapterJSONObject.getItem(position);
            try {
                int percentuale=item.getInt("Percentuale");
                String stato=item.getString("Stato");
                final String codice=item.getString("codice")+"--@--"+item.getString("nome");
                final String nome=item.getString("nome");

                TextView testoPercentuale=(TextView) convertView.findViewById(R.id.percentuale);
                testoPercentuale.setText(percentuale+"%");

                TextView corso=(TextView) convertView.findViewById(R.id.textView_group_name);
                corso.setText(item.getString("nome"));

                ImageView frequenza=(ImageView) convertView.findViewById(R.id.stato_frequenza);
                // The dot starts as red_libretto. It turns green_libretto for "frequentante" and
                // #ffdb00 for "in_frequenza"; any other state keeps red_libretto.
                frequenza.setColorFilter(getContext().getResources().getColor(R.color.red_libretto));
                if(stato.equals("frequentante")) {
                    frequenza.setColorFilter(getContext().getResources().getColor(R.color.green_libretto));
                }
                else if(stato.equals("in_frequenza")) {
                    frequenza.setColorFilter(Color.parseColor("#ffdb00"));
                }

                // When eb_con_pallino_colorato is false, the dot is removed from the layout.
                boolean con_pallino_colorato= getActivity().getResources().getBoolean(R.bool.eb_con_pallino_colorato);
                if(!con_pallino_colorato){
                    frequenza.setVisibility(View.GONE);
                }

                // A new listener is set on each bind and captures this entry's single code. The
                // lesson list therefore gets a one-item Corso_Codice list, not every code under a
                // title.
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i=new Intent(getActivity(), ActivityListLezioni.class);

                        i.putExtra("Matricola", matricola);
                        ArrayList<String> items=new ArrayList<>();
                        items.add(codice);
                        i.putExtra("Corso_Codice", items);
                        i.putExtra("Corso_Nome", nome);
                        startActivity(i);                    }
                });

            } catch (Exception e) {
                // A missing key or a wrong type stops binding partway through. The row keeps
                // whatever was set before the failure, and the view is still returned.
                Log.d("JSONCorsi", e.getMessage());
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return listToShow.size(); // Returns total of items in the list
        }

        @Override
        public JSONObject getItem(int position) {
            return listToShow.get(position); // Returns list item at the specified position
        }
    }

    /**
     * Shows one row per course title with the percentage area hidden. Taps go to the ListView item
     * listener set in onCreateView.
     */
    private class AdapterCorsi extends ArrayAdapter<String> {
        private ArrayList<String> listToShow;

        //it stores a copy of the items
        public AdapterCorsi(Context context, int textviewid, ArrayList<String> itemList) {
            super(context, textviewid, itemList);
            // The copy keeps the rows fixed even though Titolo is cleared and refilled on the next
            // load.
            listToShow = new ArrayList<>(itemList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_cell_badge, null);
            }
            // corsiArrayAdapter is the adapter built most recently, which is this one while titles
            // are displayed, so this reads the copied list.
            String item=corsiArrayAdapter.getItem(position);

            View percentuale=convertView.findViewById(R.id.layout_percentuale);
            percentuale.setVisibility(View.GONE);

            TextView corso=(TextView) convertView.findViewById(R.id.textView_group_name);
            corso.setText(item);

            return convertView;
        }

        @Override
        public int getCount() {
            return listToShow.size(); // Returns total of items in the list
        }

        @Override
        public String getItem(int position) {
            return listToShow.get(position); // Returns list item at the specified position
        }
    }



}
