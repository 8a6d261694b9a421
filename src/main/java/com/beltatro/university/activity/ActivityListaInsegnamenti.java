/*
 * Collects the teachings of every saved profile into one list with no repeated codes, sorts it,
 * and shows it in a ListView. The list's adapter works on a copy, so each search can rebuild the
 * visible rows from the full list. The search panel calls back into filterList with the typed
 * text. A tap sends the chosen teaching as an intent extra to ActivityListaInsegnamentiLezioni,
 * and the menu item sets the shared Common.all flag before opening ActivityTabTutte.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.OrarioNew;
import com.beltatro.university.views.IFilterList;
import com.beltatro.university.views.ViewPanelSearch;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Tutti gli insegnamenti dei profili salvati, ciascuno una volta, filtrabili per nome o docente.
 * Un tocco apre le lezioni dell'insegnamento; il menu apre tutte le lezioni di tutti i profili.
 */
public class ActivityListaInsegnamenti extends AppCompatActivity implements IFilterList {

    /**
     * The full, sorted list, built once in onCreate. filterList only reads it, so clearing the
     * search brings back every row.
     */
    private final ArrayList<Insegnamento> tutti = new ArrayList<>();
    private ArrayAdapter<Insegnamento> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_insegnamenti);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.tutti_insegnamenti));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Codes already added. When two profiles hold a teaching with the same code, only the
        // first one met, in profile order, enters the list.
        ArrayList<String> codici = new ArrayList<>();
        for (OrarioNew o : Common.state.getOrariSalvati())
            for (Insegnamento ins : o.getInsegnamentiDaMostrare())
                if (!codici.contains(ins.getCodice())) {
                    codici.add(ins.getCodice());
                    tutti.add(ins);
                }
        // Sorting uses Insegnamento's natural ordering, so that class has to be Comparable.
        Collections.sort(tutti);
        // Whether to show the empty-list text is decided only here, from the full list, so a
        // search that matches nothing does not show it.
        findViewById(R.id.text_vuoto).setVisibility(tutti.isEmpty() ? View.VISIBLE : View.GONE);

        ViewPanelSearch search = findViewById(R.id.search_panel);
        search.setActivity(this);
        search.setText(getString(R.string.cercaInsegnamento));

        ListView list = findViewById(R.id.list_insegnamenti);
        // The adapter gets its own copy because ArrayAdapter's clear and add change the list it is
        // given. Handing it tutti would empty the full list on the first search.
        adapter = new ArrayAdapter<Insegnamento>(this, R.layout.list_cell_profilo, new ArrayList<>(tutti)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.list_cell_profilo, parent, false);
                Insegnamento ins = getItem(position);
                ((TextView) convertView.findViewById(R.id.textView_name)).setText(ins.getName());
                // The detail line is the teachers, then the lesson count, with a comma only when
                // the trimmed teacher text is non-empty. With no teachers and 12 lessons it reads
                // "12 " followed by the lezioni2 string.
                String dettaglio = ins.getDocentiString().trim();
                dettaglio += (dettaglio.length() > 0 ? ", " : "") + ins.getLezioni().size() + " " + getString(R.string.lezioni2);
                ((TextView) convertView.findViewById(R.id.textView_detail)).setText(dettaglio);
                return convertView;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(ActivityListaInsegnamenti.this, ActivityListaInsegnamentiLezioni.class);
                // The item is read from the adapter, not from tutti, so the position matches the
                // filtered rows.
                i.putExtra("Insegnamento", adapter.getItem(position));
                startActivity(i);
            }
        });
    }

    @Override
    public void filterList(CharSequence text) {
        // The text is lower-cased once here, and each teaching's contieneStringa decides whether
        // it matches.
        String testo = text.toString().toLowerCase();
        adapter.clear();
        for (Insegnamento ins : tutti)
            if (ins.contieneStringa(testo))
                adapter.add(ins);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lista_insegnamenti, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_tutte) {
            // The flag is set before startActivity, so it is already true when ActivityTabTutte
            // starts.
            Common.all = true;
            startActivity(new Intent(this, ActivityTabTutte.class));
        }
        return super.onOptionsItemSelected(item);
    }
}
