package com.beltatro.university.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AulaStudio implements Parcelable {

    protected AulaStudio(Parcel in) {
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
    }
}
