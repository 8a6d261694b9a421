/*
 * An upcoming event in a classroom open for study (AulaStudio.getEventi()): its day, start and end
 * times and name, from the study-room service's JSON ("giorno" as yyyy-MM-dd).
 */
package com.beltatro.university.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parcelable so that the events can be handed between Android components. giorno travels as epoch
 * milliseconds and the three strings follow it.
 */
public class EventoAulaStudio implements Parcelable {

    private Date giorno;
    private String ora_inizio;
    private String ora_fine;
    private String nome;

    /**
     * "giorno" is required: getString throws JSONException when it is missing, and a
     * ParseException is rethrown as JSONException, so callers handle a single exception type. The
     * three string fields default to "" when absent.
     */
    public EventoAulaStudio(JSONObject json) throws JSONException {
        try {
            // A fresh SimpleDateFormat is created for each call, and the time of day is midnight
            // in the device's default time zone.
            giorno = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).parse(json.getString("giorno"));
        } catch (ParseException e) {
            throw new JSONException("giorno: " + e.getMessage());
        }
        ora_inizio = json.optString("ora_inizio");
        ora_fine = json.optString("ora_fine");
        nome = json.optString("nome");
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected EventoAulaStudio(Parcel in) {
        giorno = new Date(in.readLong());
        ora_inizio = in.readString();
        ora_fine = in.readString();
        nome = in.readString();
    }

    public static final Creator<EventoAulaStudio> CREATOR = new Creator<EventoAulaStudio>() {
        @Override
        public EventoAulaStudio createFromParcel(Parcel in) {
            return new EventoAulaStudio(in);
        }

        @Override
        public EventoAulaStudio[] newArray(int size) {
            return new EventoAulaStudio[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // giorno is never null here, because the JSON constructor either parses it or throws.
        dest.writeLong(giorno.getTime());
        dest.writeString(ora_inizio);
        dest.writeString(ora_fine);
        dest.writeString(nome);
    }

    public Date getGiorno() {
        return giorno;
    }

    public String getOra_inizio() {
        return ora_inizio;
    }

    public String getOra_fine() {
        return ora_fine;
    }

    public String getNome() {
        return nome;
    }
}
