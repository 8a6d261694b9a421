/*
 * Serializable holder for a floor map's id, name and url, each filled by a setter. It has the same
 * simple name as java.util.Map, so code that uses both must qualify one of them.
 */
package com.beltatro.university.model;

import java.io.Serializable;

/**
 * Mappa (planimetria) di una sede.
 */
public class Map implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String url;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
