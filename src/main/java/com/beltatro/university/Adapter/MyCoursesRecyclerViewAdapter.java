package com.beltatro.university.Adapter;

import android.support.v7.widget.RecyclerView;

public class MyCoursesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
}
