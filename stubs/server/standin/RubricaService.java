/*
 * Stand-in for the teachers' directory and teachers' events (/rubrica).
 */
package standin;

class RubricaService {

    static void register() throws Exception {
    }
}
