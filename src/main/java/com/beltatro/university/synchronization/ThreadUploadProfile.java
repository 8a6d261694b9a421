/*
 * Uploads the user's notification profile, token data and identity to the push server. postProfile
 * is a fire-and-forget entry point that uses the application context and Common.pushUrl. execute()
 * builds the JSON, posts it to the messagelist path and confirms the new token only when the
 * server accepts it.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.util.Log;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.gcm.TokenKeeper;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread per l'upload del profilo scelto
 */
public class ThreadUploadProfile extends ThreadUpload {

	private final String url;

    public static void postProfile(Context context) {
        try {
            // execute() runs here on the calling thread, and any exception is only printed.
            new ThreadUploadProfile(context.getApplicationContext(), Common.pushUrl).execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    public ThreadUploadProfile(Context c, String Url){
		super(c);
		url = Url;	
	}
	
	
	public boolean execute() throws Exception{
		try {
            JSONArray profile = Common.state.getNotificationsProfile();

            UtenteLoggato loggedUser = Common.utenteLoggato;

            JSONObject json_profile = new JSONObject();
            json_profile.put("profili", profile);

            // aggiunge i dati relativi al token
            TokenKeeper.addTokenInfoParameters(context, json_profile);
            // se i dati utente sono ancora non disponibili li si carica in quel momento
            if (loggedUser == null) {
                // The stored user is cached in Common so later calls skip this load. When none is
                // stored, the identity fields are left out.
                loggedUser = Store.loadUtente(context);
                Common.utenteLoggato = loggedUser;
            }
            if (loggedUser != null) {
                json_profile.put("Matricola", loggedUser.getMatricola());
                json_profile.put("CodiceFiscale", loggedUser.getCodiceFiscale());
            }

            Log.d("Gcm", "Upload profile: "+json_profile.toString());
			boolean check = uploadJson(url+"/messagelist", json_profile);

            // conferma che i dati del token sono stati inviati correttamente
            if (check) {
                TokenKeeper.confirmNewToken(context);
            }
			// commit() runs whether or not the server accepted the upload; the return value
			// carries the outcome.
			commit();
			return check;
			
			} catch (JSONException e) {
				manageException(new Exception(context.getString(R.string.erroreDati)));
				return false;
			}catch(Exception e){
				return false;
			}
	}

	@Override
	int getCommitValue() {
		return 4;
	}
}
