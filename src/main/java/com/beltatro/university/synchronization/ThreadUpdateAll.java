/*
 * Refreshes every displayed course of every given timetable and saves the results. execute()
 * resets Common.modifiche_orario, then runs ThreadDownloadTime synchronously on the calling thread
 * for each course. It then stores the collected changes and the timetables and calls commit(). A
 * course that fails is skipped without stopping the others, and execute() returns true in every
 * case.
 */
package com.beltatro.university.synchronization;

import android.content.Context;

import com.beltatro.university.Common;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.OrarioNew;
import com.beltatro.university.store.Store;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Thread di aggiornamento di tutti i dati utili.
 */
public class ThreadUpdateAll extends ThreadDownload {

    private ArrayList<OrarioNew> orari;

    public ThreadUpdateAll(Context c, ArrayList<OrarioNew> o){
        super(c);
        orari = o;
    }

    @Override
    public boolean execute() throws Exception{
        Boolean error = false;
        Common.modifiche_orario = new HashMap<>();
        String nomi = "";
        for(OrarioNew orario: orari){
             for(Insegnamento i: orario.getInsegnamentiDaMostrare()){
                 try {
                    // execute() is called directly, not started as a separate thread.
                    new ThreadDownloadTime(context, i).execute();
                 }catch (Exception e){
                    error = true;
                    nomi += i.getName() + ", ";
                 }
             }
        }

        Store.storeModifiche(Common.modifiche_orario,context);
        if(error==true && nomi.length()>0){
           nomi= nomi.substring(0,nomi.length()-2);
        }
        Store.storeOrariNew(orari,context);
        commit();
        return true;
    }

    @Override
    protected int getCommitValue() {
        return 2;
    }
}
