package com.beltatro.university.views;

/**
 * Una schermata con una lista che si filtra mentre l'utente scrive nel pannello di ricerca.
 */
public interface IFilterList {
    void filterList(CharSequence text);
}
