/*
 * Lists the rooms of the seat held in Common.sede in a RecyclerView, together with the favourite
 * rooms loaded from storage. A tap on a room opens ActivityListaEventiAula with that room and the
 * seat's events for it today.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltatro.university.Adapter.MyRoomRecyclerViewAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Room;
import com.beltatro.university.store.Store;

import java.util.ArrayList;

/**
 * Pagina delle aule della sede selezionata (Common.sede), con lo stato di ora; un tocco apre gli
 * eventi di oggi nell'aula.
 */
public class FragmentAuleSede extends Fragment implements MyRoomRecyclerViewAdapter.ListItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sedi, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_sedi);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ArrayList preferite = Store.loadFavortite(getActivity(), "aule");
        // Store.loadFavortite can return null, for example before any favourite is saved; an empty
        // list then stands in so the adapter always gets a list.
        if (preferite == null)
            preferite = new ArrayList<Integer>();
        // Copies the seat's rooms, so the adapter works on its own list and not on the list the
        // seat returns.
        ArrayList<Room> aule = new ArrayList<Room>(Common.sede.getRooms());
        recyclerView.setAdapter(new MyRoomRecyclerViewAdapter(aule, preferite, Common.sede, this, getActivity(), new ArrayList<Room>(aule), aule));
        return rootView;
    }

    @Override
    public void onItemClick(Room room, TextView text) {
        Intent intent = new Intent(getActivity(), ActivityListaEventiAula.class);
        // Today's events are taken from Common.sede by the room's id. The room itself is passed as
        // a Parcelable.
        intent.putExtra("VenueArrayList", new ArrayList(Common.sede.getClassesInRoomToday(room.getId())));
        intent.putExtra("Room", (Parcelable) room);
        startActivity(intent);
    }
}
