/*
 * Binds a list of courses into rows that show the course name, its teachers joined on one line,
 * and its credits, and passes a row tap to a listener. The constructor keeps the caller's list
 * reference without copying it, so the caller must notify the adapter after changing that list.
 */
package com.beltatro.university.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.Insegnamento;

import java.util.ArrayList;

/**
 * Righe di insegnamenti: nome, docenti e crediti. Un tocco passa l'insegnamento e la vista del nome
 * (per la transizione) al listener.
 */
public class MyCoursesRecyclerViewAdapter extends RecyclerView.Adapter<MyCoursesRecyclerViewAdapter.ViewHolder> {

    /**
     * Receives the tapped course together with the name TextView of its row, which the caller can
     * use as the shared view of a transition.
     */
    public interface ListItemClickListener {
        void onItemClick(Insegnamento insegnamento, View transition);
    }

    private final ArrayList<Insegnamento> mDataset;
    private final ListItemClickListener mOnClickListener;
    private final Context context;

    public MyCoursesRecyclerViewAdapter(ArrayList<Insegnamento> dataset, ListItemClickListener listener, Context context,
                                        ArrayList<Insegnamento> unfiltered, boolean flag) {
        this.mDataset = dataset;
        this.mOnClickListener = listener;
        this.context = context;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nome, docenti, crediti;

        ViewHolder(View v) {
            super(v);
            nome = (TextView) v.findViewById(R.id.textView_name);
            docenti = (TextView) v.findViewById(R.id.textView_docenti);
            crediti = (TextView) v.findViewById(R.id.textView_crediti);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cell_corso_docente, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Insegnamento insegnamento = mDataset.get(position);
        holder.nome.setText(insegnamento.getName());
        // A comma is added only between entries. With two teachers A and B the text is the prof
        // label plus A, a comma, then the prof label plus B; a course with no teachers leaves the
        // text empty.
        String docenti = "";
        for (Docente d : insegnamento.getDocenti())
            docenti += (docenti.isEmpty() ? "" : ", ") + context.getString(R.string.prof) + " " + d.getNomeCompleto();
        holder.docenti.setText(docenti);
        // A null or empty credits value blanks the field instead of showing the credits label
        // alone; "6" becomes "6 " followed by the credits label.
        String crediti = insegnamento.getCrediti();
        holder.crediti.setText(crediti == null || crediti.isEmpty() ? "" : crediti + " " + context.getString(R.string.crediti));
        // The listener is replaced on every bind, so a recycled row never reports the course it
        // showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.onItemClick(insegnamento, holder.nome);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
