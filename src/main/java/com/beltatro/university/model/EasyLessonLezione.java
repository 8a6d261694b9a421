/*
 * Holds one lesson record read from a JSON object and lets it travel between Android components as
 * a Parcelable. The JSON constructor fills each field with optInt or optString, so a missing key
 * gives 0 or an empty string instead of an exception; the one exception is preseneza_aula, which
 * falls back to 5. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them. posto_occupato and preseneza_aula are the only fields with setters, so they are the
 * only ones that can change after construction.
 */
package com.beltatro.university.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A lesson of the EasyLesson service, as the lists of bookable and booked lessons give it.
 * preseneza_aula: 5 = bookable, 3 = booked and not ended yet, 2 = ended and still to declare,
 * 1 = declared present (posto_occupato), 0 = declared absent, 4 = the declaration time is over.
 */
public class EasyLessonLezione implements Parcelable {

    private int entry_id;
    private String nome, codice, giorno, ora_inizio, ora_fine, aula, sede, posto_occupato, slot;
    private int posti_disponibili;
    private int preseneza_aula;

    /**
     * Never throws for absent keys. For example, an object without "aula" or "posti_disponibili"
     * still builds, with aula set to "" and posti_disponibili set to 0.
     */
    public EasyLessonLezione(JSONObject o) {
        entry_id = o.optInt("entry_id");
        nome = o.optString("nome");
        codice = o.optString("codice");
        giorno = o.optString("giorno");
        ora_inizio = o.optString("ora_inizio");
        ora_fine = o.optString("ora_fine");
        aula = o.optString("aula");
        sede = o.optString("sede");
        posto_occupato = o.optString("posto_occupato");
        slot = o.optString("slot");
        posti_disponibili = o.optInt("posti_disponibili");
        // A lesson whose JSON has no presence code gets 5, the bookable state in the class's code
        // table, instead of the 0 that optInt would give.
        preseneza_aula = o.optInt("preseneza_aula", 5);
    }

    /**
     * Reads two ints and ten strings in the same sequence as writeToParcel. Adding, removing or
     * reordering a field means changing both methods together, or every later field is read into
     * the wrong place.
     */
    protected EasyLessonLezione(Parcel in) {
        entry_id = in.readInt();
        nome = in.readString();
        codice = in.readString();
        giorno = in.readString();
        ora_inizio = in.readString();
        ora_fine = in.readString();
        aula = in.readString();
        sede = in.readString();
        posto_occupato = in.readString();
        slot = in.readString();
        posti_disponibili = in.readInt();
        preseneza_aula = in.readInt();
    }

    public static final Creator<EasyLessonLezione> CREATOR = new Creator<EasyLessonLezione>() {
        @Override
        public EasyLessonLezione createFromParcel(Parcel in) {
            return new EasyLessonLezione(in);
        }

        @Override
        public EasyLessonLezione[] newArray(int size) {
            return new EasyLessonLezione[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format that the Parcel constructor reads back.
        dest.writeInt(entry_id);
        dest.writeString(nome);
        dest.writeString(codice);
        dest.writeString(giorno);
        dest.writeString(ora_inizio);
        dest.writeString(ora_fine);
        dest.writeString(aula);
        dest.writeString(sede);
        dest.writeString(posto_occupato);
        dest.writeString(slot);
        dest.writeInt(posti_disponibili);
        dest.writeInt(preseneza_aula);
    }

    public int getEntry_id() {
        return entry_id;
    }

    public String getNome() {
        return nome;
    }

    public String getCodice() {
        return codice;
    }

    public String getGiorno() {
        return giorno;
    }

    public String getOra_inizio() {
        return ora_inizio;
    }

    public String getOra_fine() {
        return ora_fine;
    }

    public String getAula() {
        return aula;
    }

    public String getSede() {
        return sede;
    }

    public String getPosto_occupato() {
        return posto_occupato;
    }

    public void setPosto_occupato(String posto_occupato) {
        this.posto_occupato = posto_occupato;
    }

    /** Label of the booked slot ("" for a whole lesson). */
    public String getSlot() {
        return slot;
    }

    public int getPosti_disponibili() {
        return posti_disponibili;
    }

    public int getPreseneza_aula() {
        return preseneza_aula;
    }

    public void setPreseneza_aula(int preseneza_aula) {
        this.preseneza_aula = preseneza_aula;
    }
}
