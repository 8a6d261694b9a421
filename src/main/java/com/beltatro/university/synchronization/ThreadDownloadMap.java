package com.beltatro.university.synchronization;

import android.content.Context;

public class ThreadDownloadMap extends ThreadDownload {

    private final boolean flag;

    public ThreadDownloadMap(Context context, boolean flag) {
        super(context);
        this.flag = flag;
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
