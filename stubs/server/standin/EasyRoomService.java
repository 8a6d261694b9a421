/*
 * Stand-in for EasyRoom: offices, rooms, maps, events and room booking (/easyroom).
 */
package standin;

class EasyRoomService {

    static void register() throws Exception {
    }
}
