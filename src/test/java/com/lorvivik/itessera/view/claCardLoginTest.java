/*
 * Drives destination 10 while no card is logged in, which shows the login form. The tests check
 * that a QR azione fills the form and a right pin opens the card, that a wrong pin keeps the form
 * and shows its error, and that the device registration names the logged card even when another
 * card is the last stored row.
 */
package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claScheletroTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claDatiApp;
import com.lorvivik.itessera.network.claCardHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claCardLoginTest {

    private static View open(claScheletro a, String azione) {
        a.loadView(10, azione, "", "fromRight", false);
        // Lets the asynchronous work run before the shown fragment is read.
        StartApp.idle();
        return shown(a).getView();
    }

    private static void accedi(View v) {
        v.findViewById(R.id.cmdAccedi).performClick();
        StartApp.idle();
    }

    @Test
    public void qrPrefillAndRightPinOpenTheCard() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        // azione comes from a scanned QR code, and the form must show pin 1234 taken from it.
        View v = open(a, "x=1001-1234-1");
        assertEquals("1234", ((TextView) v.findViewById(R.id.txtPin)).getText().toString());
        accedi(v);
        assertTrue(shown(a) instanceof claCard);
        // The front of the card shows its number and the holder's first and last names.
        assertTrue(StartApp.texts(shown(a).getView()).contains("Tessera n. 1001\nMario\nRossi\n"));
    }

    @Test
    public void wrongPinStaysWithItsMessage() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        View v = open(a, "");
        ((TextView) v.findViewById(R.id.txtNumeroTessera)).setText("1001");
        ((TextView) v.findViewById(R.id.txtPin)).setText("4321");
        accedi(v);
        // A wrong pin keeps the login form on screen and shows cardLogin_loginErroreBody in a
        // dialog.
        assertTrue(shown(a) instanceof claCardLogin);
        assertEquals(a.getString(R.string.cardLogin_loginErroreBody), claCardTest.message());
    }

    @Test
    public void pushSignInNamesTheLoggedCardWhenNotTheLastRow() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        // cards 1001 and 1002 stored, 1002 last, neither logged in
        for (String[] carta : new String[][]{{"1001", "1234"}, {"1002", "5678"}}) {
            claCardHandler h = new claCardHandler();
            h.context = a;
            h.codice = carta[0];
            h.pin = carta[1];
            // doLogin stores both cards as rows, 601 and 602.
            h.doLogin();
        }
        ContentValues logout = new ContentValues();
        logout.put("login", "False");
        claProvider p = new claProvider(a).open();
        // Turns the login of 601 off again, so no card starts logged in.
        p.editTessera("tessere", logout, 601);
        p.close();
        // A login through the form logs 601 in, while 602 is still the last row.
        accedi(open(a, "x=1001-1234-1"));
        // The record registered for this install's GCM token must carry idTessera 601, the logged
        // card, not the last row.
        String record = StartApp.server.devices.get(InstanceID.getInstance(a).getToken(new claDatiApp(a).idProject, "GCM"));
        assertTrue(record, record.contains("<idTessera>601</idTessera>"));
    }
}
