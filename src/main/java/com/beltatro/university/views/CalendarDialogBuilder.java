/*
 * Wraps a DatePickerDialog behind a three-int callback. The picker opens on today, or on the
 * instant given to the second constructor, and reports the chosen year, zero-based month and day.
 * A cancel is reported too, as (0, 0, 0).
 */
package com.beltatro.university.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Finestra di scelta di una data: chiama onDateSet con il mese a partire da 0, oppure con
 * (0, 0, 0) se l'utente annulla.
 */
public class CalendarDialogBuilder {

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    private final Context context;
    private final OnDateSetListener listener;
    /**
     * Holds the current time in the default time zone from construction on; the three-argument
     * constructor overwrites it, so 0L opens on 1 January 1970 in UTC.
     */
    private final Calendar initial = Calendar.getInstance();

    public CalendarDialogBuilder(Context context, OnDateSetListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public CalendarDialogBuilder(Context context, OnDateSetListener listener, long initialMillis) {
        this(context, listener);
        initial.setTimeInMillis(initialMillis);
    }

    public void showCalendar() {
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // month comes straight from the picker, zero-based: March arrives as 2.
                listener.onDateSet(year, month, dayOfMonth);
            }
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Callers tell a cancel from a real choice by all three values being 0.
                listener.onDateSet(0, 0, 0);
            }
        });
        dialog.show();
    }
}
