/*
 * Checks the product detail screen (destination 7): its texts, the share chooser, the buttons
 * leading to mail, web, call, product list and attachments, and the return to the list when a
 * product is outside its visibility window. `aperto` taps a button on the shown fragment, idles,
 * and describes the screen it led to as the fragment's simple class name, a space and its "azione"
 * argument. This lets each expected navigation be written as a single string.
 */
package com.lorvivik.itessera.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ViewFlipper;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claProdotti;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claProdottiDettaglioTest {

    /**
     * Example: tapping the video button of product 1102 yields "claWeb " followed by the page URL.
     * A screen with an empty `azione`, like `claCall`, yields its name and a trailing space.
     */
    static String aperto(claScheletro a, int pulsante) {
        a.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(pulsante).performClick();
        StartApp.idle();
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container);
        return f.getClass().getSimpleName() + " " + f.getArguments().getString("azione");
    }

    @Test
    public void showsProductSharesAndOpensMailAndVideo() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        View v = claScheletroTest.open(a, 7, "1102").getView();
        // Product 1102 shows a Video button and no Allegati label, unlike 1101 in the next test.
        assertEquals("Borraccia\nAcciaio inox\nPrezzo\n€ 12,00\nMantiene il freddo per 24 ore.\nVideo\nChiama\nMail\n", StartApp.texts(v));
        v.findViewById(R.id.cmdCondividi).performClick();
        Intent scelta = shadowOf(a).getNextStartedActivity();
        Intent invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        // The shared text is the product name followed by a fixed invitation line and the app
        // link.
        assertEquals("Borraccia\nScopri di più con la nostra app:\nhttp://www.loyaltyhub.example/app", invio.getStringExtra(Intent.EXTRA_TEXT));
        // The mail screen's `azione` is the subject and the body joined by "%", with the product
        // name put into the body.
        assertEquals("claMail Richiesta informazioni prodotto%Vorrei ricevere maggiori informazioni su Borraccia. Grazie.", aperto(a, R.id.cmdMail));
        // Goes back to the detail so the video button can be tapped on it.
        a.returnBack("toRight");
        StartApp.idle();
        assertEquals("claWeb http://api.loyaltyhub.example/media/info.html", aperto(a, R.id.cmdVideo));
    }

    @Test
    public void customButtonsAndAttachmentsOpenTheirScreens() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        int[] pulsanti = {R.id.cmdPulsante1, R.id.cmdPulsante2, R.id.cmdPulsante3, R.id.cmdPulsante4, R.id.cmdAllegati};
        String[] attesi = {"claCall ", "claMail Felpa Hub%Vorrei informazioni", "claProdottiElenco 700",
                "claWeb http://api.loyaltyhub.example/media/info.html", "claProdottiAllegatiElenco 1101"};
        for (int i = 0; i < pulsanti.length; i++) {
            // The detail is reopened on every pass, because each tap navigates away from it.
            View v = claScheletroTest.open(a, 7, "1101").getView();
            assertEquals("Felpa Hub\nNuova collezione\nPrezzo\n€ 39,90\nCotone 100%, taglie S-XL.\nAllegati\nChiama\nScrivici\nProdotti\nSito\n", StartApp.texts(v));
            // Product 1101 has three gallery images in the flipper.
            assertEquals(3, ((ViewFlipper) v.findViewById(R.id.vfpGallery)).getChildCount());
            // Each custom button opens the screen configured for it. The first one opens `claCall`
            // with an empty `azione`, hence the trailing space in the expected string.
            assertEquals(attesi[i], aperto(a, pulsanti[i]));
        }
    }

    @Test
    public void productOutsideItsWindowGoesBack() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        ContentValues scaduto = new ContentValues();
        // The product's `visibileAl` is set to a time that puts 1102 outside its window.
        scaduto.put("visibileAl", "2025-01-01 00:00:00");
        claProvider db = new claProvider(a).open();
        db.edit(new claProdotti(a).tableName, scaduto, 1102);
        db.close();
        // The list is opened as the section root and the detail is pushed without resetting
        // history, so when the detail refuses the product it goes back to list 700.
        a.loadView(6, "700", "", "fromRight", true);
        a.loadView(7, "1102", "", "fromRight", false);
        claScheletroTest.assertShown(a, claProdottiElenco.class, "700", null);
    }
}
