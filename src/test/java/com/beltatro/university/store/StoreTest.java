/*
 * Stores a logged-in user with one career, a notification map holding a null entry and a
 * favourites list through Store, then reads each back from the same Robolectric application
 * context. Storing a null user afterwards makes loadUtente return null, and loadOrari, never
 * stored here, comes back as an empty collection rather than null.
 */
package com.beltatro.university.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.beltatro.university.model.CarrieraEsse3;
import com.beltatro.university.model.NotificationMessage;
import com.beltatro.university.model.UtenteLoggato;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void storedDataLoadsBackAndNullDeletes() {
        Context context = RuntimeEnvironment.getApplication();
        UtenteLoggato u = new UtenteLoggato();
        u.setMatricola("123456");
        u.carriere = new ArrayList<CarrieraEsse3>();
        u.carriere.add(new CarrieraEsse3("Informatica", "77", "123456"));
        Store.storeUtente(u, context);
        assertEquals("77", Store.loadUtente(context).carriere.get(0).getMatID());

        HashMap<String, NotificationMessage> messages = new HashMap<String, NotificationMessage>();
        // A key mapped to null must survive the round trip, so loading keeps the key even though
        // it has no message.
        messages.put("deleted", null);
        Store.storeNotification(messages, context);
        assertTrue(Store.loadNotification(context).containsKey("deleted"));

        ArrayList<Integer> aule = new ArrayList<Integer>();
        aule.add(5);
        Store.storeFavortite(aule, context, "aule");
        assertTrue(Store.loadFavortite(context, "aule").contains(5));

        Store.storeUtente(null, context);
        assertNull(Store.loadUtente(context));
        assertTrue(Store.loadOrari(context).isEmpty());
    }
}
