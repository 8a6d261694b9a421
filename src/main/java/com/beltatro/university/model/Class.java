/*
 * Describes one activity in a room over a time span and can travel as a Parcelable or as a
 * Serializable. Instances are filled through setters after the no-argument constructor. The parcel
 * constructor rebuilds one by reading in the same order writeToParcel writes, with both times as
 * epoch milliseconds and the Room as a nested Parcelable.
 */
package com.beltatro.university.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Attività tenuta in un'aula (lezione, esame, aula studio) in un intervallo di tempo.
 */
public class Class implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String type;
    /**
     * Starts empty, and setTeacher maps null to an empty string, so getTeacher returns an empty
     * string rather than null when no teacher is known.
     */
    private String teacher = "";
    private Date oraInizio;
    private Date oraFine;
    private Room room;

    public Class() {
    }

    protected Class(Parcel in) {
        id = in.readInt();
        name = in.readString();
        type = in.readString();
        teacher = in.readString();
        oraInizio = new Date(in.readLong());
        oraFine = new Date(in.readLong());
        room = in.readParcelable(Room.class.getClassLoader());
    }

    public static final Creator<Class> CREATOR = new Creator<Class>() {
        @Override
        public Class createFromParcel(Parcel in) {
            return new Class(in);
        }

        @Override
        public Class[] newArray(int size) {
            return new Class[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher == null ? "" : teacher;
    }

    public Date getOraInizio() {
        return oraInizio;
    }

    public void setOraInizio(Date oraInizio) {
        this.oraInizio = oraInizio;
    }

    public Date getOraFine() {
        return oraFine;
    }

    public void setOraFine(Date oraFine) {
        this.oraFine = oraFine;
    }

    /**
     * Formats only hours and minutes on a 24-hour clock, such as 14:05, in the default time zone.
     * oraInizio must be set before this is called.
     */
    public String getOraInizioString(Locale locale) {
        return new SimpleDateFormat("HH:mm", locale).format(oraInizio);
    }

    public String getOraFineString(Locale locale) {
        return new SimpleDateFormat("HH:mm", locale).format(oraFine);
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(teacher);
        // Both times are written through getTime(), so oraInizio and oraFine must be non-null
        // before parceling; the reader turns them back into Date objects.
        dest.writeLong(oraInizio.getTime());
        dest.writeLong(oraFine.getTime());
        dest.writeParcelable(room, flags);
    }
}
