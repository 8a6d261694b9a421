/*
 * Stand-in for the timetable server under url_agenda (/agenda).
 */
package standin;

class AgendaService {

    static void register() throws Exception {
    }
}
