package com.beltatro.university.model;

/**
 * Una lezione insieme al suo insegnamento, come la mostrano le liste dell'agenda.
 */
public class InsegnamentoLezione {
    private final Lezione lezione;
    private final Insegnamento insegnamento;

    public InsegnamentoLezione(Lezione lezione, Insegnamento insegnamento) {
        this.lezione = lezione;
        this.insegnamento = insegnamento;
    }

    public Lezione getLezione() {
        return lezione;
    }

    public Insegnamento getInsegnamento() {
        return insegnamento;
    }
}
