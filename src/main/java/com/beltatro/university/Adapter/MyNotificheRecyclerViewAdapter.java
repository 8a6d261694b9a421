/*
 * Displays push messages with a coloured initial of their type, the title (bold while unread) and
 * the creation date, and supports filtering and multi-selection. The shown list, the full list and
 * the selected ids are references passed in, so changes made to them elsewhere appear at the next
 * bind. filter rewrites the shown list in place from the full one. A plain tap opens the message
 * while nothing is selected and otherwise goes to select; a long press always goes to select.
 */
package com.beltatro.university.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.model.NotificationMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Righe dei messaggi push: lettera colorata del tipo, titolo (in grassetto se non letto) e data.
 * Le liste e gli id selezionati sono quelli del fragment, non copie: il fragment li modifica e
 * l'adapter li rilegge. Con una selezione in corso il tocco seleziona, altrimenti apre il messaggio;
 * la pressione lunga seleziona sempre.
 */
public class MyNotificheRecyclerViewAdapter extends RecyclerView.Adapter<MyNotificheRecyclerViewAdapter.ViewHolder> {

    /**
     * Palette used by pickColor; its length is the modulus applied to the type's hash.
     */
    private static final int[] COLORI = {R.color.main, R.color.green_libretto, R.color.orange_libretto,
            R.color.red_libretto, R.color.selected_toolbar};

    private final Context context;
    private final ArrayList<NotificationMessage> lista_notifiche;
    private final ArrayList<NotificationMessage> lista_notifiche_unfiltered;
    private final ListItemClickListener mOnClickListener;
    /**
     * Holds message ids, matched against getMessageId through contains.
     */
    private final ArrayList selezionati;
    /**
     * Formats creation dates as day/month/year hours:minutes in the default locale.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public MyNotificheRecyclerViewAdapter(Context context, ArrayList<NotificationMessage> lista_notifiche, ArrayList<NotificationMessage> lista_notifiche_unfiltered, ListItemClickListener listener, ArrayList selezionati) {
        this.context = context;
        this.lista_notifiche = lista_notifiche;
        this.lista_notifiche_unfiltered = lista_notifiche_unfiltered;
        this.mOnClickListener = listener;
        this.selezionati = selezionati;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cell_notifica, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final NotificationMessage message = lista_notifiche.get(position);
        holder.titolo.setText(message.getTitle());
        holder.titolo.setTypeface(message.isRead() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        holder.data.setText(df.format(message.getCreationDate()));
        // A selected row shows a check icon in place of the letter and a highlighted background.
        // The else branch restores badge, letter and background, so recycled rows lose the
        // selection look.
        if (selezionati.contains(message.getMessageId())) {
            holder.lettera.setBackground(context.getResources().getDrawable(R.drawable.round_check_circle_black_48));
            holder.lettera.setText("");
            holder.view.setBackgroundColor(context.getResources().getColor(R.color.backgorund_selected));
        } else {
            // mutate gives this drawable its own state, so setting its colour does not recolour
            // the badges of other rows loaded from the same resource.
            GradientDrawable badge = (GradientDrawable) context.getResources().getDrawable(R.drawable.letter_background).mutate();
            badge.setColor(pickColor(message.getType()));
            holder.lettera.setBackground(badge);
            // The letter is the upper-cased first character of the type, so "esame" gives "E".
            holder.lettera.setText(message.getType().toUpperCase().substring(0, 1));
            holder.view.setBackground(null);
        }
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selezionati.isEmpty())
                    mOnClickListener.onItemClick(message, holder.lettera, holder.view);
                else
                    mOnClickListener.select(message, holder.lettera, holder.view);
            }
        });
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The listener's return value decides whether the long press is consumed.
                return mOnClickListener.select(message, holder.lettera, holder.view);
            }
        });
    }

    @Override
    public int getItemCount() {
        return lista_notifiche.size();
    }

    /** Colore della lettera: lo stesso tipo ha sempre lo stesso colore. */
    public int pickColor(String type) {
        // Masking with 0x7fffffff clears the sign bit, so the remainder is never negative. For
        // "abc" the hash 96354 gives 96354 % 5 = 4, the last colour. Lowercasing first means case
        // does not change the colour, and a null type takes the first colour.
        int i = type == null ? 0 : (type.toLowerCase().hashCode() & 0x7fffffff) % COLORI.length;
        return context.getResources().getColor(COLORI[i]);
    }

    /** Testo vuoto: tutti i messaggi; altrimenti quelli che lo contengono nel titolo, tipo o mittente. */
    public void filter(String text) {
        // The shown list is cleared and refilled from the full list, then the adapter is notified.
        // Lowercasing the query makes matching ignore case, and an empty query keeps every
        // message.
        lista_notifiche.clear();
        text = text.toLowerCase();
        for (NotificationMessage m : lista_notifiche_unfiltered) {
            if (text.isEmpty() || contiene(m.getTitle(), text) || contiene(m.getType(), text) || contiene(m.getAuthor(), text)) {
                lista_notifiche.add(m);
            }
        }
        notifyDataSetChanged();
    }

    private static boolean contiene(String campo, String text) {
        // A null field never matches.
        return campo != null && campo.toLowerCase().contains(text);
    }

    public interface ListItemClickListener {
        void onItemClick(NotificationMessage message, TextView letter, View row);

        boolean select(NotificationMessage message, TextView letter, View row);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView lettera;
        public final TextView titolo;
        public final TextView data;

        public ViewHolder(View v) {
            super(v);
            view = v;
            lettera = (TextView) v.findViewById(R.id.letter);
            titolo = (TextView) v.findViewById(R.id.titolo);
            data = (TextView) v.findViewById(R.id.data);
        }
    }
}
