/*
 * Map tab of ActivityListaAuleStudio: the rooms of Common.aule_studio drawn at their coordinates
 * around the user's position (Common.latitudine/longitudine, when known), green while seats are
 * free and red when full, closed or occupied. Tapping a room opens ActivityDettaglioAulaStudio.
 */
package com.beltatro.university.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.beltatro.university.Common;
import com.beltatro.university.model.AulaStudio;

import java.util.ArrayList;

public class FragmentMappaAuleStudio extends Fragment {

    public FragmentMappaAuleStudio() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rooms are copied once here; later changes to Common.aule_studio appear only when the
        // view is created again.
        MappaView mappa = new MappaView(getActivity());
        if (Common.aule_studio != null)
            mappa.aule.addAll(Common.aule_studio);
        return mappa;
    }

    class MappaView extends View {
        final ArrayList<AulaStudio> aule = new ArrayList<AulaStudio>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * 14 dp in pixels; it also sets the map margin, the tap tolerance and the label offset.
         */
        private final float raggio = 14 * getResources().getDisplayMetrics().density;
        /**
         * Bounding box of the drawn points, recomputed by calcolaRiquadro before each draw and
         * each tap lookup.
         */
        private double minLat, maxLat, minLon, maxLon;

        MappaView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xE4));
            paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        }

        private boolean posizioneNota() {
            // A position of exactly 0,0 counts as unknown, so a user located there is neither
            // drawn nor framed.
            return Common.latitudine != 0.0 || Common.longitudine != 0.0;
        }

        // Riquadro che contiene tutte le aule (e l'utente, se la posizione è nota)
        private void calcolaRiquadro() {
            // Starting from opposite extremes lets the first included point set both ends of each
            // range.
            minLat = minLon = Double.MAX_VALUE;
            maxLat = maxLon = -Double.MAX_VALUE;
            for (AulaStudio a : aule)
                includi(a.getLatitudine(), a.getLongitudine());
            if (posizioneNota())
                includi(Common.latitudine, Common.longitudine);
        }

        private void includi(double lat, double lon) {
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
        }

        /**
         * Gives the pixels per degree that fit the box inside a margin of four radii. Longitude
         * spans are shrunk by the cosine of the middle latitude, and spans under 1e-4 degrees are
         * raised to it so one room alone doesn't divide by zero. Example: radius 28 px, view
         * 1080x1920, spans 0.01 lon and 0.005 lat at 45°: min(856/0.00707, 1696/0.005) ≈ 121,000
         * px per degree, so the width is the limit.
         */
        private float scala() {
            float margine = 4 * raggio;
            double dLon = Math.max(maxLon - minLon, 1e-4) * Math.cos(Math.toRadians((minLat + maxLat) / 2));
            double dLat = Math.max(maxLat - minLat, 1e-4);
            return (float) Math.min((getWidth() - 2 * margine) / dLon, (getHeight() - 2 * margine) / dLat);
        }

        /**
         * Uses the same cosine as scala, so the widest longitude span reaches exactly to the side
         * margins.
         */
        private float x(double lon) {
            double cos = Math.cos(Math.toRadians((minLat + maxLat) / 2));
            return (float) (getWidth() / 2f + (lon - (minLon + maxLon) / 2) * cos * scala());
        }

        private float y(double lat) {
            // Latitude is subtracted because screen y grows downward, which keeps north at the
            // top.
            return (float) (getHeight() / 2f - (lat - (minLat + maxLat) / 2) * scala());
        }

        private boolean piena(AulaStudio a) {
            String stato = a.getOccupazione();
            // "Chiusa" or "Occupata" in the occupancy text marks the room full whatever the seat
            // counts say.
            if (stato.contains("Chiusa") || stato.contains("Occupata"))
                return true;
            // Seat counts decide only when aula_studio is set; other rooms count as free here.
            return a.aula_studio && a.getPosti_occupati() >= a.getCapienza();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Without rooms nothing is drawn, not even the user's position.
            if (aule.isEmpty())
                return;
            calcolaRiquadro();
            if (posizioneNota()) {
                paint.setColor(Color.parseColor("#1E88E5"));
                canvas.drawCircle(x(Common.longitudine), y(Common.latitudine), raggio / 2, paint);
            }
            for (AulaStudio a : aule) {
                paint.setColor(Color.parseColor(piena(a) ? "#e1090e" : "#00a651"));
                canvas.drawCircle(x(a.getLongitudine()), y(a.getLatitudine()), raggio, paint);
                paint.setColor(Color.DKGRAY);
                // The label starts one radius left of the dot's centre and 2.5 radii below it.
                canvas.drawText(a.getName(), x(a.getLongitudine()) - raggio, y(a.getLatitudine()) + 2.5f * raggio, paint);
            }
        }

        // L'aula più vicina al punto toccato, se lo è abbastanza
        AulaStudio aulaIn(float px, float py) {
            if (aule.isEmpty())
                return null;
            calcolaRiquadro();
            AulaStudio trovata = null;
            // The tolerance is two radii; with <=, a later room at exactly the same distance
            // replaces an earlier one.
            double migliore = 2 * raggio;
            for (AulaStudio a : aule) {
                double d = Math.hypot(px - x(a.getLongitudine()), py - y(a.getLatitudine()));
                if (d <= migliore) {
                    migliore = d;
                    trovata = a;
                }
            }
            return trovata;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Acts when the finger lifts; returning true for every event keeps the gesture, so
            // ACTION_UP is delivered.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                AulaStudio aula = aulaIn(event.getX(), event.getY());
                if (aula != null) {
                    Intent intent = new Intent(getActivity(), ActivityDettaglioAulaStudio.class);
                    intent.putExtra("AulaStudio", aula);
                    startActivity(intent);
                }
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
