/*
 * Shows the study rooms held in Common.aule_studio as a scrollable list, with a search box in the
 * options menu. onCreateView copies the shared list twice: aule_studio is what the adapter
 * displays, and aule_studio_unfiltered keeps the full set. Each change to the search text calls
 * MyAdapterAS.filter, which rebuilds aule_studio from the full copy and refreshes the list.
 * Tapping a row opens ActivityDettaglioAulaStudio with that room as an extra.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.AulaStudio;

import java.math.BigDecimal;
import java.util.ArrayList;

public class FragmentListaAS extends Fragment {

	private RecyclerView mRecyclerView;
	private MyAdapterAS MyAdapter;
	/**
	 * Rows on screen. The adapter holds this same list object as mDataset, so filter changes what
	 * getItemCount and onBindViewHolder read.
	 */
	private ArrayList<AulaStudio> aule_studio;
	/**
	 * Full copy of the rooms, filled once in onCreateView. filter only reads from it, so every
	 * search starts from the complete set.
	 */
	private ArrayList<AulaStudio> aule_studio_unfiltered;
	private ProgressDialog progressDialog;
	private boolean updated = false;

	private SearchView.OnQueryTextListener queryTextListener;
	private SearchView searchView = null;

	public FragmentListaAS() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_sedi, container, false);

		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_sedi);

		// Both lists are recreated each time the view is built. The adapter is bound to
		// aule_studio while it is still empty, so filling it later only needs
		// notifyDataSetChanged.
		aule_studio=new ArrayList<>();
		aule_studio_unfiltered=new ArrayList<>();
		MyAdapter = new MyAdapterAS(aule_studio);
		mRecyclerView.setAdapter(MyAdapter);

		// Without this call onCreateOptionsMenu is never invoked for the fragment, and no search
		// box appears.
		setHasOptionsMenu(true);

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		aule_studio.clear();
		aule_studio_unfiltered.clear();

		// If the shared list has not been loaded, both lists stay empty: the screen shows no rows
		// and a search finds nothing.
		if(Common.aule_studio!=null) {
			aule_studio.addAll(Common.aule_studio);

			// The full copy is taken from aule_studio after it is filled, so both lists start with
			// the same rooms in the same order.
			aule_studio_unfiltered.addAll(aule_studio);
			MyAdapter.notifyDataSetChanged();
		}
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the search menu
		getActivity().getMenuInflater().inflate(R.menu.menu_search, menu);

		// Assosiate searchable configuration with the SearchView
		MenuItem menuItem = menu.findItem(R.id.search);

		SearchManager searchManager  =
				(SearchManager) getActivity().getSystemService( Context.SEARCH_SERVICE);

		// If the menu has no search item, searchView keeps its previous value, so the null check
		// below covers both cases.
		if(menuItem!=null) {
			searchView = (SearchView)
					menuItem.getActionView();
		}

		// Assicurati che la searchview non sia nulla
		if ( searchView!= null ) {
			// Links the box to the host activity's searchable configuration. It is then expanded
			// and focused so the user can type at once.
			searchView.setSearchableInfo(searchManager.
					getSearchableInfo(getActivity().getComponentName()));
			searchView.requestFocus();
			searchView.setFocusable(true);
			searchView.setIconified(false);
			((EditText) searchView.findViewById(R.id.search_src_text)).setHint(R.string.cerca);
			((EditText) searchView.findViewById(R.id.search_src_text)).setTextColor(Color.WHITE);

			queryTextListener = new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String newText) {
					Log.i("onQueryTextChange", newText);
					// Runs on every change, including the empty string left after clearing the
					// box, which restores the full list.
					MyAdapter.filter(newText);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					Log.i("onQueryTextSubmit", query);
					// The list is already filtered while typing, so submitting only takes focus
					// away from the box.
					searchView.clearFocus();
					return true;
				}
			};
			searchView.setOnQueryTextListener(queryTextListener);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	public class MyAdapterAS extends RecyclerView.Adapter<MyAdapterAS.ViewHolder> {
		private ArrayList<AulaStudio> mDataset;

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			public ImageView rigth;
			public TextView first;
			public TextView second;
			public TextView third;
			public ImageView qr;
			public ImageView left;
			public ViewHolder(View v) {
				super(v);
				first= (TextView) v.findViewById(R.id.textView_name);
				second = (TextView) v.findViewById(R.id.textView_address);
				third = (TextView) v.findViewById(R.id.textView_num);
				left = (ImageView) v.findViewById(R.id.imageView1);
				qr = (ImageView) v.findViewById(R.id.qr);
				v.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {

				// The position is read at click time, so it indexes the current, possibly
				// filtered, list.
				int pos = getAdapterPosition();
				AulaStudio aula_studio = mDataset.get(pos);

				Intent newIntent = new Intent(getActivity(), ActivityDettaglioAulaStudio.class);
				newIntent.putExtra("AulaStudio", aula_studio);
				startActivity(newIntent);
			}
		}

		// Provide a suitable constructor (depends on the kind of dataset)
		public MyAdapterAS(ArrayList<AulaStudio> myDataset) {
			mDataset = myDataset;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public MyAdapterAS.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_cell_sedi, parent, false);

			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			AulaStudio aula = mDataset.get(position);

			holder.first.setText(aula.getName() + ", " + aula.getSede());
			holder.first.setMaxLines(2);
			// The distance goes through String.valueOf so BigDecimal takes its printed decimal
			// form. ROUND_FLOOR makes 1.239 become "1.23".
			BigDecimal bd = new BigDecimal(String.valueOf(aula.getDistanza())).setScale(2, BigDecimal.ROUND_FLOOR);
            holder.second.setText("Distanza: " + bd.toString() + " km");

            // The drawable from getResources() shares its state with every other use of this
            // resource, so it is mutated before setColor below recolours this row's badge only.
            GradientDrawable bgShape = (GradientDrawable) getResources().getDrawable(R.drawable.letter_background).mutate();

			// Study rooms show live seat counts. For example, 40 taken of 40 gives "40/40" in
			// #e1090e, and 12 of 40 gives "12/40" in #00a651.
			if(aula.aula_studio){
				holder.third.setText("Occupazione attuale: " + aula.getPosti_occupati() + "/" + aula.getCapienza());

				if(aula.getPosti_occupati() >= aula.getCapienza()){
					bgShape.setColor(Color.parseColor("#e1090e"));
					holder.third.setTextColor(Color.parseColor("#e1090e"));
				}
				else{
					bgShape.setColor(Color.parseColor("#00a651"));
					holder.third.setTextColor(Color.parseColor("#00a651"));
				}
				// A status containing "Chiusa" or "Occupata" replaces the count and forces
				// #e1090e, overriding the seat check above.
				if((aula.getOccupazione().contains("Chiusa")) || (aula.getOccupazione().contains("Occupata"))){
					holder.third.setText(aula.getOccupazione());
					bgShape.setColor(Color.parseColor("#e1090e"));
					holder.third.setTextColor(Color.parseColor("#e1090e"));
				}

			}

			else {
				// Other rooms show capacity and status. For example, capacity 80 with status
				// "Occupata" gives "Capienza: 80 posti - Occupata" in #e1090e; any other status
				// uses #00a651.
				String capienza="Capienza: "+aula.getCapienza()+" posti - ";
				holder.third.setText(aula.getOccupazione());

                if(aula.getOccupazione().contains("Occupata")){
                    holder.third.setText(capienza+aula.getOccupazione());
                    holder.third.setTextColor(Color.parseColor("#e1090e"));
					bgShape.setColor(Color.parseColor("#e1090e"));
				}
                else{
                    holder.third.setText(capienza+aula.getOccupazione());
                    holder.third.setTextColor(Color.parseColor("#00a651"));
					bgShape.setColor(Color.parseColor("#00a651"));
				}
            }

			// Both branches set visibility because a recycled holder would otherwise keep the QR
			// state of the row it showed before.
			if(aula.aula_studio)
				holder.qr.setVisibility(View.VISIBLE);
			else
				holder.qr.setVisibility(View.GONE);

			holder.left.setImageDrawable(bgShape);




		}

		/**
		 * Rebuilds aule_studio in place from the full list. An empty query restores every room;
		 * otherwise it keeps, in their original order, the rooms whose name contains the query,
		 * ignoring case. Only the name is matched, not the sede shown in the same row.
		 */
		public void filter(String query) {

			aule_studio.clear();

			if(query.isEmpty()) {
				aule_studio.addAll(aule_studio_unfiltered);
			} else {
				query = query.toLowerCase();
				for (AulaStudio aula_studio: aule_studio_unfiltered) {
					if (aula_studio.getName().toLowerCase().contains(query)) {
						aule_studio.add(aula_studio);
					}
				}
			}
			notifyDataSetChanged();
		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			return mDataset.size();
		}
	}

}
