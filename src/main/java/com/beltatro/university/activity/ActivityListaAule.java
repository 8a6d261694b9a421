/*
 * Lists the rooms of one site, received as the parcelable "Sede" extra, with the saved favourite
 * rooms first and the rest after. A search view in the options menu filters the list through
 * MyRoomRecyclerViewAdapter on every keystroke. Tapping a room opens ActivityListaEventiAula with
 * today's classes in that room and a shared-element transition from the tapped text. A map item,
 * shown only when the site has a non-empty map link, opens ActivityMappa with that link.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatro.university.Adapter.MyRoomRecyclerViewAdapter;
import com.beltatro.university.R;
import com.beltatro.university.model.Office;
import com.beltatro.university.model.Room;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadMap;
import com.beltatro.university.views.ViewPanelSearch;

import java.util.ArrayList;

public class ActivityListaAule extends AppCompatActivity implements MyRoomRecyclerViewAdapter.ListItemClickListener {

    private RecyclerView mRecyclerView;
    private Toolbar myToolbar;
    public Office sede;
    private ViewPanelSearch panelSearch;
    SearchView searchView;
    MenuItem searchMenuItem;
    private SearchView.OnQueryTextListener queryTextListener;
    private MyRoomRecyclerViewAdapter MyAdapter;
    private ProgressDialog progressDialog;
    /**
     * Room ids saved as favourites under the "aule" key; ordering and the adapter both use it.
     */
    private ArrayList preferite;
    private ArrayList<Room> aule_visibili;
    private ArrayList<Room> aule_visibili_unfiltered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_aule);

        sede = getIntent().getParcelableExtra("Sede");

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        preferite = Store.loadFavortite(ActivityListaAule.this, "aule");

        // With no saved favourites an empty list is used, so every room falls into the
        // non-favourite group.
        if(preferite==null){
            preferite = new ArrayList<Integer>();
        }

        aule_visibili = new ArrayList<Room>();
        ArrayList aule_non_preferite = new ArrayList();

        // favourite rooms first, then the others
        for(Room stanza : sede.getRooms()){
            // Favourites are matched by room id, and each group keeps the site's room order: rooms
            // 1, 2, 3 with favourites [3] are listed as 3, 1, 2.
            if(preferite.contains(stanza.getId())){
                aule_visibili.add(stanza);
            }
            else{
                aule_non_preferite.add(stanza);
            }
        }

        aule_visibili.addAll(aule_non_preferite);

        // A separate full copy of the ordered rooms is kept besides the visible list, and both are
        // handed to the adapter used for filtering.
        aule_visibili_unfiltered = new ArrayList<Room>();
        aule_visibili_unfiltered.addAll(aule_visibili);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        MyAdapter = new MyRoomRecyclerViewAdapter(aule_visibili,preferite,sede,this,this,aule_visibili_unfiltered,aule_visibili);
        mRecyclerView.setAdapter(MyAdapter);

        myToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolTitle = (TextView)myToolbar.findViewById(R.id.product_details_title);
        toolTitle.setText(sede.getName());

        myToolbar.setTitle(sede.getName());
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        getSupportActionBar().setHomeActionContentDescription("Back");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(this.getResources().getColor(R.color.main_darker));
        }

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityListaAule.this.finish();
            }
        });

    }

    public void updateRooms() {

        // Starts a map download and shows a cancelable progress dialog; closing it is left to a
        // later showProgressDialog(false) call.
        new ThreadDownloadMap(this,false).start();
        showProgressDialog(true);
    }

    public void showProgressDialog(boolean show) {

        if (show) {
            // Only the latest dialog is held in the field, so a hide call dismisses only the most
            // recent one.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.attendere));
            progressDialog.setCancelable(true);
        } else {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(Room room, TextView text) {

        ArrayList lezioni = new ArrayList();
        // Today's classes for the tapped room are taken from the site object, so this needs no
        // download.
        lezioni.addAll(sede.getClassesInRoomToday(room.getId()));
        Intent intent = new Intent(this, ActivityListaEventiAula.class);
        // The tapped TextView is the shared element under the name "profile"; it animates only if
        // the opened screen gives a view the same transition name.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ActivityListaAule.this,text,"profile");
        intent.putExtra("VenueArrayList", lezioni);
        // The cast selects the Parcelable overload of putExtra for the room.
        intent.putExtra("Room",(Parcelable) room);

        startActivity(intent, options.toBundle());
    }

     @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_search, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);
        final MenuItem map = menu.findItem(R.id.map);

        map.setVisible(true);

        // The map item is shown only for a non-empty link; getGoogle_link must not return null,
        // because equals is called on its result.
        if(sede.getGoogle_link().equals("")){
            map.setVisible(false);
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.requestFocus();
            searchView.setFocusable(true);
            // The search view opens expanded with focus, so the user can type right after the menu
            // is created.
            searchView.setIconified(false);

            ((EditText) searchView.findViewById(R.id.search_src_text)).setHint(R.string.cerca);
            ((EditText) searchView.findViewById(R.id.search_src_text)).setTextColor(Color.WHITE);

            queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.i("onQueryTextChange", newText);
                    // The adapter is filtered on every change, including an empty query after the
                    // text is cleared.
                    MyAdapter.filter(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {

                    Log.i("onQueryTextSubmit", query);
                    // Submitting does not search again, because the list is already filtered while
                    // typing; it only drops focus from the field.
                    searchView.clearFocus();

                    return true;
                }
            };

            searchView.setOnQueryTextListener(queryTextListener);

        }

        searchMenuItem = menu.findItem(R.id.search);
        // The search view is fetched again from the same menu item and gets a submit button;
        // unlike the part above, this part needs the search item to exist.
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.map) {
            openMap();
        }
        // The map item is handled here and still passed to the superclass, as is every other item.
        return super.onOptionsItemSelected(item);
    }

    public void onClickBack(View v){
        finish();
    }

    public void openMap(){

        Intent intent = new Intent(this, ActivityMappa.class);
        // The site's map link is sent unchanged as the "link" extra.
        intent.putExtra("link",sede.getGoogle_link());
        startActivity(intent);

    }

}
