/*
 * Downloads the university description XML, makes it the current university in Common.state and
 * saves parts of it locally. The request carries the student number that the login thread keeps in
 * shared preferences, or that of the logged user when one is known. Privacy links and the mail
 * flag go to preferences. The service message is stored only when it is newer than the saved one.
 * Any failure ends in a connection error and a false result.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.ServiceMessage;
import com.beltatro.university.model.Universita;
import com.beltatro.university.store.Store;

/**
 * Thread di Download delle informazioni relative alla università.
 * Il messaggio da tale url è salvato immediatamente con lo stato e salvato dentro un file locale.
 */
public class ThreadDownloadUni extends ThreadDownload {
	private String url;
    /**
     * Holds the same Context that is passed to the superclass.
     */
    private Context context;
    public ThreadDownloadUni(Context c, String Url) {
		super(c);
        context = c;
		url = Url;

	}

	@Override
	public boolean execute(){
            SharedPreferences pref = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            String matricola = pref.getString("Matricola","");
           if(matricola.equals("")){
               if(Common.utenteLoggato!=null) matricola = Common.utenteLoggato.getMatricola();
           }
		try {
            String xml;
            // With a student number the request becomes url?matricola=<number>; otherwise the bare
            // url is requested.
            if(!matricola.equals("")) {
                xml = downloadXml(url+"?matricola="+matricola);
            } else {
                xml = downloadXml(url);
            }
			if (xml.equals("")) {
                throw new Exception();
            }
            Universita universita = XmlManagerUni.parseUni(xml);

            if(universita != null && universita.getServiceMessage()!= null && universita.getServiceMessage().isShown()){
                universita.getServiceMessage().setShown(true);

            }
            if(universita!=null) {
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("LinkP1", universita.getLink_privacy1());
                edit.putString("LinkP2",universita.getLink_privacy2());
                edit.putBoolean("ModificaMail",universita.getMail_bloccata());
                edit.apply();
            }
            Common.state.setUniversity(universita);

            ServiceMessage vecchio = Store.loadServiceMessage(context);
                // Stores the new message when none was saved, when the university has none, or
                // when its timestamp is greater. For example, with a saved timestamp of 100, a new
                // one of 120 replaces it and a new one of 90 keeps the old one.
                if (vecchio == null || universita.getServiceMessage() == null || universita.getServiceMessage().getServiceTimestamp() > vecchio.getServiceTimestamp()) {
                    Store.storeServiceMessage(Common.state.getUniversity().getServiceMessage(),this.context);
                }
			commit();
			return true;
		} catch (Exception e) {
            Log.d(VolleyLog.TAG,"Errore connessione9");
			manageException(new Exception(context.getString(R.string.erroreConnessione)));
			return false;
		}

	}

    @Override
    protected int getCommitValue() {
        return 0;
    }
}
