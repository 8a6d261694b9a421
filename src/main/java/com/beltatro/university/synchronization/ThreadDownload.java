/*
 * Provides the HTTP helpers that the download subclasses use to fetch data before storing it and
 * calling the inherited commit. getIntentString fixes the ACTION_DATA_DOWNLOADED action for every
 * subclass. Each helper opens a connection and reads a 200 response line by line as UTF-8, joining
 * the lines with no separator. The plain-text helpers return an empty string on any failure. The
 * JSON helpers instead throw, so callers can tell data errors apart from connection errors.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ThreadDownload extends ThreadNetworkOperation {

    public ThreadDownload(Context context) {
        super(context);
    }

    @Override
    protected final String getIntentString() {
        return "ACTION_DATA_DOWNLOADED";
    }


    /**
     * Returns the body of a 200 response, or an empty string for any other status or any
     * exception. ThreadDownloadEventiDocente treats that empty string as a connection error.
     */
    protected String downloadXml(String urlString) {
        String response = "";
        try {
            URL url = new URL(urlString);
            HttpURLConnection huc = (HttpURLConnection)url.openConnection();
            int code = huc.getResponseCode();
            // Only a 301 is followed, by recursing on the Location header. Other 3xx codes fall
            // through to an empty result.
            if(code== HttpURLConnection.HTTP_MOVED_PERM){
                String newurl = huc.getHeaderField ( "Location" );
                Log.d("DL", "Redirecting to: "+newurl);
                return downloadXml(newurl);
            }
            if(code== HttpURLConnection.HTTP_OK){
                InputStream in = huc.getInputStream();
                StringBuffer sb = new StringBuffer();
                BufferedReader reader = null;
                if (in != null) {
                    reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                    String line = "";
                    // readLine drops line terminators, so the lines are joined with no newline
                    // between them.
                    while ((line = reader.readLine()) != null)
                        sb.append(line);
                }
                response = sb.toString();
            }
        } catch (Exception e) {
            return "";
        }

        return response;
    }


    /**
     * Unlike the plain-text helpers, this lets IO errors propagate. For a non-200 status no body
     * is read, so parsing the empty text throws JSONException, which callers report as a data
     * error.
     */
    protected JSONObject downloadJson(String url) throws JSONException, IOException {
        String response = "";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.addRequestProperty("Content-Type", "application/json");

        if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
            InputStream in = connection.getInputStream();
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = null;
            if (in != null) {
                reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                String line = "";
                while ((line = reader.readLine()) != null)
                    sb.append(line);
            }

            response = sb.toString();
        }

        return new JSONObject(response);
    }

    /**
     * POSTs body as JSON and parses the 200 reply into an object. Each reply line goes through
     * Html.fromHtml before it is appended, so HTML entities and tags become plain text before JSON
     * parsing.
     */
    protected JSONObject downloadJsonWithPost(String url, JSONObject body) throws JSONException, IOException {
        String response = "";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.addRequestProperty("Content-Type", "application/json");

        final String BASIC_AUTH = "API_USERNAME:API_PASSWORD";
        // Every POST carries a Basic Authorization header made by Base64-encoding the fixed
        // BASIC_AUTH string, with line wrapping turned off.
        connection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(BASIC_AUTH.getBytes(), Base64.NO_WRAP));

        // The body is written before getResponseCode, because reading the status is what sends the
        // request.
        setBody(connection, body.toString());

        if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
            InputStream in = connection.getInputStream();
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = null;
            if (in != null) {
                reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                String line = "";
                while ((line = reader.readLine()) != null)
                    sb.append(android.text.Html.fromHtml(line).toString());
            }

            response = sb.toString();
        }

        return new JSONObject(response);
    }


    /**
     * Follows the same redirect and failure rules as downloadXml, but gunzips the 200 body before
     * decoding it. A body that is not gzip data throws, which yields an empty string.
     */
    protected String downloadGzip(String urlString) {
        String response = "";
        try {
            URL url = new URL(urlString);
            HttpURLConnection huc = (HttpURLConnection)url.openConnection();
            int code = huc.getResponseCode();
            if(code== HttpURLConnection.HTTP_MOVED_PERM){
                String newurl = huc.getHeaderField ( "Location" );
                Log.d("DL", "Redirecting to: "+newurl);
                return downloadGzip(newurl);
            }
            if(code== HttpURLConnection.HTTP_OK){
                InputStream in = huc.getInputStream();
                StringBuffer sb = new StringBuffer();
                GZIPInputStream gzin = new GZIPInputStream( in );
                BufferedReader reader = new BufferedReader(new InputStreamReader(gzin, Charset.forName("UTF-8")));
                String line = "";
                while ((line = reader.readLine()) != null)
                    sb.append(line);
                response = sb.toString();
            }
        } catch (Exception e) {
            return "";
        }

        return response;

    }


    /**
     * The connection is cast to HttpsURLConnection, so urlString must use https. A non-empty token
     * selects Bearer authorization; an empty one falls back to Basic with username and password.
     * The reply is parsed as a JSON array.
     */
    protected JSONArray downloadJsonWithAuthentication(String urlString, String username, String password, String token) throws JSONException, IOException{
        String response = "";
        URL url = new URL(urlString);
        HttpsURLConnection huc = (HttpsURLConnection)url.openConnection();

        byte[] strg = (username+":"+password).getBytes();
        String auth = Base64.encodeToString(strg, Base64.NO_WRAP);

        huc.setRequestMethod("GET");

        huc.addRequestProperty("Content-Type", "application/json");

        if (!token.equals("")){
            huc.addRequestProperty("Authorization", "Bearer "+token);
        }else{
            huc.addRequestProperty("Authorization", "Basic " + auth);
        }

        if(huc.getResponseCode()==HttpURLConnection.HTTP_OK) {
            InputStream in = huc.getInputStream();
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = null;
            if (in != null) {
                reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                String line = "";
                while ((line = reader.readLine()) != null)
                    sb.append(line);
            }

            response = sb.toString();
        }

        return new JSONArray(response);
    }



    /**
     * Works like downloadJsonWithAuthentication, but always uses Basic authorization and parses
     * the reply as a JSON object.
     */
    protected JSONObject downloadJsonObjectWithAuthenticationObject(String urlString, String username, String password) throws JSONException, IOException{
        String response = "";
        URL url = new URL(urlString);
        HttpsURLConnection huc = (HttpsURLConnection)url.openConnection();

        byte[] strg = (username+":"+password).getBytes();
        String auth = Base64.encodeToString(strg, Base64.NO_WRAP);

        huc.setRequestMethod("GET");

        huc.addRequestProperty("Content-Type", "application/json");

        huc.addRequestProperty("Authorization", "Basic " + auth);

        if(huc.getResponseCode()==HttpURLConnection.HTTP_OK) {

            InputStream in = huc.getInputStream();
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = null;
            if (in != null) {
                reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                String line = "";
                while ((line = reader.readLine()) != null)
                    sb.append(line);
            }

            response = sb.toString();
        }

        return new JSONObject(response);
    }


}
