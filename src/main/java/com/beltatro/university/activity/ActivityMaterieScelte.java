/*
 * Lets the user pick courses from a list fetched from a server and posts the chosen course codes
 * back. onCreate shows a blocking progress dialog and starts CaricaElencoCorsi, which POSTs the
 * user id, parses the "corsi" array into Insegnamento objects and binds them to the ListView
 * through AdapterCorsi. Checkbox clicks in the adapter keep checkedSubj and each subject's shown
 * flag in step, and the search panel narrows the visible rows through the adapter's filter.
 * Pressing save starts SalvaElencoCorsi with the codes in checkedSubj, opens ActivityPush unless
 * the launching intent asked otherwise, and closes the activity.
 */
package com.beltatro.university.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.views.IFilterList;
import com.beltatro.university.views.ViewPanelSearch;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handed to the search panel in onCreate through setActivity; filterList is the IFilterList entry
 * point that receives the search text.
 */
public class ActivityMaterieScelte extends Activity implements IFilterList {
	//un codice dell'azione che si sta sclegliendo
	private String azione = "nessuna azione";

	//lista degli insegnamenti
	private ArrayList<Insegnamento> subjects = new ArrayList<Insegnamento>();
		
	//lista degli insegnamneti che sto vedendo
	private ArrayAdapter<Insegnamento> listAdapter;
	
	//la lista degli insegnamneti selezionati
	private ArrayList<Insegnamento> checkedSubj = new ArrayList<Insegnamento>();
	
	//oggetto per questa action bar: comprende della barra di ricerca e della lista
	private ViewPanelSearch panelSearch;
		
	//view list corsi
	private ListView listCorsi;
		
	//button salva
	private Button ButtonSalva;
	
	//text view
	private TextView emptyListTextView;
	
	//disattivo
	public  static final String CORSO_DISATTIVATO="disattivato";
	
	/**
	 * Created on the UI thread in onCreate, so runnables posted by CaricaElencoCorsi run there.
	 */
	private Handler handler;
	/**
	 * Shown in onCreate and closed only in CaricaElencoCorsi.onPostExecute: on an empty result, on
	 * a JSON error, or after the adapter is bound.
	 */
	private ProgressDialog progressDialog;
	
	private boolean allSelected;
		
	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			this.setContentView(R.layout.activity_materie);
			
			//ottengo riferimento button
			ButtonSalva = (Button) findViewById(R.id.button1);
			ButtonSalva.setText("");
			
			//ottengo riferimento ViewPanelSearch
			panelSearch = (ViewPanelSearch) findViewById(R.id.search_panel);
			
			//passa a ViewPanelSearch basi per implementare interfce
			panelSearch.setActivity(this);		
				
			panelSearch.setText(getString(R.string.cercaInsegnamento));

			//nascondo panel search
			panelSearch.setVisibility(View.GONE);
			
			//prendo valore all_selected
			allSelected = getResources().getBoolean(R.bool.all_selected);

			//ottengo riferimento list cors
			listCorsi = (ListView) findViewById(R.id.listView_corsi);

			//svuoto la lista corsi checkati
			checkedSubj.clear();

			handler=new Handler();
			// Indeterminate and not cancelable (last two arguments), so the user cannot dismiss it
			// while courses load.
			progressDialog=ProgressDialog.show(ActivityMaterieScelte.this, "Connessione..", "Attendi" ,true,false);


			// The load runs off the UI thread while onCreate continues, so the list stays empty
			// until the response is parsed.
			new CaricaElencoCorsi().execute();

	
			listCorsi.setVisibility(View.VISIBLE);
			
			TextView text=(TextView)findViewById(R.id.textView1);
			text.setText(null);
			
			
			// Read after the load has started, but azione is only consulted in onClickSalva.
			Bundle extras=getIntent().getExtras();
			if (extras!=null){
				azione=extras.getString("key");
			}
			
