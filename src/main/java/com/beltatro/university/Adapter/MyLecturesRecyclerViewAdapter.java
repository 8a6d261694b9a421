/*
 * Renders lessons paired with their course as cards with a title, a schedule block and an optional
 * block of extra details, and opens the lesson detail screen on a tap. The tapped pair is handed
 * over through the static fields Common.insegnamento and Common.lezione, since the Intent carries
 * no extras. Times and the optional date are formatted with the locale of the current
 * configuration.
 */
package com.beltatro.university.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityDettaglioLezione;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.InsegnamentoLezione;
import com.beltatro.university.model.Lezione;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Una scheda per lezione: insegnamento, orario e aula, poi sede, tipologia, docenti e profilo.
 * Un tocco apre il dettaglio della lezione.
 */
public class MyLecturesRecyclerViewAdapter extends RecyclerView.Adapter<MyLecturesRecyclerViewAdapter.ViewHolder> {

    private final ArrayList<InsegnamentoLezione> mValues;
    private final Context context;
    /** Con true la riga dell'orario comincia con la data della lezione. */
    private final boolean mostraData;

    public MyLecturesRecyclerViewAdapter(ArrayList<InsegnamentoLezione> items, Context context, boolean mostraData) {
        this.mValues = items;
        this.context = context;
        this.mostraData = mostraData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_lezione, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final InsegnamentoLezione item = mValues.get(position);
        Insegnamento ins = item.getInsegnamento();
        Lezione l = item.getLezione();
        Locale locale = context.getResources().getConfiguration().locale;

        // When the lesson has a title, it follows the course name after a dash.
        String titolo = ins.getName();
        if (l.getTitolo() != null && !l.getTitolo().equals(""))
            titolo += " - " + l.getTitolo();
        holder.titolo.setText(titolo);

        // The schedule reads, for example, the date, then "appello 2, " during a test period, then
        // the from/to times. A second line holds the trimmed room name, or the to-be-defined room
        // text when the room name is empty.
        String orario = mostraData ? l.getDate2(locale) + ", " : "";
        if (ins.isTestPeriod())
            orario += context.getString(R.string.appelloUp) + " " + l.getNumeroAppello() + ", ";
        orario += context.getString(R.string.dalle) + " " + l.getStartTimeString(locale) + " "
                + context.getString(R.string.alle) + " " + l.getEndTimeString(locale);
        if (l.getRoomName().length() == 0)
            orario += "\n" + context.getString(R.string.aula) + " " + context.getString(R.string.aula_definire);
        else
            orario += "\n" + Common.getNomeAula(l.getRoomName());
        holder.orario.setText(orario);

        // The extra block starts from the site or from nothing, and each later part begins with a
        // newline. The trim below removes the leading newline left when there is no site.
        String extra = l.getSede() != null ? l.getSede() : "";
        if (!l.getTipologia().equals(""))
            extra += "\n" + l.getTipologia() + (l.isAnnullata() ? " " + context.getString(R.string.annullata) : "");
        // Teachers assigned to this lesson take precedence; the course teachers are shown only
        // when the lesson lists none.
        List<Docente> docenti = l.getUtilizzatori().size() > 0 ? l.getUtilizzatori() : ins.getDocenti();
        for (Docente d : docenti)
            extra += "\n" + context.getString(R.string.prof) + " " + d.getNomeCompleto();
        if (ins.getLabel_profilo() != null)
            extra += "\n" + context.getString(R.string.profilo_label) + ": " + ins.getLabel_profilo();
        holder.extra.setText(extra.trim());
        // The extra panel is hidden when nothing remains after trimming.
        holder.extraLayout.setVisibility(extra.trim().length() > 0 ? View.VISIBLE : View.GONE);
        // The title colour is set for both cancelled and active lessons, so a recycled card does
        // not keep the colour of a cancelled lesson.
        holder.titolo.setTextColor(l.isAnnullata() ? 0xffff0000 : 0xff212121);

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are set before the activity starts, because the Intent carries
                // nothing about the selection.
                Common.insegnamento = item.getInsegnamento();
                Common.lezione = item.getLezione();
                context.startActivity(new Intent(context, ActivityDettaglioLezione.class));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View card;
        final TextView titolo;
        final TextView orario;
        final TextView extra;
        final View extraLayout;

        public ViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.card_view);
            titolo = view.findViewById(R.id.titolo_text);
            orario = view.findViewById(R.id.text_orario);
            extra = view.findViewById(R.id.text_extra);
            extraLayout = view.findViewById(R.id.extra_layout);
        }
    }
}
