/*
 * Robolectric test of the contact form, plus helpers shared with claListaRegaloTest. open stores
 * the activity and form in static fields that send and the other test class read, so it must run
 * before send. send reports the dialog text and detects a new mail by comparing the stub server's
 * mail count before and after the tap.
 */
package com.lorvivik.itessera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claMailTest {

    static claScheletro activity;
    static View form;

    /** Opens the form of the destination, sets the fields (id, text pairs) and picks the account. */
    static View open(int id, String azione, int account, String... valori) throws Exception {
        activity = (claScheletro) StartApp.launch(null);
        activity.loadView(id, azione, "", "fromRight", true);
        StartApp.idle();
        form = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        for (int i = 0; i < valori.length; i += 2) {
            ((EditText) form.findViewById(Integer.parseInt(valori[i]))).setText(valori[i + 1]);
        }
        // Account 0 leaves the spinner on its default selection.
        if (account > 0) ((Spinner) form.findViewById(R.id.ddlAccount)).setSelection(account);
        StartApp.idle();
        return form;
    }

    /** Taps send; returns the dialog's texts, and the mail received, or null when none. */
    static String[] send() {
        List<String> mails = StartApp.server.mails;
        // Counting mails before the tap tells a new mail apart from earlier ones.
        int prima = mails.size();
        form.findViewById(R.id.cmdSend).performClick();
        StartApp.idle();
        String dialog = StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        return new String[]{dialog, mails.size() > prima ? mails.get(mails.size() - 1) : null};
    }

    static String id(int id) {
        return String.valueOf(id);
    }

    @Test
    public void sentWithFieldsEmptyNameSendsNothing() throws Exception {
        // The azione "Oggetto%Testo" supplies subject and message, which both show up in the mail.
        open(17, "Oggetto%Testo", 3, id(R.id.txtEmail), "anna@example.com", id(R.id.txtRecapito), "3331112222");
        String[] esito = send();
        assertTrue(esito[0].contains("Inserisci nome, email e telefono."));
        assertEquals(null, esito[1]);
        ((EditText) form.findViewById(R.id.txtMittente)).setText("Anna Verdi");
        esito = send();
        assertTrue(esito[0].contains("Grazie, ti risponderemo al più presto."));
        assertTrue(esito[1], esito[1].contains("<mittente>anna@example.com</mittente><aliasMittente>Anna Verdi</aliasMittente>"
                + "<destinatario>centro@loyaltyhub.example</destinatario><oggetto>Oggetto</oggetto>"));
        assertTrue(esito[1], esito[1].contains("3331112222") && esito[1].contains("Testo</messaggio>"));
        // a send that fails after a successful one is shown as failed
        String porta = System.getProperty("http.proxyPort");
        // Pointing the HTTP proxy at port 1 makes the next connection fail; the finally block
        // restores the port so later sends work again.
        System.setProperty("http.proxyPort", "1");
        try {
            assertTrue(send()[0].contains("Invio non riuscito"));
        } finally {
            System.setProperty("http.proxyPort", porta);
        }
    }
}
