/*
 * Stand-in for EasyBadge (/easybadge) and ESSE3's personal data, photo and badge calls.
 */
package standin;

class EasyBadgeService {

    static void register() throws Exception {
    }
}
