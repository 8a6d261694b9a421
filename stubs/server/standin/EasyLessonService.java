/*
 * Stand-in for EasyLesson under url_easy_lesson (/easylesson) and its config under url_agenda (/agenda/App).
 */
package standin;

class EasyLessonService {

    static void register() throws Exception {
    }
}
