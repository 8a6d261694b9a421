/*
 * Shows a searchable list of teachers downloaded from the Rubrica_url string resource. onStart
 * registers a receiver for the ACTION_DATA_DOWNLOADED broadcast and, until a download has
 * succeeded, starts ThreadDownloadDocenti and shows a progress dialog. A successful broadcast
 * builds AdapterDocente over Common.list_docenti and filters it by the intent's search text or,
 * without one, by the surname initial. A failed broadcast shows its error as a toast. The adapter
 * keeps the full list and a filtered copy, and its filter swaps in the copy and reveals the
 * no-result text when nothing matches.
 */
package com.beltatro.university.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Docente;
import com.beltatro.university.synchronization.ThreadDownloadDocenti;
import com.beltatro.university.views.IFilterList;
import com.beltatro.university.views.ViewPanelSearch;

import java.util.ArrayList;

public class ActivityRubrica extends Activity implements IFilterList{
	
	/**
	 * Set only after a successful download, so onStart stops starting new downloads from then on.
	 */
	private boolean updated = false;
	private ListView listDocenti = null;
	private ProgressDialog progressDialog;
	/**
	 * Taken from the "Iniziale" extra with 'a' as default, and used as the constraint only when
	 * stringa_da_cercare is empty.
	 */
	private char iniziale;
	private ViewPanelSearch panelSearch;
	private TextView text_missing;
	/**
	 * Null until downloadFinished, so filterList needs a finished download before it is called.
	 */
	private ArrayAdapter<Docente> listAdapter;
	/**
	 * Empty when the intent has no "Stringa" extra, and that emptiness chooses both the constraint
	 * in downloadFinished and the match rule in MyFilter.
	 */
	private String stringa_da_cercare;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataReceiver = new DataBroadcastReceiver();
		setContentView(R.layout.activity_rubrica);	
		
		iniziale=getIntent().getCharExtra("Iniziale", 'a');
		
		if(getIntent().hasExtra("Stringa") ){ 
			stringa_da_cercare= getIntent().getStringExtra("Stringa");
		}
		else
			stringa_da_cercare="";
		
   		listDocenti = (ListView) findViewById(R.id.listView_docenti);
   		text_missing = (TextView) findViewById(R.id.textView_no_result);
		TableRow.LayoutParams parametri = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,0);
   	    text_missing.setLayoutParams(parametri);
   		

	}

	
	/**
	 * Filtering is asynchronous: Filter.filter runs performFiltering off the UI thread and
	 * publishResults back on it, so the list changes after this call returns.
	 */
	@Override
	public void filterList(CharSequence text){
		// passa all'adapter la stringa da filtrare
		 listAdapter.getFilter().filter(text);
	}


	
    @Override
    public void onResume(){
	    super.onResume();
	}
	
    @Override
	public void onStart(){
		super.onStart();
		// Registered in onStart and removed in onStop, so a download that completes while the
		// activity is stopped is not delivered; the download starts once the receiver listens,
		// and again on return until one succeeded.
		registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
		if(!updated) updateRooms();
	}

	@Override
	public void onStop(){
		super.onStop();
		unregisterReceiver(dataReceiver);
		// The broadcast is no longer heard: the dialog goes, and onStart downloads again.
		showProgressDialog(false);
	}

	/**
	 * The activity learns the result through the broadcast handled by dataReceiver, which closes
	 * the dialog shown here.
	 */
	public void updateRooms(){
		String url = getResources().getString(R.string.Rubrica_url);
		new ThreadDownloadDocenti(this, url).start();
        showProgressDialog(true);
	}

	/**
	 * Called from onReceive on success, it rebuilds the adapter over the current
	 * Common.list_docenti each time. For example, with no "Stringa" extra and initial 'b', the
	 * constraint passed is "b".
	 */
	private void downloadFinished(){
		updated = true;
		listAdapter = new AdapterDocente(this, R.layout.list_cell_docente, Common.list_docenti);
		listDocenti.setAdapter(listAdapter);
		// Only the teachers with that initial, or with that text in the name, are listed.
		filterList(stringa_da_cercare.isEmpty() ? String.valueOf(iniziale) : stringa_da_cercare);
		// The "no result" text starts with zero height from onCreate and is expanded when the
		// downloaded list, or the filtered one, is empty.
		if(Common.list_docenti.size() == 0) {
		 		
			TableRow.LayoutParams parametri = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
			text_missing.setLayoutParams(parametri);
		}
		
		showProgressDialog(false);
		 
	}
	
	/**
	 * Passing true makes a new dialog and keeps only the latest one in progressDialog, while false
	 * dismisses that one if it was ever created.
	 */
	public void showProgressDialog(boolean show){
	 	if(show){
	 		// The dialog cannot be cancelled, so it stays until a broadcast arrives or onStop
	 		// closes it.
	 		progressDialog = ProgressDialog.show(this, "", 
		            getString(R.string.attendere_ricerca));
	 		progressDialog.setCancelable(false);
	 	}
	 	else{
	 		if(progressDialog != null)
	 			progressDialog.dismiss();
	 	}
	}
	
	public void onClickBack(View view){
   		finish();
    }
	
