/*
 * A room of the study-room service (url_aule_studio): a study room (aula_studio) with its seats, or
 * a classroom open for study with its upcoming events. Built from the service's JSON; it travels
 * between screens as a Parcelable.
 */
package com.beltatro.university.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class AulaStudio implements Parcelable {

    /**
     * Read from the optional aula_studio key, so a missing key gives false.
     */
    public boolean aula_studio;
    private int id;
    private String name;
    private String sede;
    private String descrizione;
    private int capienza;
    private int posti_occupati;
    private String occupazione;
    private double latitudine;
    private double longitudine;
    private String orario_settimanale;
    private String prossime_aperture;
    /**
     * Initialized at declaration so both constructors can append to it. readTypedList fills this
     * existing list rather than replacing it.
     */
    private ArrayList<EventoAulaStudio> eventi = new ArrayList<EventoAulaStudio>();
    /**
     * Never read from JSON: it stays 0 until SetDistanza is called, and it is carried through the
     * parcel.
     */
    private double distanza;

    /**
     * id and nome are required and throw JSONException when missing. Every other key uses opt*, so
     * a missing key falls back to 0, false, an empty string or 0.0 for the coordinates, and a
     * missing eventi array leaves the list empty.
     */
    public AulaStudio(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("nome");
        sede = json.optString("sede");
        descrizione = json.optString("descrizione");
        aula_studio = json.optBoolean("aula_studio");
        capienza = json.optInt("capienza");
        posti_occupati = json.optInt("posti_occupati");
        occupazione = json.optString("occupazione");
        latitudine = json.optDouble("latitudine", 0);
        longitudine = json.optDouble("longitudine", 0);
        orario_settimanale = json.optString("orario_settimanale");
        prossime_aperture = json.optString("prossime_aperture");
        JSONArray array = json.optJSONArray("eventi");
        // The array != null test in the loop condition ends the loop at once when eventi is
        // absent. getJSONObject throws if an entry is not an object.
        for (int i = 0; array != null && i < array.length(); i++) {
            eventi.add(new EventoAulaStudio(array.getJSONObject(i)));
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with aula_studio first as a
     * byte of 1 or 0. A field added to one method must go at the same position in the other, or
     * every later value is misread.
     */
    protected AulaStudio(Parcel in) {
        aula_studio = in.readByte() != 0;
        id = in.readInt();
        name = in.readString();
        sede = in.readString();
        descrizione = in.readString();
        capienza = in.readInt();
        posti_occupati = in.readInt();
        occupazione = in.readString();
        latitudine = in.readDouble();
        longitudine = in.readDouble();
        orario_settimanale = in.readString();
        prossime_aperture = in.readString();
        in.readTypedList(eventi, EventoAulaStudio.CREATOR);
        distanza = in.readDouble();
    }

    public static final Creator<AulaStudio> CREATOR = new Creator<AulaStudio>() {
        @Override
        public AulaStudio createFromParcel(Parcel in) {
            return new AulaStudio(in);
        }

        @Override
        public AulaStudio[] newArray(int size) {
            return new AulaStudio[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (aula_studio ? 1 : 0));
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(sede);
        dest.writeString(descrizione);
        dest.writeInt(capienza);
        dest.writeInt(posti_occupati);
        dest.writeString(occupazione);
        dest.writeDouble(latitudine);
        dest.writeDouble(longitudine);
        dest.writeString(orario_settimanale);
        dest.writeString(prossime_aperture);
        dest.writeTypedList(eventi);
        dest.writeDouble(distanza);
    }

    /** Great-circle distance in km from the given point to the room. */
    public void SetDistanza(double lat, double lon) {
        // Haversine formula: both deltas and both latitudes are taken in radians, and a is the
        // squared half-chord. The central angle times 6371 km gives the result; for example, one
        // degree of latitude apart on the same meridian gives about 111.2 km.
        double dLat = Math.toRadians(latitudine - lat);
        double dLon = Math.toRadians(longitudine - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(latitudine))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        distanza = 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public double getDistanza() {
        return distanza;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSede() {
        return sede;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getCapienza() {
        return capienza;
    }

    public int getPosti_occupati() {
        return posti_occupati;
    }

    public String getOccupazione() {
        return occupazione;
    }

    public double getLatitudine() {
        return latitudine;
    }

    public double getLongitudine() {
        return longitudine;
    }

    public String getOrario_settimanale() {
        return orario_settimanale;
    }

    public String getProssime_aperture() {
        return prossime_aperture;
    }

    /**
     * Returns the internal list itself, so a caller's changes affect this room.
     */
    public ArrayList<EventoAulaStudio> getEventi() {
        return eventi;
    }
}
