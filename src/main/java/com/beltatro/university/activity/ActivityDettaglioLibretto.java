/*
 * Shows one record-book entry read from the "ElementoLibretto" Intent extra: a grade line and a
 * block of labelled detail lines built with riga. The extra is cast without any check, so the
 * caller must put an ElementoLibretto under that key.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.model.ElementoLibretto;

/**
 * Una riga del libretto per intero: attività, voto o giudizio, corso di studio, tipo di esame,
 * crediti, anno, stato, data di superamento e appelli, prenotazioni ed esiti collegati.
 */
public class ActivityDettaglioLibretto extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_libretto);
        ElementoLibretto e = (ElementoLibretto) getIntent().getSerializableExtra("ElementoLibretto");
        setTitle(e.getNome());

        ((TextView) findViewById(R.id.nome_esame)).setText(e.getNome());
        TextView voto = (TextView) findViewById(R.id.voto_esame);
        // A passed exam with a grade shows the grade with the trailing L written out, so "30L"
        // becomes "30 e lode". Otherwise the field shows the status description.
        if (e.isSuperato() && e.getVoto() != null) {
            voto.setText(e.getVoto().endsWith("L") ? e.getVoto().replace("L", " e lode") : e.getVoto());
        } else {
            voto.setText(e.getStatoDes());
        }

        StringBuilder d = new StringBuilder();
        // Course of study and pass date appear only when present; the counts of sessions, bookings
        // and results are always listed.
        if (e.getCdS() != null) riga(d, R.string.libretto_cds, e.getCdS());
        riga(d, R.string.libretto_tipo_esame, e.getTipoEsame());
        riga(d, R.string.crediti, Integer.toString(e.getCrediti()));
        riga(d, R.string.anno, Integer.toString(e.getAnnoCorso()));
        riga(d, R.string.libretto_stato, e.getStatoDes());
        if (e.getDataSuperamento() != null) riga(d, R.string.libretto_data, e.getDataSuperamento());
        riga(d, R.string.appelli, Integer.toString(e.num_appelli));
        riga(d, R.string.prenotazioni, Integer.toString(e.num_prenotazioni));
        riga(d, R.string.esiti, Integer.toString(e.num_esiti));
        ((TextView) findViewById(R.id.dettagli_esame)).setText(d.toString());
    }

    private void riga(StringBuilder d, int etichetta, String valore) {
        // Each line is "label: value" followed by a newline, so the text also ends with a newline.
        d.append(getString(etichetta)).append(": ").append(valore).append('\n');
    }
}