/* ******************************************************************* */
/*  					Clase per la ricezione in broadcast				*/
/* ******************************************************************* */
	private class DataBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
  		// A missing flag counts as a failure, so the error text extra is what gets shown.
  		boolean downloadOk = intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false);
  		if(!downloadOk){
  			CharSequence stringError = intent.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE");
  			Toast.makeText(ActivityRubrica.this, stringError, Toast.LENGTH_LONG).show();
  		}
  		else
  			downloadFinished();
  		
  		// The dialog also closes on failure, and leaving and returning to the activity retries the
  		// download, since updated is still false.
  		showProgressDialog(false);	
	   }
	}
    
	private DataBroadcastReceiver dataReceiver;
  
  
/* ******************************************************************* */
/*  									Classe Adapter 					*/
/* ******************************************************************* */
    
    private class AdapterDocente extends ArrayAdapter<Docente>{
		
    	private ArrayList<Docente> listToShow;
    	private MyFilter filter;
	    private ArrayList<Docente> listOriginal ;

		/**
		 * The base adapter receives the shared list, but getCount and getItem read listToShow, so
		 * the rows come from the copy that the filter replaces, while listOriginal stays the full
		 * set each filter starts from.
		 */
		public AdapterDocente(Context context, int textViewResourceId,  ArrayList<Docente> docenti ) {
			super(context,textViewResourceId,docenti);
			listOriginal = new ArrayList<Docente>(docenti);
		 	listToShow = new ArrayList<Docente>(docenti);
		}

		public View getView(int pos, View v, ViewGroup parent) {
	        
			// Se la view non esiste, viene creata
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_cell_docente, null);
			}
	        
			// listAdapter is this same adapter, so the element comes from the filtered list.
			Docente element = listAdapter.getItem(pos);
	        
			TextView tt1 = (TextView) v.findViewById(R.id.textView_cell);
			tt1.setText(element.getCognome() + " " + element.getNome());
			
			TextView tt = (TextView) v.findViewById(R.id.dip);
			tt.setText(element.getdipartimento());
			
			// The listener reads the filtered list when a row is clicked, so the clicked position
			// maps to the teacher shown in that row, and that teacher goes to
			// ActivityDettaglioDocente as the "Docente" extra.
			listDocenti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
	        		Intent newActivity = new Intent(ActivityRubrica.this, ActivityDettaglioDocente.class);
	        		newActivity.putExtra("Docente", listAdapter.getItem(position));
	        		startActivity(newActivity);
	        	}
		    });
			
			return v;
		}
		@Override 
	    public int getCount() { 
	        return listToShow.size(); 
	    } 

		@Override 
   	    public Docente getItem(int position) { 
	        return listToShow.get(position); 
		} 

	        
		@Override 
   	    public Filter getFilter() { 
   	        // Created once and reused, so every later filter call goes through the same MyFilter.
   	        if (filter == null) 
   	            filter = new MyFilter(); 
   	        return filter; 
   	    } 


	        
	    private class MyFilter extends Filter { 

	        @SuppressWarnings("unchecked") 
	        @Override 
	        protected void publishResults(CharSequence constraint, FilterResults results) { 
	            // With zero matches the list is invalidated and the no-result text is given its
	            // full height. Nothing here shrinks it again when a later filter has matches.
	            listToShow = (ArrayList<Docente>) results.values; 
	            if (results.count > 0) 
	                notifyDataSetChanged(); 
	            else {
	                notifyDataSetInvalidated(); 
	                text_missing.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
	            }
	        } 
	    
	        @Override 
	        protected FilterResults performFiltering(CharSequence constraint) {
	            FilterResults results = new FilterResults(); 
	            // A null or empty constraint restores a copy of the full list.
	            if (constraint == null || constraint.length() == 0) { 
	            	ArrayList<Docente> clone = new ArrayList<Docente>(listOriginal);
	                results.values = clone; 
	                results.count = clone.size(); 
	            } 
	            else { 
	                // The constraint is lowercased with the configured locale, while surnames are
	                // lowercased with the default locale.
	                String filterString = constraint.toString().toLowerCase(getResources().getConfiguration().locale);
	                ArrayList<Docente> listCopy = new ArrayList<Docente>(listOriginal);
	                ArrayList<Docente> listFiltered = new ArrayList<Docente>();
	                
	                // With initial 'r', "Rossi" is kept and "Bianchi" is not. With search text,
	                // contieneStringa decides for each teacher.
	                for (Docente docente : listCopy) {
	                	// With no text to search, the constraint is the initial of the surname.
	                	if(stringa_da_cercare.isEmpty() ? docente.getCognome().toLowerCase().startsWith(filterString) : docente.contieneStringa(filterString)){
	                		listFiltered.add(docente);
	                	}
	                } 
	                
	                results.values = listFiltered; 
	                results.count = listFiltered.size(); 
	            } 
	            return results; 
	        } 
	    } 
	}

}
