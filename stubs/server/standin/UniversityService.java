/*
 * Stand-in for the university's configuration server: the university XML at main_url.
 */
package standin;

class UniversityService {

    static void register() throws Exception {
        StandInServer.handle("/uni.xml", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) {
                return StandInServer.Response.xml(StandInServer.readData("university.xml"));
            }
        });
    }
}
