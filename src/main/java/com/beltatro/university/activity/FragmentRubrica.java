/*
 * Shows the staff directory as a searchable list of Docente records copied from the shared
 * Common.list_docenti. onCreateView empties that shared list, onActivityCreated builds the adapter
 * over show_docente, and onResume starts ThreadDownloadDocenti until one download has succeeded.
 * The result arrives as an ACTION_DATA_DOWNLOADED broadcast, which is heard only between onStart
 * and onStop. Each refresh copies the shared list into show_docente and into a second list,
 * show_docente_unfiltered, which the search box reads to rebuild show_docente on every keystroke.
 * A tapped row opens ActivityDettaglioDocente with its Docente.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Docente;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadDocenti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class FragmentRubrica extends Fragment {
    private MyAdapterRubrica MyAdapter;
    private RecyclerView mRecyclerView;
    private DataBroadcastReceiver dataReceiver;
    private ProgressDialog progressDialog;
    /**
     * This is the same list object the adapter holds as its dataset, so clearing or refilling it
     * changes the rows shown once notifyDataSetChanged runs.
     */
    private ArrayList<Docente> show_docente;
    /**
     * A full copy taken at each refresh; filter reads only this list, so a narrowed show_docente
     * can always be restored.
     */
    private ArrayList<Docente> show_docente_unfiltered;
    /**
     * Set only by downloadFinished after a successful broadcast; while it is false, every onResume
     * starts another download.
     */
    private boolean updated = false;
    private SearchView searchView = null;
    private SearchView.OnQueryTextListener queryTextListener;
    private ArrayList preferite;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment and reused by every register call in onStart and unregister call
        // in onStop.
        dataReceiver = new DataBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_rubrica, container, false);
        show_docente=new ArrayList<>();
        show_docente_unfiltered=new ArrayList<>();
        // Replaces the shared directory list with an empty one, so the rows shown come only from
        // what Common.list_docenti holds after this point.
        Common.list_docenti=new ArrayList<>();
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_sedi);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_search, menu);
        getActivity().getMenuInflater().inflate(R.menu.menu_rubrica, menu);
        // The initials entry is hidden when the Rubrica_url_lettere resource is an empty string.
        menu.findItem(R.id.lettere).setVisible(!getString(R.string.Rubrica_url_lettere).equals(""));
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (null != searchItem) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (null != searchView) {
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getActivity().getComponentName()));
            searchView.requestFocus();
            searchView.setFocusable(true);
            // Opens the search box already expanded instead of as an icon, so typing can start at
            // once.
            searchView.setIconified(false);

            EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchEditText.setHint(R.string.cerca);
            searchEditText.setTextColor(Color.WHITE);
            queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.i("onQueryTextChange", newText);

                    // Each change of text narrows or restores the list; returning true marks the
                    // event as handled.
                    MyAdapter.filter(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(final String query) {
                    Log.i("onQueryTextSubmit", query);

                    // Filtering already happened in onQueryTextChange, so submitting only takes
                    // focus away from the search box.
                    searchView.clearFocus();
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The initials grid, with its free-text search, is the other way into the directory.
        if (item.getItemId() == R.id.lettere) {
            ((ActivityHome) getActivity()).replaceFragment(new ActivityLettereRubrica());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        preferite = Store.loadFavortite(this.getContext(),"sede");
        if (preferite == null)
            preferite = new ArrayList();
        show_docente.clear();

        // Copies what the shared list holds now, which onCreateView has just emptied, so the first
        // adapter starts with no rows.
        for(Docente doc:Common.list_docenti){
            show_docente.add(doc);
        }
        show_docente_unfiltered.clear();
        show_docente_unfiltered.addAll(show_docente);
        // Built once here from the initial list and not recomputed by later refreshes.
        HashMap<String, Integer> mapIndex = calculateIndexesForName(show_docente);
        MyAdapter = new MyAdapterRubrica(show_docente,mapIndex);
        mRecyclerView.setAdapter(MyAdapter);

        ((ActivityHome) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.rubrica));
        // Called last so that the options menu, whose search listener uses MyAdapter, is created
        // only after the adapter exists.
        setHasOptionsMenu(true);

    }

    /**
     * Maps each upper-cased first letter of a surname to the position of its first row, keeping
     * the letters in list order. For the surnames Bianchi, bassi and Rossi it yields B→0 and R→2,
     * because the lower-case b folds onto the existing B. Each surname needs at least one
     * character or substring(0,1) throws; an empty list gives an empty map.
     */
    private HashMap<String, Integer> calculateIndexesForName(ArrayList<Docente> data) {
        HashMap<String, Integer> mapIndex = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < data.size(); i++) {
            String name = data.get(i).getCognome();
            String index = name.substring(0, 1);
            index = index.toUpperCase();
            if (mapIndex.containsKey(index) == false) {
                mapIndex.put(index, i);

            }
        }
        return mapIndex;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so download results are handled only while
        // the fragment is started.
        getActivity().registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
    }
    @Override
    public void onStop(){
        super.onStop();
        getActivity().unregisterReceiver(dataReceiver);
        // The broadcast is no longer heard: the dialog goes, and onResume downloads again.
        showProgressDialog(false);
    }
    @Override
    public void onResume(){
        super.onResume();
        // Re-copies the shared list and resets the unfiltered copy, which also drops any search
        // filter that was in place.
        show_docente.clear();
        for(Docente doc:Common.list_docenti){
            show_docente.add(doc);
        }
        show_docente_unfiltered.clear();
        show_docente_unfiltered.addAll(show_docente);
        MyAdapter.notifyDataSetChanged();
        if(!updated) updateRooms();
        MyAdapter.notifyDataSetChanged();
    }
    public void updateRooms(){
        String url = getResources().getString(R.string.Rubrica_url);
        // The download runs on its own thread, and its outcome reaches this fragment only through
        // the ACTION_DATA_DOWNLOADED broadcast.
        ThreadDownloadDocenti threadDownload=new ThreadDownloadDocenti(getContext(),url);
        threadDownload.start();
        showProgressDialog(true);
    }
    private void downloadFinished(){
        updated=true;
        // This is the same copy step as in onResume: the visible list and the unfiltered copy both
        // take the current shared list.
        show_docente.clear();
        for(Docente doc:Common.list_docenti){
            show_docente.add(doc);
        }
        show_docente_unfiltered.clear();
        show_docente_unfiltered.addAll(show_docente);
        MyAdapter.notifyDataSetChanged();
    }

    public void showProgressDialog(boolean show){
        if(show){
            // Each call creates a new dialog and replaces the reference, so only the latest dialog
            // can be dismissed from here.
            progressDialog =  ProgressDialog.show(getActivity(), "",
                    getString(R.string.attendere));
            // Cancelable, so Back closes the wait dialog; the download thread is not linked to it
            // and keeps running.
            progressDialog.setCancelable(true);
        }else{
            if(progressDialog!=null)
                progressDialog.dismiss();
        }
    }

    //CLASSE INTERNA per ricevere broadcast del servizio che fa il download
    private class DataBroadcastReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread, because registerReceiver was given no handler, so it can touch
         * the toast, the dialog and the adapter directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing flag counts as failure, and a missing object code becomes -1, which never
            // triggers a refresh.
            boolean downloaded=intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false);
            int object_downloaded=intent.getIntExtra("DOWNLOADED_OBJECT",-1);
            if(!downloaded){
                CharSequence text=intent.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE");
                Toast toast= Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
                toast.show();
            }else{
                // Only object code 0 refreshes the list; other successful codes just close the
                // dialog.
                if(object_downloaded==0 ){
                    downloadFinished();
                }
            }
            // Runs for every broadcast, successful or not, so the dialog does not outlive a reply.
            showProgressDialog(false);


        }
    }



    /**
     * Binds Docente records to list_cell_sedi rows. filter edits the fragment's show_docente
     * rather than mDataset by name, and this works because both are the same object.
     */
    public class MyAdapterRubrica extends RecyclerView.Adapter<MyAdapterRubrica.ViewHolder> {
        private ArrayList<Docente> mDataset;
        private HashMap<String, Integer> mMapIndex;
        /**
         * The {@link android.support.v7.widget.RecyclerView.ViewHolder} for our data.
         * This class allows us to more easily access the UI elements of the view.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView first;
            public TextView second;
            public TextView third;
            public ImageView left;
            public ImageView rigth;
            public ViewHolder(View itemView) {
                super(itemView);
                first=(TextView)itemView.findViewById(R.id.textView_name);
                second=(TextView)itemView.findViewById(R.id.textView_address);
                third=(TextView)itemView.findViewById(R.id.textView_num);
                left=(ImageView)itemView.findViewById(R.id.imageView1);
                itemView.setOnClickListener(this);

            }
            @Override
            public void onClick(View v)
            {
                int pos = getAdapterPosition();
                // The position indexes mDataset, which is the filtered show_docente, so the tap
                // selects the record that row is showing.
                Docente doc = mDataset.get(pos);
                Intent intent = new Intent(FragmentRubrica.this.getActivity(), ActivityDettaglioDocente.class);
                intent.putExtra("Docente",doc);
                startActivity(intent);
            }



        }



        /**
         * Constructor that initializes the dataset and map index.
         * @param dataset ArrayList of dataset for our adapter.
         * @param mapIndex HashMap of alpha index for our dataset.
         *
         */
        public MyAdapterRubrica(ArrayList<Docente> dataset,HashMap<String, Integer> mapIndex) {
            mDataset = dataset;
            mMapIndex=mapIndex;
        }



        @Override
        public MyAdapterRubrica.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_cell_sedi, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        /**
         * This method sets the data into our itemView.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            final Docente docente=mDataset.get(position);
            holder.first.setText(docente.getNomeCompleto());
            holder.second.setText(docente.getdipartimento());
            // A non-empty notice list shows its size in bold in the darker main colour, so 3
            // notices give "3 avvisi disponibili"; otherwise the line is blank.
            if(docente.getList_avvisi()!=null &&docente.getList_avvisi().size()>0){
                holder.third.setText(docente.getList_avvisi().size()+" avvisi disponibili");
                holder.third.setTextColor(getResources().getColor(R.color.main_darker));
                holder.third.setTypeface(null, Typeface.BOLD);
            }else{
                holder.third.setText("");
            }
            // Every row gets the same person icon, tinted with the main colour.
            holder.left.setImageDrawable(getResources().getDrawable(R.drawable.person_outline_black));
            holder.left.setColorFilter(getResources().getColor(R.color.main), PorterDuff.Mode.SRC_ATOP);

        }
        /**
         * Filters the full list by name.
         *
         * */
        public void filter(String query) {
            // Rebuilds the adapter's own dataset from the unfiltered copy instead of narrowing the
            // current result, so deleting characters widens the list again.
            show_docente.clear();
            if (query.isEmpty()) {
                show_docente.addAll(show_docente_unfiltered);
            } else {
                // The match is a case-insensitive substring test on the full name: the query "ROS"
                // becomes "ros" and keeps any full name that contains Rossi or Rosa.
                query = query.toLowerCase();
                for (Docente m : show_docente_unfiltered) {
                    if (m.getNomeCompleto().toLowerCase().contains(query)) {
                        show_docente.add(m);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Gives the current filtered size, since mDataset and show_docente are one list.
            return mDataset.size();
        }


    }

}
