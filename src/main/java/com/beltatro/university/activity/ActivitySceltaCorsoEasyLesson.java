/*
 * Lets the user pick a school, degree type, course and teaching period (or year of course, for
 * exam profiles) through four chained spinners, then either saves an exam profile or moves on to
 * choosing teachings. onCreate fetches one JSON tree with Volley and flattens it into two nested
 * maps: albero_label holds the selectable labels and period ids, and cdl_id holds the course ids.
 * Every later step reads those maps. Picking an item in one spinner refills the spinners below it
 * through OnSelectionListener, and each level reads the current selections above it. The toolbar
 * action runs onClickAvanti, which may first ask for a profile name before CreaProfilo reads the
 * four selections back out of the maps.
 */
package com.beltatro.university.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.OrarioNew;
import com.beltatro.university.store.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySceltaCorsoEasyLesson extends AppCompatActivity {

    private Toolbar myToolbar;
    private ProgressDialog progressDialog;
    /**
     * Label tree built from the response: school label, then degree type, then course label, then
     * period label mapped to period id. Only courses that carry pub_periodi get an entry here, so
     * a course without periods never shows in the course spinner. Example: {"Scienze":
     * {"Triennale": {"Fisica": {"Primo semestre": "12"}}}}.
     */
    HashMap<String,HashMap<String,HashMap<String,HashMap<String,String>>>> albero_label;
    /**
     * Parallel tree keyed the same way down to the course label, ending in the course's valore. It
     * also holds courses without pub_periodi, because the id is stored before that check is made.
     */
    HashMap<String,HashMap<String,HashMap<String,String>>> cdl_id;

    private AppCompatSpinner spinnerLaureaTipo;
    private AppCompatSpinner spinnerScuola;
    private AppCompatSpinner spinnerCorso;
    private AppCompatSpinner spinnerCurriculum;
    /**
     * Hides position 0 of its drop-down, where the "Seleziona" placeholder is always added first.
     */
    private CustomArrayAdapter adapterScuola;
    private ArrayAdapter<String> adapterLaureaTipo;
    private ArrayAdapter<String> adapterCorso;
    private ArrayAdapter<String> adapterCurriculum;

    private AppCompatEditText textEtichetta;
    private TableRow rowLaureaTipo;

    /**
     * Profile name typed in the dialog of onClickAvanti; it stays null when CreaProfilo runs
     * directly because page is neither 1 nor 2.
     */
    private String etichetta;

    /**
     * Teaching ids received through the Insegnamenti extra; they are passed on unchanged to the
     * next screen.
     */
    private ArrayList<String> id_insegnamenti_extra=new ArrayList<>();
    /**
     * Value of the Extra intent extra, default 0; it is passed on to the next screen, and any
     * value above zero blanks the toolbar title.
     */
    private int extra=0;
    /**
     * Mode from the Page extra: 1 builds a lesson profile, 2 an exam profile, and any other value
     * (default 0) only chooses a course. It selects the endpoint, the titles and the path taken by
     * onClickAvanti and CreaProfilo.
     */
    public int page=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scelta_corso_el);

        if (getIntent().hasExtra("Page"))
            this.page=getIntent().getIntExtra("Page",0);

        // One listener instance serves the school, degree type and course spinners, telling them
        // apart by comparing the parent view.
        OnSelectionListener mListener=new OnSelectionListener();

        extra=getIntent().getIntExtra("Extra",0);
        if (getIntent().hasExtra("Insegnamenti"))
            id_insegnamenti_extra=getIntent().getStringArrayListExtra("Insegnamenti");


        spinnerScuola=findViewById(R.id.spinner_scuola);
        // Starts empty; items are added only once the network response arrives, with the
        // placeholder first at index 0, which this adapter hides from the drop-down.
        adapterScuola=new CustomArrayAdapter(ActivitySceltaCorsoEasyLesson.this, android.R.layout.simple_spinner_item, new ArrayList<String>(),0);
        adapterScuola.setDropDownViewResource(R.layout.cell_spinner);
        spinnerScuola.setAdapter(adapterScuola);
        spinnerScuola.setOnItemSelectedListener(mListener);
        spinnerScuola.setSelected(false);


        spinnerLaureaTipo=findViewById(R.id.spinner_laureatipo);
        adapterLaureaTipo=new ArrayAdapter<>(ActivitySceltaCorsoEasyLesson.this,android.R.layout.simple_spinner_item);
        adapterLaureaTipo.setDropDownViewResource(R.layout.cell_spinner);
        spinnerLaureaTipo.setAdapter(adapterLaureaTipo);
        spinnerLaureaTipo.setOnItemSelectedListener(mListener);


        spinnerCorso=findViewById(R.id.spinner_corso);
        adapterCorso=new ArrayAdapter<>(ActivitySceltaCorsoEasyLesson.this,android.R.layout.simple_spinner_item);
        adapterCorso.setDropDownViewResource(R.layout.cell_spinner);
        spinnerCorso.setAdapter(adapterCorso);
        spinnerCorso.setOnItemSelectedListener(mListener);


        // The curriculum spinner gets no listener because it is the last level; its selection is
        // read only in CreaProfilo.
        spinnerCurriculum=findViewById(R.id.spinner_curriculum);
        adapterCurriculum=new ArrayAdapter<>(ActivitySceltaCorsoEasyLesson.this,android.R.layout.simple_spinner_item);
        adapterCurriculum.setDropDownViewResource(R.layout.cell_spinner);
        spinnerCurriculum.setAdapter(adapterCurriculum);

        progressDialog=new ProgressDialog(ActivitySceltaCorsoEasyLesson.this);
        progressDialog.setMessage(getResources().getString(R.string.attendere));
        // Stays up until either the response callback or the error callback hides it.
        progressDialog.show();

        RequestQueue rq = Volley.newRequestQueue(this);
        String url="";
        // Page 1 and page 2 each use their own profile endpoint; every other page uses the
        // teaching-period endpoint with the first year of the university's academic year as aa.
        if (page==1)
            url=getResources().getString(R.string.url_agenda)+"api_profilo_aa_scuola_tipo_cdl_pd.php";
        else if (page==2)
            url=getResources().getString(R.string.url_agenda)+"api_profilo_esami_scuola_tipo_cdl.php";
        else
            url=getResources().getString(R.string.url_agenda)+"api_cdl_periodi_didattici.php?aa="+Common.state.getUniversity().getAnno_accademico().split("/")[0];
        // Created before the request is queued, so the callbacks and the selection handlers always
        // find non-null maps.
        albero_label=new HashMap<>();
        cdl_id=new HashMap<>();
        JsonArrayRequest jr = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try{
                    // Walks the array of schools. A school needs elenco_lauree and a degree type
                    // needs elenco_cdl to be kept. Each course adds its label and valore, plus its
                    // period labels and ids when pub_periodi exists.
                    int i; int j=0;
                    for (i=0;i<response.length();i++){
                        JSONObject scuola=response.getJSONObject(i);
                        if (scuola.has("elenco_lauree")){
                            final JSONArray lauree = scuola.optJSONArray("elenco_lauree");
                            if (lauree == null) continue;
                            HashMap<String, HashMap<String, HashMap<String, String>>> laurea_tipo_label = new HashMap<>();
                            HashMap<String, HashMap<String, String>> laurea_tipo_id = new HashMap<>();
                            for (j = 0; j < lauree.length(); j++) {
                                JSONObject laureatipo = lauree.getJSONObject(j);
                                if (!laureatipo.has("elenco_cdl"))
                                    continue;

                                final JSONArray cdl = laureatipo.optJSONArray("elenco_cdl");
                                HashMap<String, HashMap<String, String>> corso = new HashMap<>();
                                HashMap<String, String> corso_id = new HashMap<>();
                                for (int k = 0; k < cdl.length(); k++) {
                                    JSONObject cdl_book = cdl.getJSONObject(k);
                                    // Course labels repeated within one degree type overwrite each
                                    // other, so the last one seen wins.
                                    corso_id.put(cdl_book.getString("label"), cdl_book.getString("valore"));
                                    if (cdl_book.has("pub_periodi")) {
                                        HashMap<String, String> pd = new HashMap<>();
                                        JSONArray periodi_didattici = cdl_book.optJSONArray("pub_periodi");
                                        for (int l = 0; l < periodi_didattici.length(); l++) {
                                            JSONObject periodi_book = periodi_didattici.getJSONObject(l);
                                            pd.put(periodi_book.getString("label"), periodi_book.getString("id"));
                                        }
                                        corso.put(cdl_book.getString("label"), pd);
                                    }

                                }
                                // Keyed by tipo, so a second degree type with the same tipo
                                // replaces the first one's courses.
                                laurea_tipo_label.put(laureatipo.getString("tipo"),corso);
                                laurea_tipo_id.put(laureatipo.getString("tipo"),corso_id);
                            }
                            String scuola_label=scuola.getString("label");
                            // A school labelled "--" or empty is grouped under "Altri corsi";
                            // several such schools share that key, so later ones replace earlier
                            // ones.
                            if(scuola_label.equals("--") || scuola_label.equals(""))
                                scuola_label="Altri corsi";
                            albero_label.put(scuola_label, laurea_tipo_label);
                            cdl_id.put(scuola_label,laurea_tipo_id);
                        }

                    }
                }catch (Exception e){
                    progressDialog.hide();
                }

                // Schools are sorted alphabetically and placed after the placeholder, with "Altri
                // corsi" held back so it can be appended at the end.
                List<String> list = new ArrayList<>(albero_label.keySet());
                Collections.sort(list);
                boolean altro = false;
                adapterScuola.add("Seleziona");
                // "Altri corsi" is always listed last
                for (String s : list) {
                    if (s.equals("Altri corsi")) {
                        altro = true;
                        continue;
                    }
                    adapterScuola.add(s);
                }
                if (altro)
                    adapterScuola.add("Altri corsi");

                // Gives the placeholder an empty subtree, so selecting it yields an empty degree
                // type list instead of a null lookup.
                albero_label.put("Seleziona",new HashMap<String,HashMap<String,HashMap<String,String>>>());
                cdl_id.put("Seleziona",new HashMap<String,HashMap<String,String>>());

                progressDialog.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the maps stay empty and the school spinner gets no items, not
                // even the placeholder.
                progressDialog.hide();
            }
        });

        rq.add(jr);



        myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle(getResources().getString(R.string.configurazione_profili));

        // Any title set further down for page 1 or page 2 replaces this empty title.
        if (extra>0)
            myToolbar.setTitle("");
        setSupportActionBar(myToolbar);

        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setHomeActionContentDescription("Back");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Coloring the status bar needs API 21, hence the version check.
            getWindow().setStatusBarColor(getResources().getColor(R.color.main_darker));
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView label_scuola=(TextView) findViewById(R.id.label_scuola);
        TextView label_laureatipo=(TextView) findViewById(R.id.textView8);
        View row_etichetta=findViewById(R.id.row_etichetta);
        // The label row stays hidden; for pages 1 and 2 the profile name is asked for in a dialog
        // instead.
        row_etichetta.setVisibility(View.GONE);

        label_scuola.setText(getResources().getString(R.string.struttura_lezioni));
        label_laureatipo.setText("");

        if (page==1) {
            myToolbar.setTitle(getResources().getString(R.string.profilo_lezioni));
        }
        else if (page==2) {
            myToolbar.setTitle(getResources().getString(R.string.profilo_esami));
            TextView periodo_didattico=(TextView) findViewById(R.id.Periodo_didattico_label);
            // For exam profiles the fourth spinner is labelled as year of course, though it is
            // still filled from the same fourth level of albero_label.
            periodo_didattico.setText("Anno di corso");
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }


    /**
     * For lesson and exam profiles, shows a dialog asking for a profile name before CreaProfilo
     * runs. For any other page it goes straight to CreaProfilo, leaving etichetta unset.
     */
    public void onClickAvanti(){
        if(page==1 || page==2){
            final Dialog dialog=new Dialog(ActivitySceltaCorsoEasyLesson.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.form_inserisci_mail);
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Dialog width is 90% of the screen width, for example 972 px on a 1080 px wide
            // display; height wraps its content.
            dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
            final EditText editText=dialog.findViewById(R.id.editText);

            TextView label=(TextView)dialog.findViewById(R.id.label);
            label.setText(getResources().getString(R.string.inserisci_nome_profilo));
            TextView mail=(TextView) dialog.findViewById(R.id.mail);
            mail.setVisibility(View.GONE);

            Button conferma=(Button) dialog.findViewById(R.id.button_conferma);
            conferma.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text=editText.getText().toString();
                    // An empty name is ignored and the dialog stays open; only a non-empty name is
                    // stored and leads on to CreaProfilo.
                    if (!text.equals("")){
                        etichetta=text;
                        dialog.dismiss();
                        CreaProfilo();
                    }
                }
            });
            Button annulla=(Button)dialog.findViewById(R.id.button_annulla);
            annulla.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }else{
            CreaProfilo();
        }
    }

    /**
     * Turns the four spinner selections into ids by walking both trees with the selected labels.
     * Page 2 stores a new exam profile and returns to the home screen. Every other page passes the
     * ids and names on to the teaching selection screen.
     */
    public void CreaProfilo(){
        Intent intent=new Intent(ActivitySceltaCorsoEasyLesson.this,ActivitySceltaInsegnamentoEasyLesson.class);
        if (page==2){
            // An incomplete selection (no school chosen yet, or a course without periods) leaves
            // the user on this screen with nothing saved.
            if (spinnerScuola.getSelectedItem()==null || spinnerLaureaTipo.getSelectedItem()==null
                    || spinnerCorso.getSelectedItem()==null || spinnerCurriculum.getSelectedItem()==null)
                return;
            OrarioNew orario=new OrarioNew();
            String scuola=spinnerScuola.getSelectedItem().toString();
            String laurea_tipo=spinnerLaureaTipo.getSelectedItem().toString();
            String corso=spinnerCorso.getSelectedItem().toString();
            String curriculum=spinnerCurriculum.getSelectedItem().toString();

            // Both trees are read with the same labels, so the period id and the course id always
            // refer to the selected course.
            String id_curriculum=albero_label.get(scuola).get(laurea_tipo).get(corso).get(curriculum);
            String id_corso=cdl_id.get(scuola).get(laurea_tipo).get(corso);

            orario.setEtichetta(etichetta);
            orario.setPd_id(id_curriculum);
            orario.setCds_id(id_corso);
            orario.setCds_nome(corso);
            orario.setPd_nome(curriculum);
            orario.setIs_lesson(false);

            // The academic year comes from the university in Common.state when one is loaded;
            // otherwise it comes from the university saved by Store.
            String aa= Common.state!=null && Common.state.getUniversity()!=null ? Common.state.getUniversity().getAnno_accademico() : Store.loadUni(this).getAnno_accademico();


            orario.setAnnoAccademico(aa);

            // The whole stored exam list is loaded, the new profile is appended, and the list is
            // written back. An identical profile saved twice appears twice.
            ArrayList<OrarioNew> esami=Store.loadEsami(ActivitySceltaCorsoEasyLesson.this);
            esami.add(orario);
            Store.storeEsami(esami,ActivitySceltaCorsoEasyLesson.this);
            intent=new Intent(ActivitySceltaCorsoEasyLesson.this,ActivityHome.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing ActivityHome by finishing the
            // activities above it in the task; OpenEsami travels with the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("OpenEsami",true);
            startActivity(intent);
        }
        else {
            try {
                String scuola = spinnerScuola.getSelectedItem().toString();
                String laurea_tipo = spinnerLaureaTipo.getSelectedItem().toString();
                String corso = spinnerCorso.getSelectedItem().toString();
                String curriculum = spinnerCurriculum.getSelectedItem().toString();

                // Any exception thrown by these lookups is caught below, so an incomplete
                // selection leaves the user on this screen with nothing started.
                String id_curriculum = albero_label.get(scuola).get(laurea_tipo).get(corso).get(curriculum);
                String id_corso = cdl_id.get(scuola).get(laurea_tipo).get(corso);
                intent.putExtra("NomePeriodoDidattico", curriculum);
                intent.putExtra("NomeCorsoLaurea", corso);
                intent.putExtra("PeriodoDidattico", id_curriculum);
                intent.putExtra("CorsoLaurea", id_corso);
                intent.putExtra("Extra", extra);
                intent.putExtra("Etichetta", etichetta);
                intent.putExtra("Page", page);
                intent.putStringArrayListExtra("Insegnamenti",id_insegnamenti_extra);

                startActivity(intent);
            }catch (Exception e){}
        }

    }

    public void onClickBack(View v) {
        finish();
    }


    /**
     * Array adapter that returns an invisible, zero-size view for one drop-down position. The
     * spinner can still hold that item as its selection, but the user cannot pick it from the
     * list.
     */
    public class CustomArrayAdapter extends ArrayAdapter<String> {
        private int hidingItemIndex;

        public CustomArrayAdapter(Context context, int textViewResourceId, ArrayList<String> objects, int hidingItemIndex) {
            super(context, textViewResourceId, objects);
            this.hidingItemIndex = hidingItemIndex;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View v = null;
            if (position == hidingItemIndex) {
                TextView tv = new TextView(getContext());
                tv.setVisibility(View.GONE);
                v = tv;
            } else {
                // Null is passed instead of convertView, so a recycled hidden TextView is never
                // reused for a visible row.
                v = super.getDropDownView(position, null, parent);
            }
            return v;
        }
    }

    /**
     * Drives the cascade between spinners. A school change refills degree types, which refills
     * courses, which refills curricula. Each step reads the current selections from the spinners
     * themselves rather than from the event arguments.
     */
    private class OnSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.equals(spinnerScuola)){
                doSelectScuola(parent.getSelectedItem().toString());
            }
            if (parent.equals(spinnerLaureaTipo)){
                doSelectLaureaTipo(parent.getSelectedItem().toString());
            }
            else if (parent.equals(spinnerCorso)){
                doSelectCorso(parent.getSelectedItem().toString());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
        /**
         * Rebuilds the degree type list from the selected school's subtree in sorted order. The
         * str argument is not used; the key is read from the spinner.
         */
        private void doSelectScuola(String str){
            int i=0;
            String key=spinnerScuola.getSelectedItem().toString();
            adapterLaureaTipo.clear();

            List<String> list = new ArrayList<>(albero_label.get(key).keySet());
            Collections.sort(list);
            for(String s: list){
                adapterLaureaTipo.add(s);
                i++;
            }

            // The first degree type is selected only when the school has any, and then the next
            // level is rebuilt directly. With the placeholder school, i stays 0 and the lower
            // spinners keep their items.
            if (i > 0){
                spinnerLaureaTipo.setSelection(0,true);
                doSelectLaureaTipo("");
            }
        }

        /**
         * Rebuilds the course list for the selected school and degree type, then selects the first
         * course and rebuilds curricula. The direct doSelectCorso call covers the case where
         * position 0 was already selected, because the spinner reports no new selection then.
         */
        private void doSelectLaureaTipo(String str){
            String scuola=spinnerScuola.getSelectedItem().toString();
            String key=spinnerLaureaTipo.getSelectedItem().toString();
            
            List<String> list = new ArrayList<>(albero_label.get(scuola).get(key).keySet());
            Collections.sort(list);
            
            adapterCorso.clear();

            for(String co : list){adapterCorso.add(co);}
            adapterCorso.notifyDataSetChanged();

            spinnerCorso.setSelection(0,true);
            doSelectCorso("");
        }

        /**
         * Fills the last spinner with the sorted period labels of the selected course; the
         * matching ids are looked up later in CreaProfilo. A degree type without courses empties
         * it.
         */
        private void doSelectCorso(String str){
            if (spinnerCorso.getSelectedItem()==null){
                adapterCurriculum.clear();
                return;
            }
            String scuola=spinnerScuola.getSelectedItem().toString();
            String laurea_tipo=spinnerLaureaTipo.getSelectedItem().toString();
            String corso=spinnerCorso.getSelectedItem().toString();
            

            List<String> list = new ArrayList<>(albero_label.get(scuola).get(laurea_tipo).get(corso).keySet());
            Collections.sort(list);
            
            adapterCurriculum.clear();
            for (String cur : list) {
                adapterCurriculum.add(cur);
            }
            adapterCurriculum.notifyDataSetChanged();

            spinnerCurriculum.setSelection(0,true);

        }

    }

    private class Coppia{
        public String label;
        public String valore;

        public Coppia(String label,String valore){
            this.label=label;
            this.valore=valore;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu supplies the action_avanti item that confirms the current selection.
        getMenuInflater().inflate(R.menu.menu_curriculum, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_avanti:
                // The confirm action runs onClickAvanti, which may show the name dialog before
                // CreaProfilo.
                onClickAvanti();
                break;
        }
        return super.onOptionsItemSelected(item);
    }



}
