/*
 * Runs one network job on its own thread and reports the result as a broadcast. run calls execute,
 * and an exception thrown from it becomes a failure broadcast through manageException. A subclass
 * calls commit on success. Both broadcasts use the action from getIntentString and carry
 * getCommitValue, so a receiver filtering on that action tells success from failure by the
 * DOWNLOADED_OK_VALUE flag.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Base dei thread di rete: execute fa il lavoro, commit e manageException ne annunciano l'esito a
 * chi ascolta con un broadcast globale.
 */
public abstract class ThreadNetworkOperation extends Thread {

    public static final String DOWNLOADED_OK_VALUE = "DOWNLOADED_OK_VALUE";
    public static final String DOWNLOADED_OBJECT = "DOWNLOADED_OBJECT";
    public static final String ACTION_CONNECTION_ERROR_VALUE = "ACTION_CONNECTION_ERROR_VALUE";

    protected Context context;

    public ThreadNetworkOperation(Context context) {
        this.context = context;
    }

    public abstract boolean execute() throws Exception;

    abstract int getCommitValue();

    protected abstract String getIntentString();

    @Override
    public void run() {
        try {
            // The boolean that execute returns is dropped here, so a subclass that ends without
            // calling commit or manageException sends no broadcast at all.
            execute();
        } catch (Exception e) {
            manageException(e);
        }
    }

    protected void commit() {
        Intent intent = new Intent(getIntentString());
        intent.putExtra(DOWNLOADED_OK_VALUE, true);
        intent.putExtra(DOWNLOADED_OBJECT, getCommitValue());
        context.sendBroadcast(intent);
    }

    protected void manageException(Exception e) {
        Intent intent = new Intent(getIntentString());
        intent.putExtra(DOWNLOADED_OK_VALUE, false);
        // The cast picks the CharSequence overload of putExtra; getMessage may be null, and then
        // the extra is null.
        intent.putExtra(ACTION_CONNECTION_ERROR_VALUE, (CharSequence) e.getMessage());
        intent.putExtra(DOWNLOADED_OBJECT, getCommitValue());
        context.sendBroadcast(intent);
    }

    /**
     * Must run before the response is read, because setDoOutput and getOutputStream only work
     * before the connection is made; closing the stream ends the UTF-8 body.
     */
    protected void setBody(HttpURLConnection connection, String body) throws IOException {
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
    }
}
