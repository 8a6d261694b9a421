package com.beltatro.university.model;

public class EventoAulaStudio {
}
