/*
 * Builds a list dialog of a teacher's non-blank contacts, trimmed and in the order mail1, mail2,
 * landline, mobile. A tap starts either a mail chooser or the dialer. The choice rests only on
 * whether the entry contains '@'.
 */
package com.beltatro.university.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.beltatro.university.model.Docente;

import java.util.ArrayList;

/**
 * Finestra con i contatti di un docente quando non c'è una rubrica: una mail apre la scelta
 * dell'app di posta, un numero apre il compositore.
 */
public class DialogContact {

    private final Context context;

    public DialogContact(Context context) {
        this.context = context;
    }

    public Dialog createDialog(Docente docente) {
        // Final so the click listener can read it; the array given to setItems is built from it in
        // the same order, so which in onClick indexes it directly.
        final ArrayList<String> contatti = new ArrayList<String>();
        for (String c : new String[]{docente.getMail1(), docente.getMail2(), docente.getTelefonoFisso(), docente.getCellulare()}) {
            // Null and whitespace-only values are dropped; if all four are dropped, the dialog
            // shows only the title.
            if (c != null && !c.trim().isEmpty()) contatti.add(c.trim());
        }
        return new AlertDialog.Builder(context)
                .setTitle(docente.getNomeCompleto())
                .setItems(contatti.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String contatto = contatti.get(which);
                        Intent intent;
                        if (contatto.contains("@")) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("plain/text");
                            // EXTRA_EMAIL takes an array of recipients; here it holds the one
                            // tapped address.
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{contatto});
                            intent = Intent.createChooser(intent, "");
                        } else {
                            // Every entry without '@' goes to the dialer, for example " 0532 123 "
                            // trimmed to "0532 123" becomes tel:0532 123.
                            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contatto));
                        }
                        context.startActivity(intent);
                    }
                })
                .create();
    }
}
