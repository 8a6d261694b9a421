/*
 * Lists the events held in one room and comes from an intent that carries the events and the room.
 * onCreate reads both extras, hands the events to an inner RecyclerView adapter, and uses the room
 * name as both the toolbar title and the separator text. Each event is shown in a three-row cell:
 * its name, a localized time range, an optional teacher line, and a check icon once its start time
 * has passed. Both back paths close with supportFinishAfterTransition.
 */
package com.beltatro.university.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.model.Class;
import com.beltatro.university.model.Room;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityListaEventiAula extends AppCompatActivity {

    private ListView list;

    private ArrayList<Class> eventiAula;
    private Room room;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_eventi_aula);


        // The caller must supply the events under "VenueArrayList" and the Room under "Room". The
        // room's name is read right below, so both extras are required.
        eventiAula = getIntent().getExtras().getParcelableArrayList("VenueArrayList");
        room = getIntent().getParcelableExtra("Room");


        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        RecyclerView.Adapter mAdapter = new MyAdapterEventi(eventiAula);
        mRecyclerView.setAdapter(mAdapter);


        TextView venue = (TextView) findViewById(R.id.separator);
        venue.setText(room.getName());


        final Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle(room.getName());
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        getSupportActionBar().setHomeActionContentDescription("Back");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.setStatusBarColor(this.getResources().getColor(R.color.main_darker));
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle the back button event
                myToolbar.setBackgroundColor(Color.WHITE);
                supportFinishAfterTransition();
            }
        });
    }

    /**
     * Binds a list of Class events to three_row_cell views. It shows the list it was given and
     * makes no copy.
     */
    public class MyAdapterEventi extends RecyclerView.Adapter<ActivityListaEventiAula.MyAdapterEventi.ViewHolder> {
        private List<Class> mDataset;


        public MyAdapterEventi(List<Class> myDataset) {

            mDataset = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ActivityListaEventiAula.MyAdapterEventi.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                       int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.three_row_cell, parent, false);

            // Inflating with attachToRoot false lets the RecyclerView attach the cell itself once
            // it is laid out.
            ActivityListaEventiAula.MyAdapterEventi.ViewHolder vh = new ActivityListaEventiAula.MyAdapterEventi.ViewHolder(v);
            return vh;

        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ActivityListaEventiAula.MyAdapterEventi.ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            Class c = mDataset.get(position);
            holder.first.setText(c.getName());
            Locale currentLocale = getResources().getConfiguration().locale;
            // Only the "from" word is lowercased, giving "<dalle> <start> <alle> <end>". The times
            // come from Class formatted in the current locale.
            String ora = getString(R.string.dalle).toLowerCase()+" "+c.getOraInizioString(currentLocale)+" "+
                    getString(R.string.alle)+" "+c.getOraFineString(currentLocale);
            holder.second.setText(ora);

            // Holders are reused, so the third line is cleared when there is no teacher. Otherwise
            // it would keep the text of an earlier row.
            if(!c.getTeacher().isEmpty())
                holder.third.setText(getString(R.string.prof)+" "+c.getTeacher());
            else
                holder.third.setText(null);

            holder.rigth.setVisibility(View.GONE);
            Date now = new Date();
            // This compares against the time of each bind, so a row can switch to the check icon
            // when it is bound again later. INVISIBLE, unlike GONE, keeps the icon's space, so
            // text lines up across rows.
            if(c.getOraInizio().before(now)) {
                holder.left.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_black_48dp));
                holder.left.setVisibility(View.VISIBLE);
            }
            else
                holder.left.setVisibility(View.INVISIBLE);


        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        // Provide a reference to the views for each data item
        public  class ViewHolder extends RecyclerView.ViewHolder {
            public TextView first;
            public TextView second;
            public TextView third;
            public ImageView left;
            public ImageView rigth;

            /**
             * Looks up the cell's five views once per holder, so binding does not search the view
             * tree again.
             */
            public ViewHolder(View v) {
                super(v);
                first = (TextView) v.findViewById(R.id.first_text_view);
                second = (TextView) v.findViewById(R.id.second_text_view);
                third = (TextView) v.findViewById(R.id.third_text_view);
                left = (ImageView) v.findViewById(R.id.primary_action);
                rigth = (ImageView) v.findViewById(R.id.secondary_action);
            }
        }
    }

    /**
     * Closes the same way as the toolbar's navigation click, but without turning the toolbar white
     * first.
     */
    public void onClickBack(View v){
        supportFinishAfterTransition();
    }
}
