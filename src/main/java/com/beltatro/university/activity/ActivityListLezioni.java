/*
 * Lists the lessons of one course for one student number, with counters for lessons held and
 * lessons attended and a per-lesson row showing both. onCreate reads the course codes, course name
 * and student number from the intent, then calls UpdateLezioni, which shows a blocking dialog and
 * runs LoadLezioniTask. That task runs the ThreadDownloadPresenzeBadge download off the main
 * thread and, back on the main thread, reads the student's entries from Common.lezioni, rebuilds
 * the lessons list and counters, and installs a new AdapterLezioni. A swipe on the list repeats
 * the same load. Tapping a row opens ActivityDettaglioLezioneBadge with that lesson.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Lezioni_Presenze;
import com.beltatro.university.synchronization.ThreadDownloadPresenzeBadge;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityListLezioni extends AppCompatActivity {

    ListView tab_lezioni;
    String codice_corso, nome_corso, matricola;
    ArrayAdapter<Lezioni_Presenze> lezioneArrayAdapter;
    ArrayList<Lezioni_Presenze> lezioni;
    ArrayList<String> corsi;
    LoadLezioniTask task;
    /**
     * Counts of attended and held lessons, reset and recomputed on every load in onPostExecute.
     */
    int  presenze,svolte;
    private ProgressDialog loadingDialog;
    private SwipeRefreshLayout swipeContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_lezioni);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);

        // At least one course code is required, since the first one is read as codice_corso; the
        // whole list is still passed to the download.
        corsi = (ArrayList<String>) getIntent().getSerializableExtra("Corso_Codice");
        codice_corso = corsi.get(0);
        nome_corso = (String) getIntent().getSerializableExtra("Corso_Nome");
        matricola = (String) getIntent().getSerializableExtra("Matricola");

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        // The course name, held and attended columns each get a third of the screen width, e.g.
        // 360 px each on a 1080 px wide display.
        TableRow.LayoutParams  lparam = new TableRow.LayoutParams(width/3, TableRow.LayoutParams.MATCH_PARENT);
        TextView corso = (TextView) findViewById(R.id.nome_corso);
        LinearLayout layout_svolte = (LinearLayout) findViewById(R.id.Layout_svolte);
        LinearLayout presenza = (LinearLayout) findViewById(R.id.Layout_presenze);

        corso.setLayoutParams(lparam);
        layout_svolte.setLayoutParams(lparam);
        presenza.setLayoutParams(lparam);
        corso.setVisibility(View.GONE);

        RelativeLayout valori = (RelativeLayout)findViewById(R.id.layout_nome_colonne);
        // The column header row stays hidden until a load produces at least one lesson.
        valori.setVisibility(View.GONE);

        tab_lezioni = (ListView) findViewById(R.id.listView_lezioni);
        lezioni = new ArrayList<Lezioni_Presenze>();

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeLezioni);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe starts the same load as the first one; onPostExecute turns the spinner
                // off.
                UpdateLezioni();
            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright);

        UpdateLezioni();

        myToolbar.setTitle(nome_corso);
        setSupportActionBar(myToolbar);

        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        getSupportActionBar().setHomeActionContentDescription("Back");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(this.getResources().getColor(R.color.main_darker));
        }

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    public void onClickBack(View v){
        finish();
    }

    private Date stringToDate(String aDate,String aFormat) {

        // Returns null for null text; the ParsePosition form of parse also returns null instead of
        // throwing when the text does not match the pattern.
        if(aDate==null) return null;
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat simpledateformat = new SimpleDateFormat(aFormat);
        return simpledateformat.parse(aDate, pos);

    }

    public void UpdateLezioni(){

        // The dialog is not cancelable, so the user waits for the load; onPostExecute dismisses it
        // on every outcome.
        loadingDialog = ProgressDialog.show(this, "", getString(R.string.attendere2));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // A new task is made on each call because an AsyncTask instance can be executed only once.
        task = new LoadLezioniTask();
        task.execute((Void[]) null);
    }

    /**
     * Has the View parameter of a click handler so that a view can trigger a reload directly.
     */
    public void AggiornaDati(View view){
        UpdateLezioni();
    }

    //TASK PER CARICARE LE LEZIONI
    private class LoadLezioniTask extends AsyncTask<Void, Void, Boolean> {

        private boolean working = false;

        @Override
        protected Boolean doInBackground(Void... params) {
            working = true;
            // The download runs synchronously inside doInBackground; any exception it throws is
            // swallowed and reported as false.
            ThreadDownloadPresenzeBadge thread = new ThreadDownloadPresenzeBadge(getApplicationContext(),matricola,corsi);

            try {
                return thread.execute();
            } catch (Exception e) {
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            working = false;
            presenze = 0;
            svolte = 0;
            // Counters and list are cleared before parsing so that repeated loads never add to the
            // earlier results.
            lezioni.clear();

            try{
                if (loadingDialog!=null) {
                    loadingDialog.dismiss();
                }

                // Results are read from the shared Common.lezioni keyed by student number, only
                // after a download that succeeded: a failed one leaves older results there.
                if (!result)
                    throw new Exception();
                JSONArray lezioni_independent = Common.lezioni.getJSONArray(matricola);
                JSONObject lezione_object;

                for(int i=0;i<lezioni_independent.length();i++){

                    lezione_object = lezioni_independent.getJSONObject(i);

                    boolean isSvolta = false;
                    boolean isPresente = false;

                    // Flags count only when the text is exactly "1": with three lessons whose
                    // svolta values are "1", "1", "0" and Presenza values "1", "0", "0", the
                    // screen shows 2 held and 1 attended.
                    if(lezione_object.getString("svolta").equals("1")){
                        svolte++;
                        isSvolta = true;
                    }

                    if(lezione_object.getString("Presenza").equals("1")){
                        presenze++;
                        isPresente = true;
                    }

                    // Start and end stay as text here and are parsed only when a row is drawn.
                    Lezioni_Presenze presenza = new Lezioni_Presenze(lezione_object.getString("inizio"),lezione_object.getString("fine"),isPresente,isSvolta,lezione_object.getString("Timestamp"),lezione_object.getString("Modulo"));
                    lezioni.add(presenza);
                }

            }catch(Exception e)
            {
                // On a failed download or a parse error the list is shown empty and the user is
                // told.
                lezioni.clear();
                Toast.makeText(ActivityListLezioni.this, R.string.update_error, Toast.LENGTH_SHORT).show();
            }

            // A fresh adapter is built on every load; it copies the list, so later clears of
            // lezioni do not change the rows already shown.
            lezioneArrayAdapter = new AdapterLezioni(getApplicationContext(), R.layout.list_cell_presenza_lezione, lezioni);

            tab_lezioni.setAdapter(lezioneArrayAdapter);

            TextView presenze_text = (TextView) findViewById(R.id.n_lezioni_presenza);
            TextView svolte_text = (TextView) findViewById(R.id.n_lezioni_svolte);

            presenze_text.setText(Integer.toString(presenze));
            svolte_text.setText(Integer.toString(svolte));

            RelativeLayout valori = (RelativeLayout)findViewById(R.id.layout_nome_colonne);

            swipeContainer.setRefreshing(false);

            if (lezioni.size()>0) {
                valori.setVisibility(View.VISIBLE);
            } else {
                valori.setVisibility(View.GONE);
                // The counters are forced back to "0" here because a parse error partway through
                // the loop can leave partial sums in presenze and svolte even though the list was
                // cleared.
                presenze_text.setText("0");
                svolte_text.setText("0");
            }

        }

        protected boolean isWorking(){
            return working;
        }
    }

    private class AdapterLezioni extends ArrayAdapter<Lezioni_Presenze> {

        /**
         * Private copy of the lessons that getCount and getItem read, decoupling the shown rows
         * from the lezioni field.
         */
        private ArrayList<Lezioni_Presenze> listToShow;

        public AdapterLezioni(Context context, int layoutResourceId, ArrayList<Lezioni_Presenze> lezioni) {

            super(context, layoutResourceId, lezioni);
            listToShow = new ArrayList<Lezioni_Presenze>(lezioni);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // Recycled rows are reused and new ones are inflated only when none is offered.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_cell_presenza_lezione, null);
            }
            Lezioni_Presenze lezione = lezioneArrayAdapter.getItem(position);

            // Both times use the pattern yyyy-MM-dd HH:mm:ss; a start of 09:30:00 and an end of
            // 11:00:00 give the line "Dalle 09:30 alle 11:00". The weekday and month names follow
            // the default locale.
            Date inizio = stringToDate(lezione.inizio,"yyyy-MM-dd HH:mm:ss");
            Date fine = stringToDate(lezione.fine,"yyyy-MM-dd HH:mm:ss");

            DateFormat formatter = new SimpleDateFormat("HH:mm");
            String data = new SimpleDateFormat("EEEE").format(inizio)+" "+new SimpleDateFormat("dd MMMM yyyy").format(inizio);
            String orario = "Dalle " +formatter.format(inizio)+" alle "+formatter.format(fine);

            TextView giorno = (TextView) v.findViewById(R.id.textView_lezione);
            giorno.setText(data);

            TextView orario_view = (TextView) v.findViewById(R.id.textView_orario);
            orario_view.setText(orario);

            // Both branches set an icon, so a recycled row never keeps the held or attended mark
            // of the lesson it showed before.
            if(lezione.isSvolta()){
                ImageView image = (ImageView) v.findViewById(R.id.immagine_presenza_1);
                image.setImageResource(R.drawable.checkmark);
            }
            else{
                ImageView image = (ImageView) v.findViewById(R.id.immagine_presenza_1);
                image.setImageResource(R.drawable.delete);
            }

            if(lezione.isPresente()){
                ImageView image = (ImageView) v.findViewById(R.id.immagine_presenza_2);
                image.setImageResource(R.drawable.checkmark);
            }
            else{
                ImageView image = (ImageView) v.findViewById(R.id.immagine_presenza_2);
                image.setImageResource(R.drawable.delete);
            }

            // The list's click listener is reassigned on each row draw; it reads the current
            // adapter field and sends the lesson as the "Presenza" extra, which requires
            // Lezioni_Presenze to be Serializable or Parcelable.
            tab_lezioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    Intent intent = new Intent(ActivityListLezioni.this, ActivityDettaglioLezioneBadge.class);
                    intent.putExtra("Presenza",lezioneArrayAdapter.getItem(position));
                    startActivity(intent);

                }
            });

            return v;
        }

        @Override
        public int getCount() {
            // Counts come from the private copy, not from the list given to the superclass.
            return listToShow.size();
        }

        @Override
        public Lezioni_Presenze getItem(int position) {
            return listToShow.get(position);
        }

    }

}
