/*
 * Serializable exam entry filled through setters. setRoom builds its own Room from a name and an
 * id instead of accepting a Room.
 */
package com.beltatro.university.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Un esame di un calendario d'esami nel vecchio formato.
 */
public class Esame implements Serializable {
    private static final long serialVersionUID = 1L;

    private Room room;
    private String appello, tipoEsame;
    private Date startTime, endTime;

    /**
     * Each call replaces the previous Room with a new one made by Room(String) and then setId.
     */
    public void setRoom(String name, int id) {
        room = new Room(name);
        room.setId(id);
    }

    public void setAppello(String appello) {
        this.appello = appello;
    }

    public void setTipoEsame(String tipoEsame) {
        this.tipoEsame = tipoEsame;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
