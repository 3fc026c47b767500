/*
 * Exercises the card screen and its background load against the stub server. The tests check the
 * barcode switch, flipping the card by touch and logging out. They also check that an inactive
 * card is logged out with a message, that the load checks and syncs the card marked logged in
 * rather than the last stored row, and that a failed sync leaves the saved date unchanged.
 */
package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claScheletroTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.network.claCardHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claCardTest {

    static String message() {
        // Text of the latest dialog's message view, for example an error or result string.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Launches the app, logs the card in through claCardHandler (login: marks card 602 logged in) and opens destination 10. */
    static claScheletro card(String codice, String pin, boolean login) throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        claCardHandler h = new claCardHandler();
        h.context = a;
        h.codice = codice;
        h.pin = pin;
        h.doLogin();
        // doLogin for 1002 leaves row 602 not logged in, so the flag is set in the database
        // directly.
        if (login) {
            ContentValues v = new ContentValues();
            v.put("login", "True");
            claProvider p = new claProvider(a).open();
            p.editTessera("tessere", v, 602);
            p.close();
        }
        // The history is cleared and the card destination is opened. The load's result is shown
        // after the idle.
        a.loadView(10, "", "", "fromBottom", true);
        StartApp.idle();
        return a;
    }

    static int logged(claScheletro a) {
        claProvider p = new claProvider(a).open();
        // Number of rows marked login 'True'. Zero means no card is logged in.
        int n = p.search("tessere", new String[]{"idTessera"}, "login='True'").getCount();
        p.close();
        return n;
    }

    private static Result code(View v) throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.imgQRCode)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Decodes with ZXing the bitmap shown in imgQRCode, so the assertions check what is
        // actually drawn, both its content and its format.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))));
    }

    @Test
    public void codesFlipAndLogout() throws Exception {
        claScheletro a = card("1001", "1234", false);
        View v = shown(a).getView();
        assertEquals("1001 QR_CODE", code(v).getText() + " " + code(v).getBarcodeFormat());
        v.findViewById(R.id.cmdChange).performClick();
        // cmdChange keeps the content 1001 and switches the format from QR_CODE to CODE_128.
        assertEquals("1001 CODE_128", code(v).getText() + " " + code(v).getBarcodeFormat());

        long t = SystemClock.uptimeMillis();
        // A touch down on the front flips the card: the front is hidden and the rear is shown.
        v.findViewById(R.id.imgFront).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        StartApp.idle();
        assertEquals(View.GONE, v.findViewById(R.id.rltFront).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.rltRear).getVisibility());
        // the finger lifted after the flip ends the same tap: the card stays turned
        v.findViewById(R.id.imgFront).dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 1, 1, 0));
        StartApp.idle();
        assertEquals(View.VISIBLE, v.findViewById(R.id.rltRear).getVisibility());
        // A touch down on the rear flips the card back to the front.
        v.findViewById(R.id.imgRear).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        StartApp.idle();
        assertEquals(View.VISIBLE, v.findViewById(R.id.rltFront).getVisibility());

        v.findViewById(R.id.cmdLogout).performClick();
        StartApp.idle();
        // Logout returns to the login form and leaves no card logged in.
        assertTrue(shown(a) instanceof claCardLogin);
        assertEquals(0, logged(a));
    }

    @Test
    public void inactiveCardIsLoggedOutWithItsMessage() throws Exception {
        // card 1002 logged in before the server turned it inactive
        claScheletro a = card("1002", "5678", true);
        // Opening the card checks 1002 with the server. Because the card is inactive, it is logged
        // out and card_disactived is shown.
        assertTrue(shown(a) instanceof claCardLogin);
        assertEquals(a.getString(R.string.card_disactived), message());
        assertEquals(0, logged(a));
    }

    @Test
    public void theLoggedCardIsCheckedAndSyncedWhenNotTheLastRow() throws Exception {
        claScheletro a = card("1001", "1234", false);
        // card 1002 is stored after it, not logged in
        claCardHandler h = new claCardHandler();
        h.context = a;
        h.codice = "1002";
        h.pin = "5678";
        h.doLogin();
        int n = StartApp.server.requests.size();
        // Destination 101 always opens the card, whatever the login check would have given.
        a.loadView(101, "", "", "fromBottom", true);
        a.getSupportFragmentManager().executePendingTransactions();
        // the load's background part has run, its result is not shown yet
        String richieste = StartApp.server.requests.subList(n, StartApp.server.requests.size()).toString();
        // The check request is sent, and movements are requested for 601, the logged card, and not
        // for 602, the last stored row.
        assertTrue(richieste, richieste.contains("tessere_check3"));
        assertTrue(richieste, richieste.contains("tessereMovimenti_list2/601/"));
        assertFalse(richieste, richieste.contains("tessereMovimenti_list2/602/"));
    }

    @Test
    public void failedSyncKeepsItsDate() throws Exception {
        claScheletro a = card("1001", "1234", false);
        SharedPreferences stato = a.getSharedPreferences("appStatus", Context.MODE_PRIVATE);
        // A known earlier date is stored so the test can see whether the sync changes it.
        stato.edit().putString("lastUpdateCard", "01-01-2000").commit();
        String porta = System.getProperty("http.proxyPort");
        // Port 1 makes the card sync's requests fail.
        System.setProperty("http.proxyPort", "1");
        try {
            a.loadView(101, "", "", "fromBottom", true);
            StartApp.idle();
        } finally {
            System.setProperty("http.proxyPort", porta);
        }
        // The failed sync did not move lastUpdateCard forward.
        assertEquals("01-01-2000", stato.getString("lastUpdateCard", ""));
    }
}
