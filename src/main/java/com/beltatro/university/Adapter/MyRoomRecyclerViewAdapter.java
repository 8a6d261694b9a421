/*
 * Binds a list of rooms to three-line rows. Each row shows the room name, whether a class is
 * running in it now, and either that class or the room's capacity, plus a star that toggles the
 * room as a favourite and an indicator coloured green when no class is found and red otherwise.
 * The office object answers which class occupies a room now. The favourite id list is shared with
 * the caller by reference, so star taps change the caller's list and are persisted through Store
 * under the "aule" key. Row taps go to the ListItemClickListener, and filter rebuilds the visible
 * list from the unfiltered one and redraws.
 */
package com.beltatro.university.Adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.model.Office;
import com.beltatro.university.model.Room;
import com.beltatro.university.store.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyRoomRecyclerViewAdapter extends RecyclerView.Adapter<MyRoomRecyclerViewAdapter.ViewHolder> {

    private final ListItemClickListener mOnClickListener;
    private List<Room> mDataset;
    /**
     * Ids of favourite rooms; it is the same list object the caller passed in, so star taps here
     * change the caller's list too.
     */
    private ArrayList preferite;
    private Office sede;
    /**
     * Full room list that filter searches; this adapter never changes it.
     */
    private ArrayList<Room> aule_visibili_unfiltered;
    /**
     * Target list of filter, cleared and refilled on every call.
     */
    private ArrayList<Room> aule_visibili;
    private Context context;

    /**
     * All lists are kept by reference; none is copied.
     */
    public MyRoomRecyclerViewAdapter(List<Room> myDataset, ArrayList preferite, Office sede, ListItemClickListener onClickListener, Context context, ArrayList aule_visibili_unfiltered, ArrayList aule_visibili) {
        mDataset = myDataset;
        mOnClickListener = onClickListener;
        this.preferite = preferite;
        this.sede = sede;
        this.aule_visibili_unfiltered = aule_visibili_unfiltered;
        this.aule_visibili = aule_visibili;
        this.context = context;
    }

    @Override
    public MyRoomRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.three_row_cell, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyRoomRecyclerViewAdapter.ViewHolder holder, int position) {
        // Holders are recycled, so every view property set below (texts, listeners, star image,
        // indicator colour and visibility) must be set on each bind, or a row would keep a
        // previous room's state.
        final Room room = mDataset.get(position);
        holder.first.setText(room.getName());
        // second and third start as the name but are overwritten on every path further down; only
        // first keeps it.
        holder.second.setText(room.getName());
        holder.third.setText(room.getName());

        final ImageView star = holder.left;

        // A new listener is attached on each bind so it captures this row's room; the first
        // TextView is passed along with the room.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.onItemClick(room, holder.first);
            }
        });


        Drawable drawable = context.getResources().getDrawable(R.drawable.star_full);
        LightingColorFilter filter = new LightingColorFilter(Color.parseColor("#FF000000"), context.getResources().getColor(R.color.main));
        // contains boxes the id, so it compares against the Integer values stored in the list.
        if (preferite.contains(room.getId())) {
            star.setImageResource(R.drawable.star_full);
            star.setContentDescription("Preferita " + room.getName());
        } else {
            star.setImageResource(R.drawable.star_empty);
            star.setContentDescription("Non Preferita " + room.getName());
        }
        drawable.setColorFilter(filter);
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is checked again at tap time rather than bind time, so repeated taps
                // keep toggling.
                if (preferite.contains(room.getId())) {
                    star.setImageResource(R.drawable.star_empty);
                    // Wrapping the id in an Integer selects remove(Object), which removes the
                    // entry equal to the id; a bare int would select remove(int) and remove by
                    // position.
                    preferite.remove(new Integer(room.getId()));
                    // The whole list is stored after each toggle.
                    Store.storeFavortite(preferite, context, "aule");
                } else {
                    star.setImageResource(R.drawable.star_full);
                    preferite.add(room.getId());
                    Store.storeFavortite(preferite, context, "aule");
                }
            }
        });

        // Mettere colori
        boolean Unimi = context
                .getResources()
                .getBoolean(R.bool.Aule_unimi);


        com.beltatro.university.model.Class lez_in_corso;
        // A null result takes the branch that shows the room as free or closed (by the Aule_unimi
        // flag) together with its capacity.
        lez_in_corso = sede.getClassInRoomNow(room.getId());
        holder.rigth.setVisibility(View.VISIBLE);
        // mutate gives this background its own state, so recolouring it does not change other rows
        // that share the same drawable.
        GradientDrawable gradientDrawable = (GradientDrawable) holder.rigth.getBackground().mutate();
        // Green is the default set for every bind; the running-class branch turns it red.
        gradientDrawable.setColor(context.getResources().getColor(R.color.green_libretto));
        if (lez_in_corso == null) {
            if (Unimi) {
                holder.second.setText(context.getString(R.string.Chiusa));
                gradientDrawable.setColor(context.getResources().getColor(R.color.green_libretto));
            } else {
                holder.second.setText(context.getString(R.string.libera));
                gradientDrawable.setColor(context.getResources().getColor(R.color.green_libretto));
            }
            // Capacity 0 shows the aula_libera text formatted with the room id and code;
            // otherwise, for example, capacity 40 gives the capacita text, 40 and the posti text
            // joined by spaces.
            if (room.getCapacity() == 0) {
                holder.third.setText(context.getString(R.string.aula_libera, room.getId(), room.getCode()));
            } else {
                holder.third.setText(context.getString(R.string.capacita) + " " + room.getCapacity() + " " + context.getString(R.string.posti));
            }
        } else {
            // Start and end times are formatted with the device's current locale.
            Configuration configuration = context.getResources().getConfiguration();
            Locale loc = configuration.locale;
            if (Unimi && lez_in_corso.getType().compareTo("Aula disponibile per studio") == 0) {
                // The line joins type, the lowercased dalle text, start time, the alle text and
                // end time with single spaces.
                String s = lez_in_corso.getType() + " " + context.getString(R.string.dalle).toLowerCase() + " " + lez_in_corso.getOraInizioString(loc) + " " + context.getString(R.string.alle) + " " + lez_in_corso.getOraFineString(loc);
                holder.second.setText(s);
                gradientDrawable.setColor(context.getResources().getColor(R.color.red_libretto));
                holder.third.setText(lez_in_corso.getName());
            } else {
                String s = lez_in_corso.getType() + " " + context.getString(R.string.dalle).toLowerCase() + " " + lez_in_corso.getOraInizioString(loc) + " " + context.getString(R.string.alle) + " " + lez_in_corso.getOraFineString(loc);
                holder.second.setText(s);
                gradientDrawable.setColor(context.getResources().getColor(R.color.red_libretto));
                holder.third.setText(lez_in_corso.getName());
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public interface ListItemClickListener {

        void onItemClick(Room room, TextView textView);

    }
    /**
     * Keeps rooms whose name contains the text, ignoring case; empty text restores every room.
     * Example: "lab" keeps "Lab 2" and "Aula Laboratorio" but not "Aula 1". notifyDataSetChanged
     * then rebinds rows from mDataset.
     */
    public void filter(String text) {
        aule_visibili.clear();
        if(text.isEmpty()){
            aule_visibili.addAll(aule_visibili_unfiltered);
        } else{
            text = text.toLowerCase();
            for(Room room: aule_visibili_unfiltered){
                if (room.getName().toLowerCase().contains(text)) {
                    aule_visibili.add(room);
                }
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Caches the views of one three_row_cell row: left is the favourite star, rigth the indicator
     * whose background shows occupancy, and view is the clickable row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView first;
        public TextView second;
        public TextView third;
        public ImageView rigth;
        public ImageView left;
        public RelativeLayout view;

        public ViewHolder(View v) {
            super(v);
            first = (TextView) v.findViewById(R.id.first_text_view);
            second = (TextView) v.findViewById(R.id.second_text_view);
            third = (TextView) v.findViewById(R.id.third_text_view);
            left = (ImageView) v.findViewById(R.id.primary_action);
            rigth = (ImageView) v.findViewById(R.id.secondary_action);
            view = (RelativeLayout) v.findViewById(R.id.RelativeLayout1);
        }
    }
}
