package com.lorvivik.itessera.view;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;

import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claScheletroTest {

    private static Fragment shown(claScheletro activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void everyDestinationOpensItsScreen() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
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
            activity.loadView((Integer) row[0], (String) row[1], "1", "fromRight", true);
            StartApp.idle();
            Fragment fragment = shown(activity);
            System.out.println(row[0] + " -> " + fragment.getClass().getSimpleName());
            assertEquals(row[2], fragment.getClass());
            assertEquals(row[1], fragment.getArguments().getString("azione"));
            assertEquals("1", fragment.getArguments().getString("flagGrid"));
        }
    }
}
