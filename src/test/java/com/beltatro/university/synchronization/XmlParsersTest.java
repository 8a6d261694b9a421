/*
 * Feeds small inline XML documents to XmlManagerUni, XmlManagerTimeTable, XmlManagerDocente and
 * XmlManagerEventi and checks the model objects they return. Each test pairs attributes or child
 * elements set in the XML with the getter that must expose them, including documents where an
 * attribute or child element is left out.
 */
package com.beltatro.university.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beltatro.university.model.Docente;
import com.beltatro.university.model.Facolta;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.Universita;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class XmlParsersTest {

    @Test
    public void universityWithFacultiesPeriodsAndSwitches() throws Exception {
        // The service message shows because show="1", EasyBadge's granularita gives 30, aule
        // visibile="0" turns the aule flag off, and notificationService="1" on the faculty makes
        // the university push-enabled.
        Universita u = XmlManagerUni.parseUni("<university universityName=\"Ateneo\" universityCode=\"AT\">"
                + "<serviceMessageNew version=\"1\" timestamp=\"7\" message=\"Avviso\" show=\"1\" expirationDate=\"2099-12-31\"/>"
                + "<EasyBadge ws=\"\" granularita=\"30\"/><aule visibile=\"0\"/>"
                + "<faculty name=\"Ingegneria\" notificationService=\"1\"><academicYear name=\"2024/2025\">"
                + "<didacticPeriod id=\"11\" name=\"Primo semestre\" start_date=\"2024-09-23\" end_date=\"2025-01-10\" url=\"u\"/>"
                + "<examSession id=\"12\" name=\"Invernale\" start_date=\"2025-01-13\" end_date=\"2025-02-28\" url=\"e\"/>"
                + "</academicYear></faculty></university>");
        assertEquals("Ateneo", u.getName());
        assertEquals("Avviso", u.getServiceMessage().getServiceMessage());
        assertTrue(u.getServiceMessage().isServiceShow());
        assertEquals(30, u.getGranularita());
        assertFalse(u.aule);
        assertTrue(u.isPushEnabled());
        // Didactic periods come back as the faculty's courses and exam sessions as its exams, with
        // the id attribute parsed to the int 12.
        Facolta f = u.getFaculties().get(0);
        assertEquals("Primo semestre", f.getCourses().get(0).getName());
        assertEquals(12, f.getExams().get(0).getId());
    }

    @Test
    public void timetableWithTeacherAndLesson() throws Exception {
        // Giorno's Data is day-month-year and OraInizio a 24-hour time, so 23-09-2024 at 09:00
        // must give hour 9 in the default calendar; Annullato="1" marks the lesson cancelled and
        // AulaID becomes room id 5.
        XmlManagerTimeTable.TimeTableParseData data = XmlManagerTimeTable.parseTimeTable("<Orario FacoltaCodice=\"ING\">"
                + "<Insegnamento Codice=\"INF001\" Nome=\"Analisi I\" Crediti=\"9\">"
                + "<DocenteTitolare Nome=\"Mario\" Cognome=\"Rossi\" Matricola=\"D001\"/>"
                + "<Giorno Data=\"23-09-2024\" OraInizio=\"09:00\" OraFine=\"11:00\" Aula=\"Aula 1\" AulaID=\"5\" Annullato=\"1\"/>"
                + "</Insegnamento></Orario>");
        assertEquals("ING", data.facoltaId);
        Insegnamento ins = data.insegnamenti.get(0);
        assertEquals("Analisi I", ins.getName());
        assertEquals("D001", ins.getDocenti().get(0).getmatricola());
        Lezione l = ins.getLezioni().get(0);
        assertEquals(5, l.getRoom().getId());
        assertTrue(l.isAnnullata());
        Calendar c = Calendar.getInstance();
        c.setTime(l.getStartTime());
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void teachersByMatricolaAndInitials() throws Exception {
        // The spaces between tags are whitespace text nodes the parser must step over; the first
        // teacher's single notice has both a testo attribute and a Testo child and must still
        // count as one.
        String xml = "<Docenti> <Docente Nome=\"Mario\" Cognome=\"Rossi\" Matricola=\"D001\"> "
                + "<Dipartimento>Matematica</Dipartimento> <Mail>m@x.it</Mail> <Avvisi> "
                + "<Avviso titolo=\"2024-03-01 10:00:00\" testo=\"Lezione sospesa\"> <Testo>Lezione sospesa</Testo> </Avviso> "
                + "</Avvisi> </Docente> <Docente Nome=\"Anna\" Cognome=\"Bianchi\" Matricola=\"D002\"> <Avvisi/> </Docente> </Docenti>";
        ArrayList<Docente> all = XmlManagerDocente.getNomiDocenti(xml).docenti;
        assertEquals(2, all.size());
        assertEquals("Matematica", all.get(0).getdipartimento());
        assertEquals(1, all.get(0).getList_avvisi().size());
        assertEquals("Lezione sospesa", all.get(0).getList_avvisi().get(0).getTesto());
        // getDocente looks up by Matricola across all teachers; an unknown one gives a result
        // whose doc is null rather than an exception.
        assertEquals("Bianchi", XmlManagerDocente.getDocente(xml, "D002").doc.getCognome());
        assertNull(XmlManagerDocente.getDocente(xml, "D999").doc);
        // getLettere keeps the initials in document order.
        ArrayList<String> lettere = XmlManagerDocente.getLettere(
                "<Lettere><Iniziale>B</Iniziale><Iniziale>R</Iniziale></Lettere>").lettere;
        assertEquals("[B, R]", lettere.toString());
    }

    @Test
    public void aServiceMessageWithoutExpirationIsKeptUndated() throws Exception {
        Universita u = XmlManagerUni.parseUni("<university universityName=\"Ateneo\" universityCode=\"AT\">"
                + "<serviceMessageNew version=\"1\" message=\"Avviso\" show=\"1\"/></university>");
        // Without expirationDate the message is still read and its expiration is left null.
        assertEquals("Avviso", u.getServiceMessage().getServiceMessage());
        assertNull(u.getServiceMessage().getServiceExpiration());
    }

    @Test
    public void aLessonWithoutTimesStartsAtMidnight() throws Exception {
        // With no OraInizio or OraFine, the lesson's start falls at hour 0 of its day.
        Insegnamento ins = XmlManagerTimeTable.parseTimeTable("<Orario FacoltaCodice=\"ING\">"
                + "<Insegnamento Codice=\"INF001\" Nome=\"Analisi I\"><Giorno Data=\"23-09-2024\" Aula=\"Aula 1\"/>"
                + "</Insegnamento></Orario>").insegnamenti.get(0);
        Calendar c = Calendar.getInstance();
        c.setTime(ins.getLezioni().get(0).getStartTime());
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void noticesWithoutTextAreReadOnce() throws Exception {
        String xml = "<Docenti> <Docente Nome=\"Mario\" Cognome=\"Rossi\" Matricola=\"D001\"> <Avvisi> "
                + "<Avviso titolo=\"2024-03-01 10:00:00\" testo=\"Aula cambiata\"/> "
                + "<Avviso titolo=\"2024-03-02 10:00:00\" testo=\"Lezione sospesa\"/> </Avvisi> </Docente> </Docenti>";
        // Two Avviso elements with only the testo attribute and no Testo child must give exactly
        // two notices, both through the list of all teachers and through the lookup by matricola.
        assertEquals(2, XmlManagerDocente.getNomiDocenti(xml).docenti.get(0).getList_avvisi().size());
        assertEquals(2, XmlManagerDocente.getDocente(xml, "D001").doc.getList_avvisi().size());
    }

    @Test
    public void teacherEvents() throws Exception {
        // The _ENTRY's Nome becomes the title, its Da time 09:30:00 comes back as 09:30 for
        // Locale.ITALY, and AulaID 7 becomes the room id.
        ArrayList<Lezione> eventi = new XmlManagerEventi().parseAllInformation("<Eventi><_ENTRY Nome=\"Ricevimento\" "
                + "Giorno=\"2024-03-05\" Da=\"09:30:00\" A=\"10:30:00\" Aula=\"Studio 3\" AulaID=\"7\" Sede=\"Polo A\"/></Eventi>");
        assertEquals(1, eventi.size());
        assertEquals("Ricevimento", eventi.get(0).getTitolo());
        assertEquals(7, eventi.get(0).getRoom().getId());
        assertEquals("09:30", eventi.get(0).getStartTimeString(java.util.Locale.ITALY));
    }
}
