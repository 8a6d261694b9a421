package com.beltatro.university.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base delle schermate che caricano i dati in background: crea la vista, la configura e avvia il
 * caricamento; a caricamento finito chiama dataLoaded sul thread principale.
 */
public abstract class LoadingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());
        configureView();
        reloadData();
    }

    protected abstract int getLayoutResourceId();

    protected abstract void configureView();

    protected void reloadData() {
        createDataTask().execute();
    }

    protected void dataLoaded() {
    }

    protected LoadDataTask createDataTask() {
        return new LoadDataTask();
    }

    @SuppressLint("StaticFieldLeak")
    protected class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isFinishing()) dataLoaded();
        }
    }
}
