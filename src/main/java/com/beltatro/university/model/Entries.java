package com.beltatro.university.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Prenotazione di un'aula fatta con EasyRoom: i campi hanno i nomi del JSON del servizio, gli
 * orari sono in secondi dal 1970.
 */
public class Entries implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public long start_time;
    public long end_time;
    public int room_id;
    public String room_name;
    public String status;

    public Entries(JSONObject json) {
        id = json.optInt("id");
        start_time = json.optLong("start_time");
        end_time = json.optLong("end_time");
        room_id = json.optInt("room_id");
        room_name = json.optString("room_name");
        status = json.optString("status");
    }
}
