/*
 * Lists the classes held today in the room stored in Common.selectedRoom, taken from Common.sede,
 * each with a start-to-end time line and the teacher when one is set. onCreateView hides the
 * search panel, builds the adapter on that list and hides the list when it is empty. The adapter
 * keeps both the original list and a displayed list, and its filter swaps in a case-insensitive
 * name match. Rows report themselves as not enabled.
 */
package com.beltatro.university.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Class;
import com.beltatro.university.views.ViewPanelSearch;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment che mostra le classi che si tengono oggi nell'aula selezionata.
 */
public class FragmentEventiOggi extends Fragment {

    private ViewPanelSearch search_panel;
    private ListView list;

    private AdapterListaEventiAulaF adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.occupazione_fragment, container, false);

        super.onCreate(savedInstanceState);

        // Nasconde il panel per la ricerca
        search_panel = (ViewPanelSearch) rootView.findViewById(R.id.search_panel);
        search_panel.setVisibility(View.GONE);

        // Prende le classi di oggi nell'aula selezionata
        ArrayList<Class> spas = Common.sede.getClassesInRoomToday(Common.selectedRoom.getId());

        // Creazione della lista
        adapter = new AdapterListaEventiAulaF(getActivity(), R.layout.list_cell_period, spas);
        list = (ListView) rootView.findViewById(R.id.list);
        list.setAdapter(adapter);

        // With no classes today the list view is hidden; with one or more it is made visible.
        if(spas.size() == 0) {
            list.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Overrides getCount and getItem to read eventiToShow, so what the ListView shows depends on
     * that field rather than on the data ArrayAdapter holds itself.
     */
    private class AdapterListaEventiAulaF extends ArrayAdapter<Class> {
        private ArrayList<Class> eventiToShow;
        private ArrayList<Class> eventiOriginal;

        public AdapterListaEventiAulaF(Context context, int textViewResourceId,
                                       ArrayList<Class> objects) {
            super(context, textViewResourceId, objects);
            // Both fields start as the same list; the filter never edits it in place but assigns a
            // new list to eventiToShow, so eventiOriginal keeps the full set for later searches.
            this.eventiToShow = objects;
            this.eventiOriginal = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cellView = convertView;
            // Check if an existing view is being reused, otherwise inflate the
            // view
            if (cellView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cellView = inflater.inflate(R.layout.list_cell_period, null);
            }

            // Si recupera l'oggetto corrente dalla posizione
            Class item = getItem(position);

            // Nome della classe
            TextView className = (TextView) cellView.findViewById(R.id.textView_name);
            className.setText(item.getName());

            // Orario
            Locale current = getResources().getConfiguration().locale;
            // Joins the lower-cased "dalle" string, the start time, the "alle" string and the end
            // time with single spaces; only the first word is lower-cased.
            String orario = getString(R.string.dalle).toLowerCase() + " " + item.getOraInizioString(current) + " " + getString(R.string.alle) + " " + item.getOraFineString(current);
            TextView classTime = (TextView) cellView.findViewById(R.id.textView_year);
            classTime.setText(orario);

            // Docente
            if(!item.getTeacher().isEmpty()) {
                TextView teacherName = (TextView) cellView.findViewById(R.id.textView_course);
                teacherName.setText(getString(R.string.prof) + " " + item.getTeacher());
            } else {
                TextView teacherName = (TextView) cellView.findViewById(R.id.textView_course);
                // Clearing the text is needed because cellView may be recycled from a row that did
                // show a teacher.
                teacherName.setText(null);
            }

            return cellView;
        }

        @Override
        public int getCount() {
            return eventiToShow.size();
        }

        @Override
        public Class getItem(int i) {
            return eventiToShow.get(i);
        }

        /**
         * Created lazily on the first getFilter call and reused afterwards, so every search goes
         * through one filter instance.
         */
        private MyFilter filter = null;

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new MyFilter();
            }
            return filter;
        }



        /**
         * Returning false for every position makes all rows non-clickable and non-selectable.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        private class MyFilter extends Filter {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering; replacing eventiToShow changes
                // what getCount and getItem return.
                eventiToShow = (ArrayList<Class>) results.values;   // has the filtered values
                // With no matches the adapter is invalidated instead of just changed, and getCount
                // then returns 0.
                if(results.count>0){
                    notifyDataSetChanged();  // notifies the data with new filtered values
                }else{
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on a background worker thread and reads only eventiOriginal, never the
                // displayed list.
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values

                // Senza testo di ricerca restituisce tutte le classi, altrimenti solo quelle che lo contengono nel nome
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    ArrayList<Class> filteredArrList = new ArrayList<>(eventiOriginal);
                    // A fresh copy of the full list is returned, so after a search eventiToShow
                    // and eventiOriginal are different lists.
                    results.values = filteredArrList;
                    results.count = filteredArrList.size();
                } else {
                    Locale locale = getResources().getConfiguration().locale;
                    // Constraint and names are lower-cased with the same locale, making the match
                    // case-insensitive: "ana" matches a class named "Analisi I".
                    constraint = constraint.toString().toLowerCase(locale);
                    // Each search starts from the full list rather than the current result, so a
                    // shorter query widens the list again.
                    ArrayList<Class> evns = new ArrayList<>(eventiOriginal);

                    ArrayList<Class> filteredArrList = new ArrayList<>();

                    for (Class spa : evns) {
                        // Si controlla se il nome dell'evento contiene del testo
                        if (spa.getName().toLowerCase(locale).contains(constraint)) {
                            // Si aggiunge l'evento alla lista
                            filteredArrList.add(spa);
                        }
                    }
                    // Imposta i risultati di ritorno del filtro
                    results.values = filteredArrList;
                    results.count = filteredArrList.size();
                }


                return results;
            }
        }
    }
}
