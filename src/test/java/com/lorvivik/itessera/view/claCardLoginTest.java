package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claScheletroTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claCardLoginTest {

    private static View open(claScheletro a, String azione) {
        a.loadView(10, azione, "", "fromRight", false);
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
        View v = open(a, "x=1001-1234-1");
        assertEquals("1234", ((TextView) v.findViewById(R.id.txtPin)).getText().toString());
        accedi(v);
        assertTrue(shown(a) instanceof claCard);
        assertTrue(StartApp.texts(shown(a).getView()).contains("Tessera n. 1001\nMario\nRossi\n"));
    }

    @Test
    public void wrongPinStaysWithItsMessage() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        View v = open(a, "");
        ((TextView) v.findViewById(R.id.txtNumeroTessera)).setText("1001");
        ((TextView) v.findViewById(R.id.txtPin)).setText("4321");
        accedi(v);
        assertTrue(shown(a) instanceof claCardLogin);
        assertEquals(a.getString(R.string.cardLogin_loginErroreBody), claCardTest.message());
    }
}
