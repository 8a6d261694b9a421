package com.beltatro.university.Adapter;

import android.support.v7.widget.RecyclerView;

public class MyNotificheRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
}
