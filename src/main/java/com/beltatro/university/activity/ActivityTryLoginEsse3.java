/*
 * Logs a student in to Esse3 in one of two ways, chosen by the background_webview resource. In the
 * WebView path, injected JavaScript fills in and submits the page's form, and the payload of an
 * access_token in the URL fragment is decoded to build the logged-in user. Otherwise a
 * ThreadLoginEsse3 does the login and reports back through an ACTION_DATA_DOWNLOADED broadcast; on
 * success with more than one career, a choice dialog opens. Failures pass through ErroreLogin,
 * which retries once on the secondary service when esse3_url_iulm is set, and otherwise returns
 * RESULT_CANCELED.
 */
package com.beltatro.university.activity;

import static android.content.ContentValues.TAG;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.CarrieraEsse3;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadLoginEsse3;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class ActivityTryLoginEsse3 extends Activity {

	// --------------------------------------------------------------------------------------------------------------------
	// FIELDS
	// --------------------------------------------------------------------------------------------------------------------
	String username;
	/**
	 * Used by both login paths; the WebView path also stores it, Base64-encoded with the username,
	 * in the user's credentials.
	 */
	String password;
	private DataBroadcastReceiver dataReceiver;
	private AlertDialog dialogSceltaCarriera;
	private ProgressDialog progressDialog;
	/**
	 * Selects the secondary service. Its value is mirrored into the "Seconda login" preference.
	 */
	boolean use_second_login = false;


	// --------------------------------------------------------------------------------------------------------------------
	// ACTIVITY'S EVENTS
	// --------------------------------------------------------------------------------------------------------------------
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.activity_login_all);

		super.onCreate(savedInstanceState);

		// Registered before the login thread starts, so its answer cannot come before the receiver
		dataReceiver = new DataBroadcastReceiver();
		registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
		
		Bundle extras = getIntent().getExtras();				
		// The caller passes Username, Password and optionally second_login as extras.
		if (extras != null) {
			username = extras.getString("Username");
			password = extras.getString("Password");			
			// The second_login extra is read and saved only when a secondary service URL is
			// configured; otherwise the flag stays false.
			if(!getResources().getString(R.string.esse3_url_iulm).equals("")){
				SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit(); 
				// Check whether the login must use the second esse3 web service
				if(extras.getBoolean("second_login") == true){
					use_second_login = true;
					edit.putBoolean("Seconda login", true);
				}else{
					use_second_login = false;
					edit.putBoolean("Seconda login", false);					
				}
				edit.apply();
			}
		} else {
			// informa la activity precedente che non si è ottenuto successo nel
			// login
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
		
		// The resource flag picks the path: a WebView login or the login thread.
		if(getResources().getBoolean(R.bool.background_webview) == true){


	
		    // controlliamo se esiste una connessione internet
		    boolean inetOn = false;
		    ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
		    	inetOn = true;
		    }
		    // With no active network, ErroreLogin runs at once; it may switch to the secondary
		    // service through updateRooms.
		    if(!inetOn){
		    	ErroreLogin();
		    }
		    
			String urlString = getResources().getString(R.string.esse3_url);
			WebView myWebView = (WebView) findViewById(R.id.webview);
			WebSettings webSettings = myWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			showProgressDialog(true);

			myWebView.setWebViewClient(new WebViewClient(){

				
				@Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			        super.onPageStarted(view, url, favicon);
			        // Any page whose URL has an "error" query parameter marks Common.failed_login
			        // and goes to ErroreLogin.
			        Uri uri = Uri.parse(url);
			        Log.e(TAG, "urlString doesn't contain code param; can't extract authCode");
			        Set<String> query = uri.getQueryParameterNames();
			        if(query.contains("error")){
			        	Common.failed_login = true;
			        	ErroreLogin();
			        }
			    }
			
				// On an SSL error the load is cancelled instead of going ahead.
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				      handler.cancel();
				}

				@Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url){
					// Every navigation stays inside this WebView.
					view.loadUrl(url);
					return true;
				}
				
				@Override
				 public void onPageFinished(WebView view, String url)
				 {
				   
				   // Credentials are quoted as JavaScript string literals
				   view.loadUrl("javascript:var uselessvar =document.getElementById('username').value = " + JSONObject.quote(username) + ";\n" +
						   	"var uselessvar =document.getElementById('password').value = " + JSONObject.quote(password) + ";\n" +
						   	"var uselessvar =document.f.submit();\n"+
						   	"location.href = location.href + \"&error=\" + error;\n"+
						   	"var uselessvar = setInterval(function(){ location.reload(); }, 10000);");				   						   	
				 }
				
				@Override
				public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    super.doUpdateVisitedHistory(view, url, isReload);
                    // The token arrives after "#access_token=". A URL without it splits into one
                    // part and is ignored.
                    String [] urlParts= url.split("#access_token=");
                    if(urlParts.length == 1)
                    	return;
					// A JWT is three dot-separated parts. Part 1, the payload, is URL-safe Base64
					// JSON holding the user's claims.
					String [] rawjwt= urlParts[1].split("\\.");

                    byte []headerbyte = Base64.decode(rawjwt[0], Base64.URL_SAFE);
					byte []jwtbyte = Base64.decode(rawjwt[1], Base64.URL_SAFE);
					String jwt = new String(jwtbyte);
				
					try {
						JSONObject jwtJSON = new JSONObject(jwt);
						String nome= jwtJSON.getString("name");
						String cognome= jwtJSON.getString("surname");
						String mail= jwtJSON.getString("mail");	
						String CF= jwtJSON.getString("fiscalCode");
						// A missing matricola claim falls back to the fiscal code.
						String matricola = jwtJSON.optString("matricola", CF);
						// creiamo l'oggetto utente loggato e lo settiamo nei commons
						UtenteLoggato u = new UtenteLoggato();
						u.setMatricola(matricola);
						u.setNome(nome);
						u.setCognome(cognome);
						u.setCodiceFiscale(CF);
						u.setHash();
						u.setMail(mail);
						// Calculate base64 credential
						String cred = username + ":"+ password;
						// NO_WRAP keeps the output on one line; for example "a:b" becomes "YTpi".
						String base64 = Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP);
						u.credenziali = base64;
						Common.utenteLoggato = u;
						Store.storeUtente(u, getApplicationContext());
						SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
						SharedPreferences.Editor edit = prefs.edit();  
						// Marks the app as being in student mode for later screens.
						edit.putString("Modalita", "Studente");
						edit.apply();

						// Riporta la view a quella chiamante, restituendo un esito positivo per il login
						Intent i = new Intent();
						setResult(RESULT_OK, i);
						finish();
						
					} catch (JSONException e) {
						// Nessun utente dal token: login fallito
						ErroreLogin();
					}
					
				}
				
			
			});		
			myWebView.loadUrl(urlString);
		}else{

			// Sincronizziamo sulla base dell username e password passata tramite parametro
			updateRooms();		
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(dataReceiver);
	}

	// --------------------------------------------------------------------------------------------------------------------
	// METHODS
	// --------------------------------------------------------------------------------------------------------------------
	
	public void updateRooms() {
		// controlliamo se esiste una connessione internet
		boolean inetOn = false;
		ConnectivityManager connMgr = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			inetOn = true;
		}
		
		if (inetOn) {
			// Read url from path values on string file
			String urlString = getResources().getString(R.string.login_url);
			
			// Swap to the second login url if needed
			if(!getResources().getString(R.string.esse3_url_iulm).equals("") && use_second_login){
				urlString = getResources().getString(R.string.esse3_url_iulm) + "/login";
			}
			
			// Eseguiamo un thread per il login
			ThreadLoginEsse3 t = new ThreadLoginEsse3(this, urlString, username, password);
			t.start();
			// This progress dialog is closed by the receiver when the thread's broadcast arrives.
			showProgressDialog(true);
		} else {
			Toast.makeText(this, getString(R.string.erroreConnessione), Toast.LENGTH_LONG)
					.show();
			showProgressDialog(false);
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}

	}

	/**
	 * A missing DOWNLOADED_OK_VALUE extra defaults to false, so it counts as a failed login. The
	 * progress dialog is then dismissed in either case.
	 */
	private class DataBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			// OTTENERE DATI SALVATI SU INTENT
			boolean esito = intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false);

			if (!esito) {
				// login fallito
				ErroreLogin();
			} else {
				downloadFinished();
			}

			showProgressDialog(false);
		}

	}
	
	private void downloadFinished() {
		// A career choice is needed only when the user has more than one career. The buttons
		// themselves are built from Common.carriere.
		if (Common.utenteLoggato.carriere!=null && Common.utenteLoggato.carriere.size() > 1) {
			
			// The dialog is stored in the field before it is shown, because the button handlers
			// dismiss it through that field.
			dialogSceltaCarriera = (new DialogScelta(ActivityTryLoginEsse3.this)).createDialog();
			dialogSceltaCarriera.show();

		}else {	
			showProgressDialog(false);

			// informa la activity precedente che si è ottenuto successo nel
			// login
			Intent i = new Intent();
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	/**
	 * Builds a dialog with one white button per career. A tap stores that career's matID and
	 * matricola, saves the user and returns RESULT_OK.
	 */
	public class DialogScelta {

		/**
		 * Member Data: the context we're running in.
		 */
		private Context context;
		
		public DialogScelta(Context context) {
			this.context = context;
		}
		

		public AlertDialog createDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(R.string.scegli_carriera);
			builder.setMessage(R.string.scegli_carriera_long);
			LinearLayout popup_content = (LinearLayout) View.inflate(context,
					R.layout.scegli_carriera_popup, null);
			builder.setView(popup_content);


			for (final CarrieraEsse3 c : Common.carriere) {

				Button b = new Button(context);
				b.setBackgroundColor(Color.WHITE);

				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// set matricola
						Common.matricola = c.getMatID();
						Common.utenteLoggato.matID = c.getMatID();
						Common.utenteLoggato.setMatricola(c.getMatricola());
						Store.storeUtente(Common.utenteLoggato, context);
						dialogSceltaCarriera.dismiss();
						// alla fine il dialog sparisce senza che scarichi nulla 
						showProgressDialog(false);
						// informa la activity precedente che si è ottenuto successo nel login
						Intent i = new Intent();
						setResult(RESULT_OK, i);
						finish();
					}
				});
				// Riempo il bottone con il nome della carriera
				b.setText(c.getNome());
				popup_content.addView(b);
			}

			return builder.create();
		}
		
	}


	/**
	 * Each show creates a new non-cancelable dialog and overwrites the field. Hiding dismisses
	 * only the most recently shown one.
	 */
	public void showProgressDialog(boolean show) {
		if (show) {
			String attendere = getString(R.string.attendere_login);
			progressDialog = ProgressDialog.show(this, "", attendere);
			progressDialog.setCancelable(false);
		} else {
			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}


	/**
	 * Retries once: the first failure with a secondary URL set turns the flag on, saves it and
	 * calls updateRooms. A second failure finds the flag already true, shows the error and returns
	 * RESULT_CANCELED.
	 */
	public void ErroreLogin() {
		
		// Primo tentativo fallito: si riprova con il web service secondario
		if (!getString(R.string.esse3_url_iulm).equals("") && !use_second_login) {
			use_second_login = true;
			SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit(); 
			edit.putBoolean("Seconda login", true);
			edit.apply();
			updateRooms();
		}else{
			// Mostra una notifica sull'Android
			Toast.makeText(this, getString(R.string.errore_login), Toast.LENGTH_LONG).show();
			showProgressDialog(false);
			// informa la activity precedente che non si è ottenuto successo nel login
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
		
	}

}
