/*
 * Edits the profile of card 1001 at destination 21 and sends it. The test checks that the edited
 * fields reach the stub server's copy while other fields are kept, and that a later failed send
 * shows the failure message instead of the earlier success.
 */
package com.lorvivik.itessera.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.lorvivik.itessera.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claCardProfiloTest {

    @Test
    public void editedFieldsReachTheServer() throws Exception {
        claScheletro a = claCardTest.card("1001", "1234", false);
        a.loadView(21, "", "", "fromRight", false);
        StartApp.idle();
        View v = claScheletroTest.shown(a).getView();
        ((TextView) v.findViewById(R.id.txtIndirizzo)).setText("Via Dante 7");
        ((TextView) v.findViewById(R.id.txtCitta)).setText("Torino");
        // The server map is shared with the other tests, so a copy is kept and written back in
        // finally.
        Map<String, String> tessera = StartApp.server.tessere.get("1001"), prima = new HashMap<>(tessera);
        try {
            v.findViewById(R.id.cmdSend).performClick();
            StartApp.idle();
            // The name, which was not edited, still reads Mario.
            assertEquals("Via Dante 7 Torino Mario", tessera.get("indirizzo") + " " + tessera.get("citta") + " " + tessera.get("nome"));
            assertEquals(a.getString(R.string.cardProfilo_esitoOK), claCardTest.message());
            // an update that fails after a successful one is shown as failed
            System.setProperty("http.proxyPort", "1");
            v.findViewById(R.id.cmdSend).performClick();
            StartApp.idle();
            assertEquals(a.getString(R.string.cardProfilo_esitoKO), claCardTest.message());
        } finally {
            // Points the proxy back at the stub server, so later tests can reach it again.
            System.setProperty("http.proxyPort", String.valueOf(StartApp.server.port()));
            tessera.putAll(prima);
        }
    }
}
