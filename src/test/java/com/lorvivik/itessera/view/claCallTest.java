/*
 * Checks the contacts screen, destination 15, and its row adapter. The screen lists the default
 * number of each location, and tapping a row opens the dialer with that number. A reused row view
 * must not keep the number from an earlier row.
 */
package com.lorvivik.itessera.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claCallTest {

    @Test
    public void defaultNumbersOfEachSedeAndClickDials() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        // claScheletroTest.open loads the destination and returns the fragment that is shown.
        View screen = claScheletroTest.open(activity, 15, "").getView();
        // Each location's label is followed by its number, and the close button text comes last.
        assertEquals("Sede Milano\n+390212345678\nAgenzia Centro\n+390612345678\nChiudi\n", StartApp.texts(screen));
        // Clears activities started earlier, so the next one read is the dial intent.
        shadowOf(activity).clearNextStartedActivities();
        // Position 1 is the second row, Agenzia Centro.
        shadowOf((ListView) screen.findViewById(R.id.lvwContatti)).performItemClick(1);
        Intent chiamata = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the number already filled in, rather than placing the
        // call.
        assertEquals(Intent.ACTION_DIAL, chiamata.getAction());
        assertEquals("tel:+390612345678", chiamata.getDataString());
    }

    @Test
    public void smsRowReusingANumberRowShowsNoNumber() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        // Row 0 is a direct-call row and row 1 is an SMS row, as set by isDirectCall "True" and
        // "False".
        ContentValues numero = new ContentValues(), sms = new ContentValues();
        numero.put("labelRecapito", "Sede Milano");
        numero.put("recapito", "+390212345678");
        numero.put("isDirectCall", "True");
        sms.put("labelRecapito", "Invia un SMS");
        sms.put("recapito", "3331112222");
        sms.put("isDirectCall", "False");
        claCallAdapter adapter = new claCallAdapter(activity, R.layout.call_row, Arrays.asList(numero, sms));
        ListView lista = new ListView(activity);
        // Row 1 is drawn into the view built for row 0. This checks that the number +390212345678
        // from the number row does not stay on the SMS row.
        View riga = adapter.getView(1, adapter.getView(0, null, lista), lista);
        assertEquals("Invia un SMS", ((TextView) riga.findViewById(R.id.lblLabel)).getText().toString());
        assertEquals("", ((TextView) riga.findViewById(R.id.lblRecapito)).getText().toString());
    }
}
