/*
 * Checks a code, optionally followed by "-" and a millisecond timestamp, against the time reported
 * by an NTP server, away from the main thread. doInBackground queries the host given as the first
 * parameter and splits both times into slots of the university's granularity. The code is accepted
 * only when both times fall in the same slot. onPostExecute then reports the bare code or a
 * failure message to the listener.
 */
package com.beltatro.university.synchronization;

import android.os.AsyncTask;
import android.util.Log;

import com.beltatro.university.Common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class getCurrentNetworkTime extends AsyncTask<String, Void, Boolean> {

    private OnTaskCompleted listener;
    private Exception exception;
    private String codice, codice_reale;
    private String messaggio;

    public interface OnTaskCompleted{
        void onTaskCompleted(String result);
        void onTaskFailure(String message);
    }

    public getCurrentNetworkTime(OnTaskCompleted listener, String codice){
        this.listener = listener;
        this.codice = codice;
        messaggio = "";
    }

    protected Boolean doInBackground(String... params) {
        NTPUDPClient client = new NTPUDPClient();
        // A server that does not answer within 3000 ms ends in an IOException, which is reported
        // as a failure.
        client.setDefaultTimeout(3000);
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(params[0]); // host NTP: R.string.ntp_server
            TimeInfo timeInfo = client.getTime(inetAddress);
            long returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();   //server time

            // The granularity is in seconds. Multiplied by 1000 it becomes the slot length in
            // milliseconds.
            long granularita = Common.state.getUniversity().getGranularita() * 1000;

            long numeroSlotServer = returnTime / granularita;

            // Only the part before the first "-" is the code. Anything after a second "-" is
            // ignored.
            String[] data = codice.split("-");
            String testCodice = data[0];

            if(data.length == 1) //non c'è la data allegata al codice
            {
                codice_reale = testCodice;
                return true;
            }
            else
            {
                // Example with granularity 20: slots are 20000 ms, so a suffix of 1000019999 gives
                // slot 50000 and a server time of 1000020000 gives 50001. The code is rejected
                // although the two times are 1 ms apart. A non-numeric suffix throws
                // NumberFormatException and fails.
                long numeroSlotCodice = Long.parseLong(data[1]) / granularita;

                if(numeroSlotCodice == numeroSlotServer)
                {
                    codice_reale = testCodice;
                    return true;
                }
                else
                {
                    messaggio = "QRCode scaduto " + numeroSlotCodice + "/" + numeroSlotServer;
                    return false;
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Log.e("UnknownHostException: ", e.getMessage());
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("IOException: ", e.getMessage());
            return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        } finally {
            client.close();
        }
    }

    /**
     * Runs on the UI thread after doInBackground, and codice_reale is set only on success. An
     * empty message means a network or number error, which is reported as "Errore connessione".
     */
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            if(result) {
                listener.onTaskCompleted(codice_reale);
            }
            else {
                if(messaggio.equals(""))
                    messaggio = "Errore connessione";

                listener.onTaskFailure(messaggio);
            }
        }
    }
}
