/*
 * Shows each EasyLesson lesson as a row with name, schedule, room and a state line, and shows an
 * action button only for states that allow one. onBindViewHolder maps the lesson's presence code
 * to a state text and to the string resource of the button label, where 0 means no button. A
 * button tap passes only the lesson to GestisciPrenotazioniListener, which must work out from the
 * lesson itself which action was meant.
 */
package com.beltatro.university.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.model.EasyLessonLezione;

import java.util.ArrayList;

/**
 * One row per EasyLesson lesson: name, day and time, room and its state. The action button
 * (book, cancel, declare) hands the lesson to the listener of the hosting screen.
 */
public class MyEasyLessonGestisciLezioneViewAdapter extends RecyclerView.Adapter<MyEasyLessonGestisciLezioneViewAdapter.ViewHolder> {

    /**
     * One callback serves every action button, whether it books, cancels or declares.
     */
    public interface GestisciPrenotazioniListener {
        void GestisciPresenza(EasyLessonLezione entry);
    }

    private ArrayList<EasyLessonLezione> mDataset;
    private Context context;
    private GestisciPrenotazioniListener listener;

    public MyEasyLessonGestisciLezioneViewAdapter(ArrayList<EasyLessonLezione> list, Context context, GestisciPrenotazioniListener listener) {
        this.mDataset = list;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_easy_lesson, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final EasyLessonLezione lezione = mDataset.get(position);
        holder.nome.setText(lezione.getNome());
        // Builds text such as "Mon 09:00 - 11:00", extended to "Mon 09:00 - 11:00 (2)" when the
        // slot is neither null nor empty.
        String orario = lezione.getGiorno() + " " + lezione.getOra_inizio() + " - " + lezione.getOra_fine();
        if (lezione.getSlot() != null && !lezione.getSlot().equals(""))
            orario += " (" + lezione.getSlot() + ")";
        holder.orario.setText(orario);
        holder.aula.setText(lezione.getAula() + " [" + lezione.getSede() + "]");

        String stato;
        // Holds the string resource id for the button label; 0 stands for no action, because
        // generated resource ids are non-zero.
        int azione = 0;
        // Codes 0 to 4 are fixed states. Any other value goes to default, where the lesson can be
        // booked only while seats remain; 0 or fewer available seats show the sold-out text and no
        // button.
        switch (lezione.getPreseneza_aula()) {
            case 0:
                stato = context.getString(R.string.el_assente);
                break;
            case 1:
                stato = context.getString(R.string.el_presente);
                // The seat number is appended only when one is known.
                if (lezione.getPosto_occupato() != null && !lezione.getPosto_occupato().equals(""))
                    stato += " - " + context.getString(R.string.el_posto) + " " + lezione.getPosto_occupato();
                break;
            case 2:
                stato = context.getString(R.string.el_da_dichiarare);
                azione = R.string.el_dichiara;
                break;
            case 3:
                stato = context.getString(R.string.el_prenotata) + " - " + context.getString(R.string.el_posti_disponibili) + " " + lezione.getPosti_disponibili();
                azione = R.string.el_cancella;
                break;
            case 4:
                stato = context.getString(R.string.el_scaduta);
                break;
            default:
                if (lezione.getPosti_disponibili() > 0) {
                    stato = context.getString(R.string.el_posti_disponibili) + " " + lezione.getPosti_disponibili();
                    azione = R.string.el_prenota;
                } else {
                    stato = context.getString(R.string.el_posti_esauriti);
                }
        }
        holder.stato.setText(stato);
        // Both branches set visibility and the click listener because holders are recycled.
        // Without the else, a row with no action could keep the button and listener of a bookable
        // lesson bound to it earlier.
        if (azione != 0) {
            holder.azione.setText(azione);
            holder.azione.setVisibility(View.VISIBLE);
            holder.azione.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.GestisciPresenza(lezione);
                }
            });
        } else {
            holder.azione.setVisibility(View.GONE);
            holder.azione.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mDataset == null ? 0 : mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nome, orario, aula, stato;
        Button azione;

        ViewHolder(View v) {
            super(v);
            nome = v.findViewById(R.id.text_nome);
            orario = v.findViewById(R.id.text_orario);
            aula = v.findViewById(R.id.text_aula);
            stato = v.findViewById(R.id.text_stato);
            azione = v.findViewById(R.id.button_azione);
        }
    }
}
