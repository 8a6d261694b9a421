/*
 * Lists the offices from Common.state in a searchable list, with favourite offices first, each
 * showing its address, its room count and a star that toggles the favourite. Favourite names are
 * loaded from Store and saved back to it under the key "sede". The list is rebuilt from
 * Common.state in onActivityCreated, in onResume and after a successful download. onResume starts
 * ThreadDownloadMap until one download succeeds, which an ACTION_DATA_DOWNLOADED broadcast reports
 * between onStart and onStop. show_sedi is the adapter's dataset, and show_sedi_unfiltered keeps
 * the full ordered copy that search filters from; a tapped row opens ActivityListaAule for that
 * office.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.beltatro.university.model.Office;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadMap;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentSedi extends Fragment {
    private MyAdapterSedi MyAdapter;
    private RecyclerView mRecyclerView;
    private DataBroadcastReceiver dataReceiver;
    private ProgressDialog progressDialog;
    /**
     * This is the same list object the adapter holds, so the rebuilds and the filter below change
     * the rows directly.
     */
    private ArrayList<Office> show_sedi;
    /**
     * The full ordered copy, favourites first, that filter reads from.
     */
    private ArrayList<Office> show_sedi_unfiltered;
    /**
     * Set by downloadFinished; while it is false, each onResume starts a new download.
     */
    private boolean updated = false;
    private SearchView searchView = null;
    private SearchView.OnQueryTextListener queryTextListener;
    /**
     * Holds office names rather than objects, so favourites are matched by getName().
     */
    private ArrayList preferite;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataReceiver = new DataBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sedi, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_sedi);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem v = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (null != v) {
            searchView = (SearchView) v.getActionView();
        }
        if (null != searchView) {
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getActivity().getComponentName()));
            searchView.requestFocus();
            searchView.setFocusable(true);
            searchView.setIconified(false);
            EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchEditText.setHint(R.string.cerca);
            searchEditText.setTextColor(Color.WHITE);
            // setMinHeight takes pixels, so this is 48 px whatever the screen density.
            searchEditText.setMinHeight(48);
            queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.i("onQueryTextChange", newText);

                    // Filters on each keystroke; MyAdapter already exists because
                    // setHasOptionsMenu(true) is called only after onActivityCreated sets the
                    // adapter.
                    MyAdapter.filter(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(final String query) {
                    Log.i("onQueryTextSubmit", query);

                    searchView.clearFocus();
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        preferite = Store.loadFavortite(this.getContext(),"sede");
        // A missing stored list becomes an empty one, so the later contains, add and remove calls
        // need no null checks.
        if (preferite == null)
            preferite = new ArrayList();
        show_sedi=new ArrayList<Office>();
        show_sedi_unfiltered=new ArrayList<Office>();
        ArrayList<Office> list_other=new ArrayList<Office>();

        // Splits the offices into favourites and the rest, each group in source order, then
        // appends the rest: offices A, B and C with C starred give C, A, B.
        for(Office office: Common.state.getAllOffices()){
            if(preferite.contains(office.getName())){
                show_sedi.add(office);
            }else{
                list_other.add(office);
            }

        }


        show_sedi.addAll(list_other);
        show_sedi_unfiltered.addAll(show_sedi);
        // The adapter takes show_sedi itself, not a copy.
        MyAdapter=new MyAdapterSedi(show_sedi);
        mRecyclerView.setAdapter(MyAdapter);

        ((ActivityHome) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.sedi));
        // Called last, so the search menu, whose listener uses MyAdapter, is not created before
        // the adapter.
        setHasOptionsMenu(true);

    }
    @Override
    public void onStart() {
        super.onStart();
        // Download results are handled only between this call and the unregister call in onStop.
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
        // Rebuilds the same ordering from current data and the in-memory favourites. This clears
        // any active search filter and moves offices starred since the last rebuild to the top.
        show_sedi.clear();
        ArrayList<Office> list_other=new ArrayList<Office>();

        for(Office office: Common.state.getAllOffices()){
            if(preferite.contains(office.getName())){
                show_sedi.add(office);
            }else{
                list_other.add(office);
            }

        }


        show_sedi.addAll(list_other);
        show_sedi_unfiltered.clear();
        show_sedi_unfiltered.addAll(show_sedi);
        MyAdapter.notifyDataSetChanged();
        if(!updated){
            updateRooms();
        }

    }
    public void updateRooms(){
        // The download runs on its own thread and reports back only through the broadcast.
        ThreadDownloadMap threadDownload=new ThreadDownloadMap(getActivity(),false);
        threadDownload.start();
        showProgressDialog(true);
    }
    private void downloadFinished(){
        updated=true;
        // This is the same rebuild as in onResume, using the offices that Common.state holds now.
        show_sedi.clear();
        ArrayList<Office> list_other=new ArrayList<Office>();

        for(Office office: Common.state.getAllOffices()){
            if(preferite.contains(office.getName())){
                show_sedi.add(office);
            }else{
                list_other.add(office);
            }

        }


        show_sedi.addAll(list_other);
        show_sedi_unfiltered.clear();
        show_sedi_unfiltered.addAll(show_sedi);
        MyAdapter.notifyDataSetChanged();
    }

    public void showProgressDialog(boolean show){
        if(show){
            // A new dialog replaces the reference on each call, so only the latest one can be
            // dismissed from here.
            progressDialog =  ProgressDialog.show(getActivity(), "",
                    getString(R.string.attendere));
            // Cancelable with Back; closing the dialog does not stop the download thread.
            progressDialog.setCancelable(true);
        }else{
            if(progressDialog!=null)
                progressDialog.dismiss();
        }
    }

    //CLASSE INTERNA per ricevere broadcast del servizio che fa il download
    private class DataBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing flag means failure and a missing object code is -1, so neither case
            // rebuilds the list.
            boolean downloaded=intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false);
            int object_downloaded=intent.getIntExtra("DOWNLOADED_OBJECT",-1);
            if(!downloaded){
                CharSequence text=intent.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE");
                Toast toast= Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
                toast.show();
            }else{
                // Only object code 0 triggers the rebuild; the dialog closes on every reply.
                if(object_downloaded==0 ){
                    downloadFinished();
                }
            }
            showProgressDialog(false);


        }
    }



    /**
     * Binds offices to list_cell_sedi rows. A row tap opens that office's room list, and a star
     * tap edits the fragment's favourites.
     */
    public class MyAdapterSedi extends RecyclerView.Adapter<MyAdapterSedi.ViewHolder> {
        private ArrayList<Office> mDataset;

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
                //Così mi prendo l'oggetto lista che ha portato tutta la mia riga
                int pos = getAdapterPosition();
                // A row tapped before the filtered list is laid out again has no position yet.
                if (pos == RecyclerView.NO_POSITION)
                    return;
                // pos indexes the filtered show_sedi, so it selects the office that the row
                // displays.
                Office sede = mDataset.get(pos);
                Intent intent = new Intent(FragmentSedi.this.getActivity(), ActivityListaAule.class);
                // The cast picks the Parcelable overload of putExtra, and the office travels under
                // the key "Sede".
                intent.putExtra("Sede",(Parcelable)sede);
                startActivity(intent);
            }



        }



        /**
         * Constructor that initializes the dataset.
         * @param myDataset ArrayList of dataset for our adapter.
         */
        public MyAdapterSedi(ArrayList<Office> myDataset) {
            mDataset = myDataset;

        }

        @Override
        public MyAdapterSedi.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                           int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_cell_sedi, viewGroup, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        /**
         * This method sets the data into our itemView.
         */
        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int i) {

            final Office sede=mDataset.get(i);
            viewHolder.first.setText(sede.getName());
            String address=sede.getAddress();
            viewHolder.second.setText(address);
            // Exactly one room gets the singular aula label, lower-cased in the device locale. Any
            // other count, zero included, uses aule2, so 4 rooms give "4 " followed by that text.
            int num_aule=sede.getRooms().size();
            if(num_aule==1){
                viewHolder.third.setText("1 "+getString(R.string.aula).toLowerCase(Locale.getDefault()));
            }else{
                viewHolder.third.setText(num_aule+" "+getString(R.string.aule2));
            }
            final ImageView star=viewHolder.left;
            Drawable dg = getResources().getDrawable(R.drawable.star_full);
            int colorToUse1 = Color.parseColor("#FF000000");
            int colorToUse2 =getResources().getColor(R.color.main);
            LightingColorFilter lightingColorFilter = new LightingColorFilter(colorToUse1,colorToUse2);
            // The star and its spoken description show whether this office's name was a favourite
            // when the row was bound.
            if(preferite.contains(sede.getName())){
                star.setImageResource(R.drawable.star_full);
                star.setContentDescription("Preferita "+sede.getName());
            }else {
                star.setContentDescription("Non Preferita "+sede.getName());
                star.setImageResource(R.drawable.star_empty);
            }
            dg.setColorFilter(lightingColorFilter);
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the name in the favourites, updates the icon at once and saves the
                    // whole list. The row keeps its place until the next rebuild in onResume or
                    // downloadFinished puts favourites first again.
                    if(preferite.contains(sede.getName())){
                        star.setImageResource(R.drawable.star_empty);
                        preferite.remove(sede.getName());
                        Store.storeFavortite(preferite,FragmentSedi.this.getContext(),"sede");
                    }else {
                        star.setImageResource(R.drawable.star_full);
                        preferite.add(sede.getName());
                        Store.storeFavortite(preferite,FragmentSedi.this.getContext(),"sede");
                    }
                }
            });

        }


        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        public void filter(String query) {
            // Refills show_sedi from the ordered full copy, so among the matches favourites stay
            // ahead of the rest.
            show_sedi.clear();
            if (query.isEmpty()) {
                show_sedi.addAll(show_sedi_unfiltered);
            } else {
                // The match is a case-insensitive substring test on the office name: the query
                // "BIB" becomes "bib" and keeps any name that contains it in any case.
                query = query.toLowerCase();
                for (Office m : show_sedi_unfiltered) {
                    if (m.getName().toLowerCase().contains(query)) {
                        show_sedi.add(m);
                    }
                }
            }
            notifyDataSetChanged();
        }



    }

}
