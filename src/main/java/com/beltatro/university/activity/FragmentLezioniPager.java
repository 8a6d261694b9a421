/*
 * Shows one day's lessons, gathered from all saved timetables, in a list sorted by start time. The
 * day is set from the "date" argument in onCreateView, but the list is rebuilt in onResume, so
 * returning to the page picks up changed timetables. getLezioniPerGiorno merges courses across
 * timetables, tags each with the labels of the timetables it belongs to, and pairs every lesson on
 * that day with its course.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltatro.university.Adapter.MyLecturesRecyclerViewAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.InsegnamentoLezione;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.OrarioNew;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class FragmentLezioniPager extends Fragment {
    private RecyclerView mRecyclerView;
    private MyLecturesRecyclerViewAdapter MyAdapter;
    private Date d;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_lezioni_pager, container, false);

        d = new Date();
        // A missing "date" argument gives -1, one millisecond before the epoch.
        d.setTime(getArguments().getLong("date", -1));

        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ITALIAN);
        TextView textView = rootView.findViewById(R.id.separator);
        textView.setText(dateFormat.format(d));







        return rootView;
    }

    @Override
    public void onResume() {
        // Without Common.state the activity is recreated and no list is built; super.onResume
        // still runs on this path, as Android requires.
        if (Common.state == null){
            getActivity().recreate();
            super.onResume();
            return;
        }

        // With all set to true, lessons come from every saved timetable, not only
        // Common.currentOrario.
        ArrayList<InsegnamentoLezione> lezioni = getLezioniPerGiorno(d,true);

        MyAdapter = new MyLecturesRecyclerViewAdapter(lezioni,getActivity(),false);
        mRecyclerView.setAdapter(MyAdapter);
        super.onResume();
    }


    /**
     * When all is false, returns the current timetable's own list; when true, concatenates every
     * saved timetable's courses, keeping repeats.
     */
    private ArrayList<Insegnamento> getInsegnamenti(boolean all)
    {
        ArrayList<Insegnamento> insegnamenti;
        if (!all){
            insegnamenti = Common.currentOrario.getInsegnamentiDaMostrare();
        }else {
            insegnamenti = new ArrayList<>();

            for (OrarioNew orarioNew : Common.state.getOrariSalvati()){
                insegnamenti.addAll(orarioNew.getInsegnamentiDaMostrare());
            }
        }
        return insegnamenti;

    }
    private ArrayList<InsegnamentoLezione> getLezioniPerGiorno(Date d, boolean all){
        ArrayList<Insegnamento> insegnamenti;
        if (!all){
            insegnamenti = Common.currentOrario.getInsegnamentiDaMostrare();
        }else {
            insegnamenti = new ArrayList<>();


            for (OrarioNew orarioNew : Common.state.getOrariSalvati()){
                for (Insegnamento insegnamento : orarioNew.getInsegnamentiDaMostrare()) {
                    // contains relies on equals, so a course already in the list is not added
                    // again; instead, the current object's label gets this timetable's etichetta
                    // appended. If the same object is in timetables "A" and "B", its label ends as
                    // "A, B", and the first branch sets it afresh on every rebuild.
                    if (!insegnamenti.contains(insegnamento)) {
                        insegnamento.setLabel_profilo(orarioNew.getEtichetta());
                        insegnamenti.add(insegnamento);
                    }else {
                        insegnamento.setLabel_profilo(insegnamento.getLabel_profilo() + ", " + orarioNew.getEtichetta());
                    }
                }

            }


        }

        ArrayList<Lezione> lezioni;
        ArrayList<InsegnamentoLezione> insegnamentoLezioni = new ArrayList<>();

        // Each lesson falling on d becomes one InsegnamentoLezione pairing it with its course.
        for (Insegnamento insegnamento : insegnamenti){
            lezioni = insegnamento.getLezioniGiorno(d);
            for (Lezione L : lezioni){
                InsegnamentoLezione insegnamentoLezione = new InsegnamentoLezione(L, insegnamento);
                insegnamentoLezioni.add(insegnamentoLezione);
            }




        }

        // Sorted ascending by lesson start time. Collections.sort is stable, so lessons with equal
        // starts keep the order of their courses.
        Collections.sort(insegnamentoLezioni, new Comparator<InsegnamentoLezione>() {
            @Override
            public int compare(InsegnamentoLezione o1, InsegnamentoLezione o2) {
                return o1.getLezione().getStartTime().compareTo(o2.getLezione().getStartTime());
            }
        });

        return insegnamentoLezioni;
    }



}
