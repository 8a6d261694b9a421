/*
 * Stand-in for the study-room service under url_aule_studio (/aulestudio).
 */
package standin;

class AuleStudioService {

    static void register() throws Exception {
    }
}
