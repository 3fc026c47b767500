/*
 * Checks the quote-request form (destination 19): sending with the destination field empty only
 * shows the required-fields message and sends nothing, and after the destination is filled the
 * form sends a mail request. `claMailTest.open` fills the form, and `claMailTest.send` returns the
 * shown message in `esito[0]` and the sent body in `esito[1]`, which is null when nothing went
 * out.
 */
package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claMailTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class claPreventivoTest {

    @Test
    public void sentWithFieldsEmptyDestinationSendsNothing() throws Exception {
        // Every field except the destination is filled, so the first send is refused because that
        // field alone is missing.
        claMailTest.open(19, "", 1, id(R.id.txtMittente), "Anna Verdi", id(R.id.txtEmail), "anna@example.com",
                id(R.id.txtRecapito), "3331112222", id(R.id.txtAdulti), "2", id(R.id.txtBambini), "1");
        String[] esito = claMailTest.send();
        assertTrue(esito[0].contains("Compila tutti i campi richiesti."));
        assertEquals(null, esito[1]);
        ((EditText) claMailTest.form.findViewById(R.id.txtDestinazione)).setText("Lisbona");
        esito = claMailTest.send();
        assertTrue(esito[0].contains("Grazie, ti invieremo il preventivo al più presto."));
        // The body must carry the sender's address and name, the fixed recipient and the quote
        // subject in this exact element order.
        assertTrue(esito[1], esito[1].contains("<mittente>anna@example.com</mittente><aliasMittente>Anna Verdi</aliasMittente>"
                + "<destinatario>info@loyaltyhub.example</destinatario><oggetto>Richiesta preventivo</oggetto>"));
        // The phone number, the destination and the adults count (": 2 - ") must all appear in the
        // sent body.
        assertTrue(esito[1], esito[1].contains("3331112222") && esito[1].contains("Lisbona") && esito[1].contains(": 2 - "));
    }
}
