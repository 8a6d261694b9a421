package com.beltatro.university.model;

import java.io.Serializable;

public class Appello implements Serializable {
    private static final long serialVersionUID = 1L;
}
