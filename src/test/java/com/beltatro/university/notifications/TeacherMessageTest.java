/*
 * Tests the teacher side of push messages end to end against StandInServer. A teacher logs in,
 * picks courses in ActivityMaterieScelte, and sends a message from ActivityPush; the same test
 * then plays a student's device to find that message in the list. scegliCorsi drives the drawer,
 * the course tick and the save. It waits until PushService records the choice for user D002, then
 * builds ActivityPush from the intent the course screen started. invia fills and sends the form
 * and waits for the screen to finish or a toast to appear. The other tests cover a course list
 * that fails to load and a send with no course chosen.
 */
package com.beltatro.university.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityMaterieScelte;
import com.beltatro.university.activity.ActivityPush;
import com.beltatro.university.model.Insegnamento;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.PushService;
import standin.StandInServer;

public class TeacherMessageTest extends PushTest {

    /** Anna Bianchi logs in as a teacher from the first screen. */
    ActivityHome startAsAnna() throws Exception {
        ActivityHome home = startAsTeacher("anna.bianchi", "docente1");
        // D002 is also the key under which PushService.scelte holds this teacher's saved choice in
        // scegliCorsi.
        assertEquals("D002", Common.userId);
        return home;
    }

    /** The teacher's course list, loaded and laid out. */
    ListView corsi(ActivityMaterieScelte materie) throws Exception {
        final ListView lv = (ListView) materie.findViewById(R.id.listView_corsi);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is set only after the courses are loaded, so a non-null adapter
                // means the list is filled.
                return lv.getAdapter() != null;
            }
        });
        // Laying out at 480 by 1600 creates the child rows, so getChildAt(0) in scegliCorsi
        // returns the first course's row.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 1600);
        return lv;
    }

    /** From the drawer the teacher saves the course choice (ticking Fisica I or nothing) and reaches ActivityPush. */
    ActivityPush scegliCorsi(ActivityHome home, boolean fisica, String... scelti) throws Exception {
        openDrawerItem(home, R.id.button_pushnotifica);
        ShadowActivity.IntentForResult scelta = shadowOf(home).getNextStartedActivityForResult();
        ActivityMaterieScelte materie = Robolectric.buildActivity(ActivityMaterieScelte.class, scelta.intent).setup().get();
        ListView lv = corsi(materie);
        // The teacher has exactly one course in the server's data, Fisica I, so its checkbox is
        // always on row 0.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Fisica I", ((Insegnamento) lv.getAdapter().getItem(0)).getName());
        // With fisica false nothing is ticked, and the save sends an empty choice.
        if (fisica) ((CheckBox) lv.getChildAt(0).findViewById(R.id.checkbox_course)).performClick();
        materie.findViewById(R.id.button1).performClick();
        final List<String> attesi = Arrays.asList(scelti);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return attesi.equals(PushService.scelte.get("D002"));
            }
        });
        Intent push = shadowOf(materie).getNextStartedActivity();
        assertEquals(ActivityPush.class.getName(), push.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityPush.class, push).setup().get();
    }

    void invia(final ActivityPush push, String titolo, String testo) throws Exception {
        ((EditText) push.findViewById(R.id.edit_titolo)).setText(titolo);
        ((EditText) push.findViewById(R.id.edit_testo)).setText(testo);
        push.findViewById(R.id.button_invia).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either outcome ends the wait: a send that succeeds finishes ActivityPush, while
                // a refused one shows a toast and keeps the screen open.
                return push.isFinishing() || ShadowToast.getLatestToast() != null;
            }
        });
    }

    @Test
    public void teacherMessageReachesTheListOfAStudentOfThatCourse() throws Exception {
        ActivityPush push = scegliCorsi(startAsAnna(), true, "ING002");
        // The text holds a newline, an ampersand and angle brackets, which the student's detail
        // must show unchanged.
        invia(push, "Ricevimento spostato", "Il ricevimento di martedì è alle 15.\nPortate libro & <appunti>.");
        assertTrue(push.isFinishing());

        // On a student's device, with a profile holding Fisica I.
        context.getSharedPreferences(context.getPackageName(), 0).edit().clear().commit();
        newProcess();
        storeProfile(context, "ING002");
        ActivityHome home = startAsGuest();
        RecyclerView rv = lista(home);
        // The new message comes first, ahead of the Fisica message already in the server's data.
        assertEquals(Arrays.asList("Ricevimento spostato", FISICA), titoli(rv));
        riga(rv, 0).performClick();
        TextView testo = (TextView) dettaglio(home).findViewById(R.id.text_view_notifica);
        assertEquals("Il ricevimento di martedì è alle 15.\nPortate libro & <appunti>.", testo.getText().toString());
    }

    @Test
    public void aCourseListThatCannotBeLoadedClosesTheWaitDialog() throws Exception {
        ActivityHome home = startAsAnna();
        openDrawerItem(home, R.id.button_pushnotifica);
        ShadowActivity.IntentForResult scelta = shadowOf(home).getNextStartedActivityForResult();
        // The server stops after the course screen's intent is captured but before that screen is
        // built, so its course download fails; finally starts it again for the tests that follow.
        StandInServer.stop();
        try {
            Robolectric.buildActivity(ActivityMaterieScelte.class, scelta.intent).setup();
            // Right after setup, the latest dialog is the wait dialog the course screen shows
            // while loading.
            Dialog attesa = ShadowDialog.getLatestDialog();
            waitForBackground();
            assertFalse(attesa.isShowing());
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void withNoCourseChosenTheMessageIsRefusedAndTheTeacherStays() throws Exception {
        ActivityPush push = scegliCorsi(startAsAnna(), false);
        invia(push, "Ricevimento spostato", "Il ricevimento di martedì è alle 15.");
        assertFalse(push.isFinishing());
        // The refusal shows up as the connection error toast, and the send button is enabled again
        // so the teacher can retry.
        assertEquals(push.getString(R.string.erroreConnessione), ShadowToast.getTextOfLatestToast());
        assertTrue(push.findViewById(R.id.button_invia).isEnabled());
    }
}
