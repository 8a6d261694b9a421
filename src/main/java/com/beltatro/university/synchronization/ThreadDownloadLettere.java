package com.beltatro.university.synchronization;

import android.content.Context;

public class ThreadDownloadLettere extends ThreadDownload {

    private final String url;

    public ThreadDownloadLettere(Context context, String url) {
        super(context);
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