			Log.d("ActivityMaterieScelte", "Azione:"+azione);
		}

	/*
	 * Restituisce una lista vuota di insegnamenti
	 */
	private ArrayList<Insegnamento> getAllSubjects(){
		return new ArrayList<Insegnamento>();
	}
	
	/*
	 * Si verifica quando viene premuto salva
	 */
	public void onClickSalva(View v) {
		// The save task keeps running in the background after finish() below and reads checkedSubj
		// from this instance.
		new SalvaElencoCorsi().execute();
		
		// Only the value "nonuovaactivity" from the "key" extra skips opening ActivityPush.
		if(!azione.equals("nonuovaactivity"))
			startActivity(new Intent(this, ActivityPush.class));
		
		this.finish();
		
	}
	
	/**
	 * Keeps two copies of the list: listOriginal is the full set and listToShow is what the filter
	 * last produced. getCount and getItem read listToShow, so the list held by the superclass is
	 * never used for display.
	 */
	private class AdapterCorsi extends ArrayAdapter<Insegnamento> 
	{
		private MyFilter filter; 
		private ArrayList<Insegnamento> listOriginal;
		private ArrayList<Insegnamento> listToShow;
		
		public AdapterCorsi(Context context, int resource,
				ArrayList<Insegnamento> objects) {
			super(context, resource, objects);

			// The lists are copied, but the Insegnamento objects are shared, so setShow on a row
			// is seen in every list.
			listOriginal = new ArrayList<Insegnamento>(objects);
			listToShow = new ArrayList<Insegnamento>(objects);
		}

		@Override
		public int getCount() {
			return listToShow.size();
		}

		@Override
		public View getView(int position, View convertView,
				android.view.ViewGroup parent) {
			View corsoView = convertView;
			
			final Insegnamento subject;

			// Recycled rows are reused. New ones are inflated from list_cell_exam, not the
			// resource given to the constructor.
			if (corsoView == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				corsoView = inflater.inflate(R.layout.list_cell_exam, null);
			}

			subject = getItem(position);

			((TextView)corsoView.findViewById(R.id.textView_name)).setText(subject.getName());
			
			//nascondo codice e prof
			((TextView)corsoView.findViewById(R.id.textView_course)).setText("");
			
			((TextView)corsoView.findViewById(R.id.textView_prof)).setText("");

			final CheckBox checkbox = (CheckBox)corsoView.findViewById(R.id.checkbox_course);
			// Set from the model on every bind because a recycled row still shows the previous
			// subject's check state.
			checkbox.setChecked(subject.isShown());
			
			// A new listener replaces the old one on each bind, so it always captures the subject
			// now shown in this row.
			checkbox.setOnClickListener(new View.OnClickListener(){

				// A click that checks a subject not yet in checkedSubj adds it. Every other click
				// goes to remove, which does nothing if the subject is absent.
				@Override
				public void onClick(View v) {
					
					//controllo che checkbox sia selezionata
					boolean checked = checkbox.isChecked();
					
					//si cera se l'oggetto è già contenuto nella ArrayList
					if(checked && !checkedSubj.contains(subject))
						checkedSubj.add(subject);
					else
						//altrimenti lo rimuove
						checkedSubj.remove(subject);
					
					
					//se nessun corso e' selezionato button salva e' disattiato
					if(checkedSubj.isEmpty()){
						// With nothing selected, save is made unclickable and drawn at half
						// opacity. Any selection restores it.
						ButtonSalva.setClickable(false);
						ButtonSalva.setAlpha(0.5f);
					}else{
						ButtonSalva.setClickable(true);
						ButtonSalva.setAlpha(1.0f);
					}					
					// Stored on the model so the checkbox shows the right state when the row is
					// redrawn or recycled.
					subject.setShow(checked);
				}
				
			});		
			
			return corsoView;
		}

		@Override
		public Insegnamento getItem(int position) {
			return listToShow.get(position);
		}
		
		@Override
		public Filter getFilter(){
			// Created on first request and reused for all later searches.
			if(filter == null)
				filter = new MyFilter();
			
			return filter;
		}
		
		private class MyFilter extends Filter{

			/**
			 * Si occupa della pubblicazione dei risultati.
			 */
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				
				// Runs on the UI thread with the list built in performFiltering. It replaces the
				// rows that getCount and getItem read.
				listToShow = (ArrayList<Insegnamento>)results.values;
				
				// With zero matches the data is invalidated rather than changed.
				if(results.count > 0)
					AdapterCorsi.this.notifyDataSetChanged();
				else
					AdapterCorsi.this.notifyDataSetInvalidated();
			}

			/**
			 * Esegue il filtraggio.
			 */
			@Override
			protected FilterResults performFiltering(CharSequence filterString) {
				FilterResults results = new FilterResults();
				
				// A null or empty query restores a full copy of listOriginal.
				if(filterString == null || filterString.length() == 0){
					ArrayList<Insegnamento> allEntryList = new ArrayList<Insegnamento>(listOriginal);
					results.values = allEntryList;
					results.count = allEntryList.size();
				}
				else
				{
					// Lowercased with the device locale before matching, e.g. "Anal" becomes
					// "anal", and each course decides the match through contieneStringa.
					String filterStr = filterString.toString().toLowerCase(getResources().getConfiguration().locale);
					
					ArrayList<Insegnamento> filterNames = new ArrayList<Insegnamento>(listOriginal);					
					ArrayList<Insegnamento> filterResultsData = new ArrayList<Insegnamento>();
					
					for (Insegnamento corso : filterNames)
					{
						if(corso.contieneStringa(filterStr))
							filterResultsData.add(corso);
					}
					
					results.values = filterResultsData;
					results.count = filterResultsData.size();
				}
				
				return results;
			}
		}
	}

	//SALVA L'ELENCO DEI CORSI SCELTI DAL CLIENT
	//INPUT: user_id elenco codici corsi
	private class SalvaElencoCorsi extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... arg0) {
			HttpURLConnection connection = null;

			BufferedReader br = null;
			String urlString=getString(R.string.url_leggi_corsi);

		try {
				//parametri
				StringBuilder json = new StringBuilder();
				json.append("[");
				
				// Builds a JSON array of quoted codes, e.g. codes A1 and B2 give ["A1","B2"]. An
				// empty selection gives [].
				for(int i=0; i < checkedSubj.size(); i++){
				json.append("\"" + checkedSubj.get(i).getCodice() + "\"");
				
				//se non e' stata raggiunta la fine aggiungo ','
					if(i < checkedSubj.size()-1)
						json.append(",");
				}

				json.append("]");
			
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("user_id", Common.userId);
					jsonObject.put("codici", json);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The request body is built as text, e.g. user 42 with code A1 gives {
				// "user_id":"42", "codici": ["A1"]}.
				String urlParameters =
						"{ \"user_id\":\"" + Common.userId + "\"," +
						" \"codici\": "+ json	+ "}";

				Log.d("SalvaElencoCorsi", "parametri url:" + urlParameters);

				URL url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.addRequestProperty ("Content-Type", "application/json");
			    connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
			    connection.setUseCaches (false);
			    connection.setDoInput(true);
			    connection.setDoOutput(true);

			    //Send request
			    DataOutputStream wr = new DataOutputStream (
			                  connection.getOutputStream ());
			    wr.writeBytes (urlParameters);
			    wr.flush ();
			    wr.close ();

			    // Read Server Response
			    connection.connect();

			    // HttpURLConnection throws IOException here for error statuses, which the catch
			    // below logs before the method returns null.
			    InputStream inputStream = connection.getInputStream();

				StringBuffer buffer = new StringBuffer();
				if (inputStream == null) {
					return null;
				}
				br = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

				String line;
				while ((line = br.readLine()) != null) {
					// Every line gets a trailing newline, so a non-empty reply always ends with
					// "\n".
					buffer.append(line + "\n");
				}

				// An empty body is reported as null, the same as a failed request.
				if (buffer.length() == 0) {
					return null;
				}

				return buffer.toString();
			} catch (IOException e) {
				Log.d("SalvaElencoCorsi", "Error ", e);
			}finally{
				// Runs after every return in the try block as well as after errors, releasing the
				// connection and reader.
				if(connection != null)
					connection.disconnect();
				if(br != null){
					try {
						br.close();
					} catch (IOException e) {
						Log.d("SalvaElencoCorsi", "Error closing stream", e);
					}
				}
			}
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(String json) {
			super.onPostExecute(json);
			// The server reply is only logged; the user gets no feedback about the save.
			Log.d("SalvaElencoCorsi", "json: "+json);
		}
	}

	/*IMPORTO INSEGNAMENTI
	 *INPUT : user_id
	 *OUTPUT: json con "corsi": [ { "nome": ..., "codice": ... }, ... ]
	 */
	private class CaricaElencoCorsi extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			HttpURLConnection connection = null;

			BufferedReader br = null;
			String urlString=getString(R.string.url_insegnamenti_docente);

			try {
				ArrayList corsi=new ArrayList<String>();
				for (Insegnamento temp:checkedSubj){
					corsi.add(temp.getCodice());
				}
				//prepara json
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("user_id", Common.userId);
					jsonObject.put("codici", corsi);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The body sent always carries an empty codici array, e.g. { "user_id":"42",
				// "codici":[] }.
				String urlParameters =
						"{ \"user_id\":\"" + Common.userId + "\"," +
								" \"codici\":[] }";

				Log.d("CaricaElencoCorsi", "parametri url:" + urlParameters);

				URL url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.addRequestProperty ("Content-Type", "application/json");
				connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
				connection.setUseCaches (false);
				connection.setDoInput(true);
				connection.setDoOutput(true);

				//Send request
				DataOutputStream wr = new DataOutputStream (
						connection.getOutputStream ());
				wr.writeBytes (urlParameters);
				wr.flush ();
				wr.close ();

				// Read Server Response
				connection.connect();

				// Error statuses raise IOException here and end in a null result.
				InputStream inputStream = connection.getInputStream();

				StringBuffer buffer = new StringBuffer();
				if (inputStream == null) {
					return null;
				}
				br = new BufferedReader(new InputStreamReader(inputStream,Charset.forName("UTF-8")));

				String line;
				while ((line = br.readLine()) != null) {
					buffer.append(line + "\n");
				}

				if (buffer.length() == 0) {
					return null;
				}

				return buffer.toString();
			}
			catch (IOException e) {
				Log.d("CaricaElencoCorsi", "Error ", e);
			}finally{
				if(connection != null)
					connection.disconnect();
				if(br != null){
					try {
						br.close();
					} catch (IOException e) {
						Log.d("CaricaElencoCorsi", "Error closing stream", e);
					}
				}
			}

			return null;
		}


		@Override
		protected void onPostExecute(String json) {
			super.onPostExecute(json);
			Log.d("CaricaElencoCorsi", "json: "+json);
			// Null covers an I/O error, a missing stream or an empty body. The dialog is closed
			// and the list stays empty.
			if (json==null) {
				progressDialog.dismiss();
				return;
			}
			try {
				JSONObject corsi= new JSONObject(json);
				// A missing "corsi" key, or an entry without string nome and codice, throws
				// JSONException. Courses parsed before the error stay in subjects, but no adapter
				// is created.
				JSONArray listaDiCorsi=corsi.getJSONArray("corsi");
				Log.d("CaricaElencoCorsi", "corsi:"+listaDiCorsi);
				for (int i=0;i<listaDiCorsi.length();i++){
					JSONObject temp=listaDiCorsi.getJSONObject(i);
					String nome=temp.getString("nome");
					String codice=temp.getString("codice");
					Insegnamento nuovoInsegnamento=new Insegnamento();
					nuovoInsegnamento.setName(nome);
					nuovoInsegnamento.setCodice(codice);
					subjects.add(nuovoInsegnamento);

				}
				//creo il listadapter
				handler.post(new Runnable() {
					@Override
					public void run() {
						listAdapter =
								new AdapterCorsi(
										ActivityMaterieScelte.this,
										R.layout.list_cell_course,
										subjects);
						listCorsi.setAdapter(listAdapter);
						Log.d("CaricaElencoCorsi","Dati caricati, li lego al adapter");
						progressDialog.dismiss();

					}
				});

			} catch (JSONException e) {
				Log.d("CaricaElencoCorsi","JSON formato non riconosciuto",e);
				progressDialog.dismiss();
			}
		}
	}

	@Override
	public void filterList(CharSequence s){
		// Relies on listAdapter, which is assigned only after CaricaElencoCorsi has parsed a
		// response.
		listAdapter.getFilter().filter(s);
	}

	public void onClickBack(View v){
		// Closes without starting SalvaElencoCorsi, so current selections are not sent.
		finish();
	}
}
