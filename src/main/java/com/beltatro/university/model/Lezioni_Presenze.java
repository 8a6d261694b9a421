package com.beltatro.university.model;

public class Lezioni_Presenze {
}
