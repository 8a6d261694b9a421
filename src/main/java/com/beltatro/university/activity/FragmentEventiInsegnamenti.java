/*
 * Shows every lesson of the teaching held in Common.insegnamento as a vertical list of cards.
 * onCreateView pairs each Lezione with that teaching in an InsegnamentoLezione, hands the list to
 * the inner adapter, and writes the teaching's name in the separator. Each card shows date, time
 * and title, and a tap on it toggles a hidden section with room and sede. The two private helpers
 * gather teachings either from Common.currentOrario or from every saved schedule in Common.state,
 * and the second also collects and sorts one day's lessons.
 */
package com.beltatro.university.activity;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.InsegnamentoLezione;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.OrarioNew;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads its data from the shared static Common state rather than from fragment arguments, so
 * Common.insegnamento must be non-null before the view is created.
 */
public class FragmentEventiInsegnamenti extends Fragment {
    private RecyclerView mRecyclerView;
    private MyAdapter MyAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lezioni_pager, container, false);

        // Each lesson is wrapped with its teaching so one adapter item carries both; the list
        // keeps the order returned by getLezioni and is not sorted here.
        ArrayList<InsegnamentoLezione> lezioni = new ArrayList<>();
        Insegnamento insegnamento = Common.insegnamento;
        for (Lezione lezione : insegnamento.getLezioni()) {
            lezioni.add(new InsegnamentoLezione(lezione, insegnamento));
        }

        mRecyclerView = view.findViewById(R.id.my_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        MyAdapter = new MyAdapter(lezioni);
        mRecyclerView.setAdapter(MyAdapter);

        // Mostra il nome dell'insegnamento nel separatore
        ((TextView) view.findViewById(R.id.separator)).setText(insegnamento.getName());

        return view;
    }

    /**
     * With usaFiltro false only the current schedule's visible teachings are returned; with true
     * the visible teachings of every saved schedule are appended into a new list, so a teaching
     * that appears in two schedules is listed once per schedule.
     */
    private ArrayList<Insegnamento> getInsegnamenti(boolean usaFiltro) {
        ArrayList<Insegnamento> insegnamenti;
        if (!usaFiltro)
            insegnamenti = Common.currentOrario.getInsegnamentiDaMostrare();
        else {
            // mostra tutti i corsi di studio
            insegnamenti = new ArrayList<>();
            for (OrarioNew orario : Common.state.getOrariSalvati())
                insegnamenti.addAll(orario.getInsegnamentiDaMostrare());
        }

        return insegnamenti;
    }

    /**
     * Picks teachings the same way as getInsegnamenti, repeating that choice inline, then gathers
     * only the lessons on the given day from each of them.
     */
    private ArrayList<InsegnamentoLezione> getLezioniPerGiorno(Date giorno, boolean usaFiltro) {
        ArrayList<Insegnamento> insegnamenti;
        if (!usaFiltro)
            insegnamenti = Common.currentOrario.getInsegnamentiDaMostrare();
        else {
            // mostra tutti i corsi di studio
            insegnamenti = new ArrayList<>();
            for (OrarioNew orario : Common.state.getOrariSalvati())
                insegnamenti.addAll(orario.getInsegnamentiDaMostrare());
        }

        ArrayList<InsegnamentoLezione> lezioni = new ArrayList<>();
        // Aggiungo le le lezioni dei corsi interessati
        for (Insegnamento insegnamento : insegnamenti) {
            for (Lezione lezione : insegnamento.getLezioniGiorno(giorno))
                lezioni.add(new InsegnamentoLezione(lezione, insegnamento));
        }

        // Ordino le lezioni
        Collections.sort(lezioni, new Comparator<InsegnamentoLezione>() {
            // Orders lessons by start time so cards from different teachings interleave;
            // Collections.sort is stable, so equal start times keep the order their teachings were
            // visited. For example, 9:00 and 11:00 from one teaching plus 10:00 from another end
            // as 9:00, 10:00, 11:00.
            @Override
            public int compare(InsegnamentoLezione l1, InsegnamentoLezione l2) {
                return l1.getLezione().getStartTime().compareTo(l2.getLezione().getStartTime());
            }
        });

        return lezioni;
    }

    /**
     * Binds the list given at construction without copying it, so later changes to that list reach
     * the view only after a notify call.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<InsegnamentoLezione> mDataset;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView first;
            public CardView cardView;
            public LinearLayout extra;

            /**
             * Animates the card's layout height from its current measured height to minHeight,
             * rewriting the layout params on each frame so the parent relays out.
             */
            public void collapseView() {
                ValueAnimator valueAnimator = ValueAnimator.ofInt(cardView.getMeasuredHeightAndState(), minHeight);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
                        layoutParams.height = val;
                        cardView.setLayoutParams(layoutParams);
                    }
                });
                valueAnimator.start();
            }

            /**
             * Target height for collapseView, read when that animation starts.
             */
            public int minHeight;

            /**
             * Same frame-by-frame height animation as collapseView, but ending at the totalHeight
             * the caller passes.
             */
            public void expandView(final int totalHeight) {
                ValueAnimator valueAnimator = ValueAnimator.ofInt(cardView.getMeasuredHeightAndState(), totalHeight);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
                        layoutParams.height = val;
                        cardView.setLayoutParams(layoutParams);

                    }
                });
                valueAnimator.start();
            }

            /**
             * Looks up the card's child views once, so binding reuses these references instead of
             * searching the view tree each time.
             */
            public ViewHolder(View v) {
                super(v);
                first = v.findViewById(R.id.titolo_text);
                cardView = v.findViewById(R.id.card_view);
                extra = v.findViewById(R.id.extra_layout);

                // Imposta l'ascoltatore per il click sulla view
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tap only flips the extra section between GONE and VISIBLE, with no
                        // height animation; that state stays on the view when it is recycled,
                        // which is why binding resets it.
                        if (extra.getVisibility() == View.GONE)
                            extra.setVisibility(View.VISIBLE);
                        else
                            extra.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onClick(View view) {

            }
        }

        public MyAdapter(List<InsegnamentoLezione> myDataset) {
            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View cardView = inflater.inflate(R.layout.card_lezione, parent, false);
            ViewHolder vh = new ViewHolder(cardView);

            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The card shows the lesson's day, time and title; the extra section holds its room
            // and sede. The extra section starts closed, also in a recycled holder.
            InsegnamentoLezione item = mDataset.get(position);
            holder.extra.setVisibility(View.GONE);
            // The device's configured locale formats the date and time, so the text follows the
            // user's language settings.
            Locale locale = getResources().getConfiguration().locale;
            // trim drops a leading or trailing space left by an empty part: with an empty title
            // the text "date time " becomes "date time".
            holder.first.setText((item.getLezione().getDate2(locale) + " " + item.getLezione().getTimeString(locale) + " " + item.getLezione().getTitolo()).trim());
            ((TextView) holder.extra.findViewById(R.id.text_extra)).setText(item.getLezione().getRoomName() + "\n" + item.getLezione().getSede());
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }
}
