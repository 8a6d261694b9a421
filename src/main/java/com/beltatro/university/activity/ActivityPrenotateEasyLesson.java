/*
 * Reuses the loading, posting and feedback of ActivityPrenotabiliEasyStudy for the user's
 * bookings, changing the title, URL, row filter and info text. A tap on a row whose
 * getPreseneza_aula is 2 forwards every such row to ActivityDaGestireEasyLesson. Any other row
 * asks the user to confirm the cancellation and posts cancella_prenotazione, after which the
 * inherited Invia reloads the list.
 */
package com.beltatro.university.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.beltatro.university.R;
import com.beltatro.university.model.EasyLessonLezione;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The user's bookings: a future one can be cancelled; the ended ones still to declare (when
 * RilevaPresenzaAula) go to ActivityDaGestireEasyLesson, and the list is read again on return.
 */
public class ActivityPrenotateEasyLesson extends ActivityPrenotabiliEasyStudy {
    boolean RilevaPresenzaAula;
    boolean RilevaPostoAula;
    int ScadenzaDichiarazionePresenza;
    String EasylessonPreavvisoCancellazione;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, so they are already set for any hook the base
        // class calls.
        RilevaPresenzaAula = getIntent().getBooleanExtra("RilevaPresenzaAula", false);
        RilevaPostoAula = getIntent().getBooleanExtra("RilevaPostoAula", false);
        ScadenzaDichiarazionePresenza = getIntent().getIntExtra("ScadenzaDichiarazionePresenza", 0);
        EasylessonPreavvisoCancellazione = getIntent().getStringExtra("EasylessonPreavvisoCancellazione");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getTitolo() {
        return getString(R.string.el_le_mie_prenotazioni);
    }

    @Override
    protected String getUrlLista() {
        return getString(R.string.url_easy_lesson) + "lezioni_prenotate/" + ul.getCodiceFiscale();
    }

    /** Without attendance declarations only the bookings still to come are listed. */
    @Override
    protected boolean accetta(EasyLessonLezione lezione) {
        // With RilevaPresenzaAula every booking is kept; otherwise only rows whose
        // getPreseneza_aula is 3 are kept.
        return RilevaPresenzaAula || lezione.getPreseneza_aula() == 3;
    }

    @Override
    protected void mostraInfo() {
        if (lezioni.isEmpty()) {
            testo_info.setText(R.string.el_nessuna_prenotazione);
            testo_info.setVisibility(View.VISIBLE);
        } else if (RilevaPresenzaAula && ScadenzaDichiarazionePresenza > 0) {
            testo_info.setText(getString(R.string.el_scadenza, ScadenzaDichiarazionePresenza));
            testo_info.setVisibility(View.VISIBLE);
        } else {
            testo_info.setVisibility(View.GONE);
        }
    }

    @Override
    public void GestisciPresenza(final EasyLessonLezione entry) {
        if (entry.getPreseneza_aula() == 2) {
            // Every row with value 2 in the loaded list is sent, not only the tapped one, and
            // EasyLessonLezione travels as a Parcelable.
            ArrayList<EasyLessonLezione> da_gestire = new ArrayList<>();
            for (EasyLessonLezione lezione : lezioni) {
                if (lezione.getPreseneza_aula() == 2)
                    da_gestire.add(lezione);
            }
            Intent intent = new Intent(this, ActivityDaGestireEasyLesson.class);
            intent.putParcelableArrayListExtra("lezioni", da_gestire);
            intent.putExtra("RilevaPostoAula", RilevaPostoAula);
            startActivity(intent);
            return;
        }
        String testo = descrizione(entry);
        // The notice is added only when the extra is present and non-empty.
        if (EasylessonPreavvisoCancellazione != null && !EasylessonPreavvisoCancellazione.equals(""))
            testo += "\n\n" + getString(R.string.el_preavviso, EasylessonPreavvisoCancellazione);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.el_conferma_cancellazione);
        builder.setMessage(testo);
        builder.setPositiveButton(R.string.el_conferma, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject body = new JSONObject();
                try {
                    body.put("CodiceFiscale", ul.getCodiceFiscale());
                    body.put("Entry", entry.getEntry_id());
                } catch (Exception e) {
                }
                // The body carries the user's CodiceFiscale and the entry id, the same as a
                // booking with no slot.
                Invia("cancella_prenotazione", body);
            }
        });
        builder.setNegativeButton(R.string.el_annulla, null);
        builder.create().show();
    }
}
