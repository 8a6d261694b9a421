/*
 * Builds the settings screen. The buttons set up in onCreateView launch profile creation, profile
 * management or the agenda. onResume rebuilds the university summary and the list of saved
 * profiles every time the screen comes back, so changes made in the launched activities show up on
 * return. Lesson timetables come from Common.state and exam profiles from Store, and tapping a row
 * hands that profile to ActivityGestioneProfili.apriProfilo.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Facolta;
import com.beltatro.university.model.OrarioNew;
import com.beltatro.university.model.PeriodoDidattico;
import com.beltatro.university.model.Universita;
import com.beltatro.university.store.Store;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Impostazioni: l'ateneo con i suoi periodi didattici, i profili salvati (lezioni ed esami), la
 * creazione di un nuovo profilo, la gestione dei profili e l'ingresso nell'agenda.
 */
public class FragmentImpostazioni extends Fragment {

    /**
     * Kept from onCreateView so onResume can find its views again.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_impostazioni, container, false);
        ((ActivityHome) getActivity()).getSupportActionBar().setTitle(getString(R.string.impostazioni));

        rootView.findViewById(R.id.button_aggiungi_lezioni).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same target activity as the next button; only the "Page" extra differs, 1 here
                // and 2 there.
                startActivity(new Intent(getActivity(), ActivitySceltaCorsoEasyLesson.class).putExtra("Page", 1));
            }
        });
        rootView.findViewById(R.id.button_aggiungi_esami).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ActivitySceltaCorsoEasyLesson.class).putExtra("Page", 2));
            }
        });
        rootView.findViewById(R.id.button_gestisci).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ActivityGestioneProfili.class));
            }
        });
        rootView.findViewById(R.id.button_agenda).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityHome) getActivity()).replaceFragment(new FragmentAgendaOggi());
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Common.state may be null; then no university block is written and only stored exam
        // profiles are listed.
        Universita uni = Common.state != null ? Common.state.getUniversity() : null;
        TextView nome = rootView.findViewById(R.id.text_universita);
        TextView periodi = rootView.findViewById(R.id.text_periodi);
        ArrayList<OrarioNew> orari = new ArrayList<>();
        if (uni != null) {
            nome.setText(uni.getName());
            // The device locale formats each period's start and end dates.
            Locale locale = getResources().getConfiguration().locale;
            // Builds one text block: the academic-year line, then for each faculty a "name:" line
            // followed by one indented "period (start - end)" line per teaching period.
            String testo = getString(R.string.anno_accademico) + " " + uni.getAnno_accademico();
            for (Facolta f : uni.getFaculties()) {
                testo += "\n" + f.getName() + ":";
                for (PeriodoDidattico p : f.getPeriodiDidattici())
                    testo += "\n   " + p.getName() + " (" + p.getPeriodoDidatticoStartDateString(locale)
                            + " - " + p.getPeriodoDidatticoEndDateString(locale) + ")";
            }
            periodi.setText(testo);
            // Saved lesson timetables are listed only when a university is loaded, while exam
            // profiles from Store are appended after them in every case.
            orari.addAll(Common.state.getOrariSalvati());
        }
        orari.addAll(Store.loadEsami(getContext()));

        LinearLayout lista = rootView.findViewById(R.id.layout_profili);
        // Cleared first because onResume runs on every return, and appending again would duplicate
        // the rows.
        lista.removeAllViews();
        // o is final so each row's listener opens its own profile.
        for (final OrarioNew o : orari) {
            View riga = getLayoutInflater().inflate(R.layout.list_cell_profilo, lista, false);
            ((TextView) riga.findViewById(R.id.textView_name)).setText(o.getEtichetta());
            ((TextView) riga.findViewById(R.id.textView_detail)).setText(ActivityGestioneProfili.descrizione(getContext(), o));
            riga.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityGestioneProfili.apriProfilo(getActivity(), o);
                }
            });
            lista.addView(riga);
        }
        // With no profiles of either kind, a plain placeholder text takes the list's place.
        if (orari.size() == 0) {
            TextView vuoto = new TextView(getContext());
            vuoto.setPadding(16, 16, 16, 16);
            vuoto.setText(getString(R.string.nessun_profilo));
            lista.addView(vuoto);
        }
        // Visibility depends only on saved lesson timetables, so a user with just exam profiles
        // gets no agenda button.
        boolean lezioni = uni != null && Common.state.getOrariSalvati().size() > 0;
        rootView.findViewById(R.id.button_agenda).setVisibility(lezioni ? View.VISIBLE : View.GONE);
    }
}
