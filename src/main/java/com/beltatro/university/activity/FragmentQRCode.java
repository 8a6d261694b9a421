/*
 * Renders the logged-in student's entry QR code as a full-width bitmap. onCreateView takes the
 * user from Common.utenteLoggato, or else the copy saved by Store, and passes its hash and the
 * screen width to creaQR. creaQR has ZXing build a square bit matrix and paints it into an ARGB
 * bitmap. With no user, or when encoding fails, the image stays empty.
 */
package com.beltatro.university.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * QR d'ingresso dello studente loggato: codifica l'hash giornaliero di UtenteLoggato.
 */
public class FragmentQRCode extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_code, container, false);

        UtenteLoggato ul = Common.utenteLoggato;
        // Falls back to the stored user when the in-memory one is null; if both are null no code
        // is drawn.
        if (ul == null)
            ul = Store.loadUtente(getActivity());

        ImageView immagine = (ImageView) view.findViewById(R.id.immagine_qr);
        if (ul != null) {
            // The screen width is used for both sides so the code fills the width: a 1080 px wide
            // screen asks for a 1080 by 1080 matrix.
            int lato = getResources().getDisplayMetrics().widthPixels;
            try {
                immagine.setImageBitmap(creaQR(ul.getHashQRUnife(), lato));
            } catch (WriterException e) {
                immagine.setImageDrawable(null);
            }
        }
        return view;
    }

    private Bitmap creaQR(String testo, int lato) throws WriterException {
        BitMatrix matrice = new QRCodeWriter().encode(testo, BarcodeFormat.QR_CODE, lato, lato);
        int larghezza = matrice.getWidth();
        int altezza = matrice.getHeight();
        // Pixels are laid out row by row: cell (x, y) goes to index y * width + x, so in a
        // 1080-wide matrix (3, 2) lands at 2163. Set cells become black and the rest white.
        int[] pixel = new int[larghezza * altezza];
        for (int y = 0; y < altezza; y++)
            for (int x = 0; x < larghezza; x++)
                pixel[y * larghezza + x] = matrice.get(x, y) ? Color.BLACK : Color.WHITE;
        Bitmap bitmap = Bitmap.createBitmap(larghezza, altezza, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixel, 0, larghezza, 0, 0, larghezza, altezza);
        return bitmap;
    }
}
