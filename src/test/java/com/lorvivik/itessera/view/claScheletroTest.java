/*
 * Checks `claScheletro`, the activity that shows each destination as a fragment in its container
 * through `loadView(id, azione, flagGrid, animation, reset)`. The checks cover which class each
 * destination id opens, the back-and-home history, and that screens left while loading,
 * downloading or sending do not disturb the screen shown next. The static helpers here are also
 * used by the other screen tests. `shown` idles first, so any pending transaction or load has run
 * before the fragment is read.
 */
package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claMailTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvivik.itessera.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claScheletroTest {

    static Fragment shown(claScheletro activity) {
        StartApp.idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens a destination as a section root and gives its fragment once shown. */
    static Fragment open(claScheletro activity, int id, String azione) {
        activity.loadView(id, azione, "", "fromRight", true);
        return shown(activity);
    }

    /** Opens a destination and, once its load has run but before its result is shown, leaves it for the info screen, as a user does who leaves a screen that is still loading. */
    static void leaveWhileLoading(claScheletro activity, int id, String azione) {
        // Running the pending transactions right away attaches the first fragment so its load
        // starts. The info screen then replaces it, and the final idle lets the abandoned load
        // finish after its fragment is gone.
        activity.loadView(id, azione, "", "fromRight", true);
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.loadView(22, "", "", "fromBottom", true);
        activity.getSupportFragmentManager().executePendingTransactions();
        StartApp.idle();
    }

    /**
     * Passing null for `azione` or `flagGrid` skips that check, for screens such as `claHome` that
     * have no arguments.
     */
    static void assertShown(claScheletro activity, Class<?> cls, String azione, String flagGrid) {
        Fragment fragment = shown(activity);
        assertEquals(cls, fragment.getClass());
        if (azione != null) assertEquals(azione, fragment.getArguments().getString("azione"));
        if (flagGrid != null) assertEquals(flagGrid, fragment.getArguments().getString("flagGrid"));
    }

    @Test
    public void everyDestinationOpensItsScreen() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        // Each row gives a destination id, its `azione` and the fragment class it must show. Ids
        // 25 to 28 open the same classes as 5, 20, 15 and 17.
        Object[][] table = {
            {5, "http://api.loyaltyhub.example/media/info.html", claWeb.class}, {6, "700", claProdottiElenco.class},
            {7, "1101", claProdottiDettaglio.class}, {8, "802", claContenutiElenco.class}, {9, "901", claContenutiDettagli.class},
            {10, "", claCardLogin.class}, {11, "", claCardMovimenti.class}, {12, "", claSediElenco.class},
            {13, "45,46%9,19%Evento", claMaps.class}, {14, "1401", claSediDettaglio.class}, {15, "", claCall.class},
            {16, "", claNotifiche.class}, {17, "Oggetto%Testo", claMail.class}, {18, "1101", claProdottiAllegatiElenco.class},
            {19, "", claPreventivo.class}, {20, "", claListaRegalo.class}, {21, "", claCardProfilo.class},
            {22, "", claInfoApp.class}, {23, "", claQRReader.class}, {101, "", claCard.class},
            {25, "http://api.loyaltyhub.example/media/info.html", claWeb.class}, {26, "", claListaRegalo.class}, {27, "", claCall.class}, {28, "", claMail.class}
        };
        for (Object[] row : table) {
            // The `flagGrid` value "1" must reach the fragment's arguments unchanged, along with
            // the `azione`.
            activity.loadView((Integer) row[0], (String) row[1], "1", "fromRight", true);
            assertShown(activity, (Class<?>) row[2], (String) row[1], "1");
        }
    }

    @Test
    public void backAndHome() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        // The first load resets the history, and the next two are pushed onto it. `returnBack`
        // from sede 1401 therefore returns to detail 1101, and two Back presses reach the list and
        // then the home.
        activity.loadView(6, "700", "0", "fromRight", true);
        activity.loadView(7, "1101", "0", "fromRight", false);
        activity.loadView(14, "1401", "1", "fromRight", false);
        activity.returnBack("toRight");
        assertShown(activity, claProdottiDettaglio.class, "1101", "0");
        activity.onBackPressed();
        assertShown(activity, claProdottiElenco.class, "700", "0");
        activity.onBackPressed();
        assertShown(activity, claHome.class, null, null);
        // azzeraPercorso true starts a new history
        activity.loadView(6, "700", "0", "fromRight", true);
        // Loading the sede list with reset true drops the product list from history, so going back
        // lands on the home.
        activity.loadView(12, "", "0", "fromRight", true);
        activity.returnBack("toRight");
        assertShown(activity, claHome.class, null, null);
        // loadHomePage clears it
        activity.loadView(6, "700", "0", "fromRight", true);
        activity.loadView(7, "1101", "0", "fromRight", false);
        activity.loadHomePage("toBottom");
        assertShown(activity, claHome.class, null, null);
        // After `loadHomePage`, a destination pushed without a reset still goes back to the home.
        activity.loadView(12, "", "0", "fromRight", false);
        activity.returnBack("toRight");
        assertShown(activity, claHome.class, null, null);
        // destination 2 is the home
        activity.loadView(6, "700", "0", "fromRight", true);
        activity.loadView(2, "", "", "fromBottom", false);
        assertShown(activity, claHome.class, null, null);
        // Back closes an open menu first; on the home it then leaves the app
        activity.findViewById(R.id.cmdMenu).performClick();
        StartApp.idle();
        activity.onBackPressed();
        StartApp.idle();
        assertFalse(activity.isFinishing());
        assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screensLeftWhileLoadingOrSending() throws Exception {
        // The network is on so the loads below really reach the stub server.
        StartApp.network();
        // the menu of an activity closed while it loads, as when the phone is turned
        Robolectric.buildActivity(claScheletro.class).create().destroy();
        // Runs the work posted by the destroyed activity's menu load; the test only needs this not
        // to fail.
        shadowOf(Looper.getMainLooper()).idle();
        claScheletro activity = (claScheletro) StartApp.launch(null);
        // Destinations whose screens load data: each is left for the info screen mid-load, and the
        // info screen must stay shown.
        Object[][] table = {{101, ""}, {11, ""}, {15, ""}, {21, ""}, {6, "700"}, {7, "1101"}, {8, "802"}, {9, "905"},
            {12, ""}, {14, "1401"}, {16, ""}, {18, "1101"}};
        for (Object[] row : table) {
            leaveWhileLoading(activity, (Integer) row[0], (String) row[1]);
            assertShown(activity, claInfoApp.class, "", "");
        }
        // a tapped attachment's download, left before its file is opened
        int[][] downloads = {{18, 1101, R.id.lvwProdottiAllegati, 0}, {9, 905, R.id.lvwElencoAllegati, 4}};
        for (int[] row : downloads) {
            ((AbsListView) open(activity, row[0], "" + row[1]).getView().findViewById(row[2])).performItemClick(null, row[3], 0);
            activity.loadView(22, "", "", "fromBottom", true);
            activity.getSupportFragmentManager().executePendingTransactions();
            StartApp.idle();
            assertShown(activity, claInfoApp.class, "", "");
        }
        // the login and the forms left while they send
        String nome = id(R.id.txtMittente), mail = id(R.id.txtEmail), tel = id(R.id.txtRecapito);
        Object[][] moduli = {
            {10, "", 0, R.id.cmdAccedi, new String[]{id(R.id.txtNumeroTessera), "1001", id(R.id.txtPin), "1234"}},
            {21, "", 0, R.id.cmdSend, new String[0]},
            {17, "Oggetto%Testo", 3, R.id.cmdSend, new String[]{nome, "Anna Verdi", mail, "anna@example.com", tel, "3331112222"}},
            {19, "", 1, R.id.cmdSend, new String[]{nome, "Anna Verdi", mail, "anna@example.com", tel, "3331112222",
                id(R.id.txtAdulti), "2", id(R.id.txtBambini), "1", id(R.id.txtDestinazione), "Lisbona"}},
            {20, "", 3, R.id.cmdSend, new String[]{nome, "Anna Verdi", mail, "anna@example.com", tel, "3331112222", id(R.id.txtNumeroTessera), "1001"}},
        };
        // Sending these forms may change the stub server's record for card 1001. A copy is taken
        // so the `finally` block restores the record for later tests.
        Map<String, String> tessera = StartApp.server.tessere.get("1001"), prima = new HashMap<>(tessera);
        try {
            for (Object[] m : moduli) {
                View form = open(activity, (Integer) m[0], (String) m[1]).getView();
                String[] valori = (String[]) m[4];
                // The values come in pairs of a view id (written as a string by `claMailTest.id`)
                // and the text to type into that view.
                for (int i = 0; i < valori.length; i += 2) ((EditText) form.findViewById(Integer.parseInt(valori[i]))).setText(valori[i + 1]);
                // A value above 0 selects that account in the account spinner. A value of 0 leaves
                // the default selection.
                if ((Integer) m[2] > 0) ((Spinner) form.findViewById(R.id.ddlAccount)).setSelection((Integer) m[2]);
                // Idling before the click lets the text and selection changes settle before the
                // form is sent.
                StartApp.idle();
                form.findViewById((Integer) m[3]).performClick();
                activity.loadView(22, "", "", "fromBottom", true);
                activity.getSupportFragmentManager().executePendingTransactions();
                StartApp.idle();
                assertShown(activity, claInfoApp.class, "", "");
            }
        } finally {
            tessera.putAll(prima);
        }
    }
}
