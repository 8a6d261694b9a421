/*
 * Serializable holder for a service message: its text, a show flag, a version, a timestamp, an
 * expiration date and a shown flag. Every field is set through a setter. Store saves instances of
 * this class under two separate keys, "service_message" and "el_message".
 */
package com.beltatro.university.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Messaggio di servizio dell'università, mostrato all'avvio fino alla scadenza.
 */
public class ServiceMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private int serviceTimestamp;
    private String serviceMessage;
    private boolean serviceShow;
    private int version;
    /**
     * This field stays null until it is set, so code that compares it with the current time must
     * handle null.
     */
    private Date serviceExpiration;
    /**
     * Starts false and changes only through setShown. Because it is a serialized field, its value
     * is saved along with the rest of the message whenever the message is stored.
     */
    private boolean shown;

    public int getServiceTimestamp() {
        return serviceTimestamp;
    }

    public void setServiceTimestamp(int serviceTimestamp) {
        this.serviceTimestamp = serviceTimestamp;
    }

    public String getServiceMessage() {
        return serviceMessage;
    }

    public void setServiceMessage(String serviceMessage) {
        this.serviceMessage = serviceMessage;
    }

    public boolean isServiceShow() {
        return serviceShow;
    }

    public void setServiceShow(boolean serviceShow) {
        this.serviceShow = serviceShow;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Date getServiceExpiration() {
        return serviceExpiration;
    }

    public void setServiceExpiration(Date serviceExpiration) {
        this.serviceExpiration = serviceExpiration;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
