/*
 * Stand-in for ESSE3 (HTTPS, /e3/rest) and the single sign-on page (/sso).
 */
package standin;

class Esse3Service {

    static void register() throws Exception {
    }
}
