package com.beltatro.university.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class NotificationMessage implements Parcelable, Serializable {

    @SuppressWarnings("unused")
    private static final long serialVersionUID = 6323999781749869252L;
    private final String messageId;

    private Date creationDate;
    private Date expirationDate;
    private String title;
    private String contents;
    private String type;
    private String author;
    private String recipients;
    /**
     * Parcelable needs this public static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<NotificationMessage> CREATOR = new Creator<NotificationMessage>() {
        @Override
        public NotificationMessage createFromParcel(Parcel source) {
            return new NotificationMessage(source);
        }

        @Override
        public NotificationMessage[] newArray(int size) {
            return new NotificationMessage[size];
        }
    };
    private boolean read = false;
    private boolean detailed = false;
    private DeepLinking deepLinking;

    /**
     * Reads must stay in exactly the same order as writeToParcel. The two dates come back as
     * longs, and read and detailed come back as Boolean values that are unboxed here.
     */
    protected NotificationMessage(Parcel in) {
        messageId = in.readString();
        creationDate = new Date(in.readLong());
        expirationDate = new Date(in.readLong());
        title = in.readString();
        contents = in.readString();
        type = in.readString();
        author = in.readString();
        recipients = in.readString();
        read = (boolean) in.readValue(null);
        detailed = (boolean) in.readValue(null);
    }

    /**
     * Il costruttore che prende il messageId come parametro
     *
     * @param messageId identificativo del messaggio
     */

    public NotificationMessage(String messageId) {
        this(messageId, false);
    }

    /**
     * Only messageId and detailed are set here. The dates stay null until their setters are
     * called.
     */
    public NotificationMessage(String messageId, boolean detailed) {
        this.messageId = messageId;
        this.detailed = detailed;
    }

    /**
     * Ritorna la messageId del messaggio
     *
     * @return messageId del messaggio
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Ritorna la data del messaggio
     *
     * @return data del messaggio
     */
    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }


    /**
     * Ritorna la data di scadenza del messaggio
     *
     * @return data di scadenza del messaggio
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Setta la data di scadenza del messaggio
     *
     * @param expirationDate data di scadenza del messaggio
     */
    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Ritorna il titolo del messaggio
     *
     * @return titolo del messaggio
     */
    public String getTitle() {
        return title;
    }

    /**
     * Setta il titolo del messaggio
     *
     * @param title titolo del messaggio
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Ritorna il contenuto del messaggio
     *
     * @return contenuto del messaggio
     */
    public String getContents() {
        return contents;
    }

    /**
     * Setta il contenuto del messaggio
     *
     * @param contents contenuto del messaggio
     */
    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAuthor() {
        return author;
    }


    public void setAuthor(String author) {
        this.author = author;
    }

    public DeepLinking getDeepLinking() {
        return deepLinking;
    }

    public void setDeepLinking(DeepLinking deepLinking) {
        this.deepLinking = deepLinking;
    }

    /**
     * Ritorn vero se il messaggio e' stato letto, falso se non letto
     *
     * @return vero o falso
     */
    public boolean isRead() {
        return read;
    }

    /**
     * Setta la varibile per il messaggio
     *
     * @param read per la variable
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Ritorna la variabile detailed relativa al messaggio
     *
     * @return  detailed relativa al messaggio
     */
    public boolean hasDetails() {
        return detailed;
    }

    /**
     * Ritorna la recipients del messaggio
     *
     * @return recipients del messaggio
     */
    public String getRecipients() {
        return this.recipients;
    }

    /**
     * Setta la recipients del messaggio
     *
     * @param recipients della messaggio
     */
    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // creationDate and expirationDate must be non-null before writing, because getTime is
        // called on both. deepLinking is not written, so it is null after a round trip through a
        // Parcel.
        dest.writeString(messageId);
        dest.writeLong(creationDate.getTime());
        dest.writeLong(expirationDate.getTime());
        dest.writeString(title);
        dest.writeString(contents);
        dest.writeString(type);
        dest.writeString(author);
        dest.writeString(recipients);
        // Written with writeValue so that the constructor can read them back with readValue.
        dest.writeValue(read);
        dest.writeValue(detailed);
    }

    /**
     * Serializable only, so it travels with Java serialization but not inside the Parcel.
     */
    public static class DeepLinking implements Serializable {

        @SuppressWarnings("unused")
        private static final long serialVersionUID = -411251007278341112L;

        private String didacticPeriodId;
        private String facultyId;
        private String courseId;
        private String courseYearId;
        private String curriculumId;
        private String teachingId;

        public String getDidacticPeriodId() {
            return didacticPeriodId;
        }

        public void setDidacticPeriodId(String didacticPeriodId) {
            this.didacticPeriodId = didacticPeriodId;
        }

        public String getFacultyId() {
            return facultyId;
        }

        public void setFacultyId(String facultyId) {
            this.facultyId = facultyId;
        }

        public String getCourseId() {
            return courseId;
        }

        public void setCourseId(String courseId) {
            this.courseId = courseId;
        }

        public String getCourseYearId() {
            return courseYearId;
        }

        public void setCourseYearId(String courseYearId) {
            this.courseYearId = courseYearId;
        }

        public String getCurriculumId() {
            return curriculumId;
        }

        public void setCurriculumId(String curriculumId) {
            this.curriculumId = curriculumId;
        }

        public String getTeachingId() {
            return teachingId;
        }

        public void setTeachingId(String teachingId) {
            this.teachingId = teachingId;
        }


    }
}
