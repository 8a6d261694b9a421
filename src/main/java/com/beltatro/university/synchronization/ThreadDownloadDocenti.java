package com.beltatro.university.synchronization;

import android.content.Context;

public class ThreadDownloadDocenti extends ThreadDownload {

    private final String url;

    public ThreadDownloadDocenti(Context context, String url) {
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
