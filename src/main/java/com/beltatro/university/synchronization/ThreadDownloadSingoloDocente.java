package com.beltatro.university.synchronization;

import android.content.Context;

public class ThreadDownloadSingoloDocente extends ThreadDownload {

    private final String matricola;
    private final String url;

    public ThreadDownloadSingoloDocente(Context context, String matricola, String url) {
        super(context);
        this.matricola = matricola;
        this.url = url;
    }

    @Override
    public boolean execute() {
        return false;
    }

    @Override
    int getCommitValue() {
        return 0;
    }
}
