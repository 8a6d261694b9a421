/*
 * Lists the courses taught by the teacher in Common.docente, found by scanning every course shown
 * in each saved timetable for a teacher with the same matricola. The host activity must be
 * ActivityDettaglioDocente, which is cast and handed to the adapter. When nothing matches, the
 * "missing" text stays visible.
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

import com.beltatro.university.Adapter.MyCoursesRecyclerViewAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.OrarioNew;

import java.util.ArrayList;

public class FragmentImpegniDocente extends Fragment {
    private RecyclerView mRecyclerView;
    private MyCoursesRecyclerViewAdapter MyAdapter;
    Docente docente;
    private ArrayList<Insegnamento> insegnamenti;


    TextView text_missing;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.impegni_docente, container, false);
        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
        insegnamenti = new ArrayList<Insegnamento>();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Read each time the view is created; a null teacher leaves the list empty.
        docente = Common.docente;


        text_missing = rootView.findViewById(R.id.textView_missing);

        // Must run before the empty check below. The "missing" text is hidden only when at least
        // one course matched; while a teacher is still downloading there is none to match.
        if (docente != null) SetDataDocente();
        if (insegnamenti.size()!=0)
            text_missing.setVisibility(View.GONE);


        MyAdapter = new MyCoursesRecyclerViewAdapter(insegnamenti, (ActivityDettaglioDocente)getActivity(), getActivity(),insegnamenti, false);

        mRecyclerView.setAdapter(MyAdapter);


        return rootView;
    }

    /**
     * A course is added once for each matching teacher entry and for each timetable it appears in,
     * so repeats are kept.
     */
    private void SetDataDocente(){
        for (OrarioNew orarioNew : Common.state.getOrariSalvati()){

            for(Insegnamento insegnamento : orarioNew.getInsegnamentiDaMostrare()){

                    for (Docente doc : insegnamento.getDocenti()) {
                        // Teachers with a null matricola are skipped before equals is called.
                        if (doc.getmatricola()!=null && doc.getmatricola().equals(docente.getmatricola())){
                            insegnamenti.add(insegnamento);

                        }
                    }


            }
        }


    }



}
