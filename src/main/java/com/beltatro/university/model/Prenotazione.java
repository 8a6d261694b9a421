package com.beltatro.university.model;

import java.io.Serializable;

public class Prenotazione implements Serializable {
    private static final long serialVersionUID = 1L;
}
