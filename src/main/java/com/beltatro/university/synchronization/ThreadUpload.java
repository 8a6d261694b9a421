/*
 * Base for threads that send JSON data to a server.
 */
package com.beltatro.university.synchronization;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public abstract class ThreadUpload extends ThreadNetworkOperation {

	public ThreadUpload(Context c) {
		super(c);
	}

	/**
	 * Posts the JSON text as the request body and returns true only for status 200 or 201. Other
	 * codes give false, while network errors propagate as IOException.
	 */
	protected boolean uploadJson(String url, JSONObject json) throws IOException {
		HttpURLConnection connessione = (HttpURLConnection) new URL(url).openConnection();

        connessione.setRequestMethod("POST");
		connessione.addRequestProperty("Content-Type", "application/json");

        setBody(connessione, json.toString());
        int code = connessione.getResponseCode();
        if (code != HttpURLConnection.HTTP_CREATED && code != HttpURLConnection.HTTP_OK)
			return false;
		return true;
	}

    /**
     * Final, so every upload thread uses this same action string.
     */
    @Override
    protected final String getIntentString() {
        return "ACTION_DATA_DOWNLOADED";
    }
}
