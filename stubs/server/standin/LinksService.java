/*
 * Stand-in for the pages of the configured links, the onboarding and the privacy notice.
 */
package standin;

class LinksService {

    static void register() throws Exception {
    }
}
