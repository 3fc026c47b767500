/*
 * Robolectric tests of the gift list form, built on claMailTest's open, send and id helpers and on
 * the activity and form those helpers store. The first test checks that a missing card number
 * blocks the send and that the mail the stub server then receives carries the form's data. The
 * second logs a card in and checks that the form fills from it and that mail buttons on other
 * screens address that card's account.
 */
package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claMailTest.id;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claListaRegaloTest {

    @Test
    public void sentWithIbanEmptyCardNumberSendsNothing() throws Exception {
        // Opens destination 20 with an empty azione, picks account position 3 and fills every
        // field but the card number.
        claMailTest.open(20, "", 3, id(R.id.txtMittente), "Anna Verdi", id(R.id.txtEmail), "anna@example.com",
                id(R.id.txtRecapito), "3331112222");
        String[] esito = claMailTest.send();
        assertTrue(esito[0].contains("Compila tutti i campi richiesti."));
        // A null mail means the stub server received nothing.
        assertEquals(null, esito[1]);
        ((EditText) claMailTest.form.findViewById(R.id.txtNumeroTessera)).setText("1001");
        esito = claMailTest.send();
        // A successful send shows a dialog with the payment details.
        assertTrue(esito[0], esito[0].contains("IT02A0301503200000003517230"));
        assertTrue(esito[1], esito[1].contains("<mittente>anna@example.com</mittente><aliasMittente>Anna Verdi</aliasMittente>"
                + "<destinatario>centro@loyaltyhub.example</destinatario><oggetto>Richiesta lista regalo</oggetto>"));
        assertTrue(esito[1], esito[1].contains("3331112222") && esito[1].contains("1001") && esito[1].contains("Bonifico"));
    }

    /** With a card logged in, the form is filled with it and the mail pickers address its account. */
    @Test
    public void loggedCardFillsFormAndAddressesItsAccount() throws Exception {
        // Screen 10 takes card number and PIN, and cmdAccedi logs the card in.
        View form = claMailTest.open(10, "", 0, id(R.id.txtNumeroTessera), "1001", id(R.id.txtPin), "1234");
        form.findViewById(R.id.cmdAccedi).performClick();
        claScheletro activity = claMailTest.activity;
        StartApp.idle();
        activity.loadView(20, "", "", "fromRight", true);
        StartApp.idle();
        form = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("Mario Rossi", ((EditText) form.findViewById(R.id.txtMittente)).getText().toString());
        assertEquals("mario.rossi@example.com", ((EditText) form.findViewById(R.id.txtEmail)).getText().toString());
        assertEquals("3331234567", ((EditText) form.findViewById(R.id.txtRecapito)).getText().toString());
        // With a card logged in, the account picker is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.lltAccount).getVisibility());
        for (int pagina : new int[]{5, 22, 12}) {
            activity.loadView(pagina, "http://api.loyaltyhub.example/media/info.html", "", "fromRight", true);
            StartApp.idle();
            View screen = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
            // Clearing earlier started activities makes getNextStartedActivity return the one this
            // click starts.
            shadowOf(activity).clearNextStartedActivities();
            screen.findViewById(R.id.cmdMail).performClick();
            // The started intent wraps the mail intent under EXTRA_INTENT.
            Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertArrayEquals(new String[]{"centro@loyaltyhub.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
        // The list of locations on the last screen loaded shows one entry.
        assertEquals(1, ((ListView) activity.findViewById(R.id.lvwSedi)).getCount());
    }
}
