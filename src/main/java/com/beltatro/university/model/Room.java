/*
 * Room that can be both parcelled and serialized, holding an id, name, code and capacity. It can
 * be built empty, from a name alone, or from a Parcel. The Parcel constructor and writeToParcel
 * must keep the same field order.
 */
package com.beltatro.university.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Aula di una sede: l'id è quello dell'attributo AulaID degli orari.
 */
public class Room implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String code;
    private int capacity;

    public Room() {
    }

    /**
     * Only the name is set here. id and capacity stay 0 and code stays null until their setters
     * run, which is how Esame.setRoom uses it.
     */
    public Room(String name) {
        this.name = name;
    }

    /**
     * The order is int, string, string, int, matching writeToParcel.
     */
    protected Room(Parcel in) {
        id = in.readInt();
        name = in.readString();
        code = in.readString();
        capacity = in.readInt();
    }

    public static final Creator<Room> CREATOR = new Creator<Room>() {
        @Override
        public Room createFromParcel(Parcel in) {
            return new Room(in);
        }

        @Override
        public Room[] newArray(int size) {
            return new Room[size];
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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this sequence must be mirrored in the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeInt(capacity);
    }
}
