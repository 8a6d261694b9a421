/*
 * Camera screen that reads a QR code: it shows the camera's frames and decodes each with zxing
 * until one holds a code, then returns CommonStatusCodes.SUCCESS with a "Barcode" extra whose
 * displayValue is the code's text. Extras "AutoFocus" and "UseFlash" set up the camera. Going
 * back returns no data.
 */
package com.beltatro.university.qrCode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.beltatro.university.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

import camera.Fotocamera;

public class BarcodeCaptureActivity extends AppCompatActivity {

    private static final int INTERVALLO_LETTURA = 500;

    private Fotocamera fotocamera;
    private ImageView anteprima;
    private final Handler handler = new Handler();
    private final Runnable lettura = new Runnable() {
        @Override
        public void run() {
            leggi();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);
        anteprima = findViewById(R.id.anteprima);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fotocamera = Fotocamera.apri(getIntent().getBooleanExtra("AutoFocus", false),
                getIntent().getBooleanExtra("UseFlash", false));
        handler.post(lettura);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(lettura);
        fotocamera.chiudi();
        super.onPause();
    }

    // Legge il fotogramma attuale: se contiene un QR code restituisce il testo, altrimenti riprova
    private void leggi() {
        Fotocamera.Fotogramma f = fotocamera.scatta();
        if (f != null) {
            anteprima.setImageBitmap(Bitmap.createBitmap(f.pixel, f.larghezza, f.altezza, Bitmap.Config.ARGB_8888));
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            try {
                Result risultato = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(f.larghezza, f.altezza, f.pixel))), hints);
                Intent data = new Intent();
                data.putExtra("Barcode", new Barcode(risultato.getText()));
                setResult(CommonStatusCodes.SUCCESS, data);
                finish();
                return;
            } catch (ReaderException e) {
                // nessun QR code leggibile in questo fotogramma
            }
        }
        handler.postDelayed(lettura, INTERVALLO_LETTURA);
    }
}
