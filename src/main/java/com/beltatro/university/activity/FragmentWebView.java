package com.beltatro.university.activity;

import android.support.v4.app.Fragment;

public class FragmentWebView extends Fragment {
    public String url;
    public String title;
    public String client;
    public boolean to_log;
}
