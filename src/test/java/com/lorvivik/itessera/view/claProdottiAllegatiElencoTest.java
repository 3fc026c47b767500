package com.lorvivik.itessera.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.StrictMode;
import android.widget.ListView;

import com.lorvivik.itessera.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claProdottiAllegatiElencoTest {

    @After
    public void fileUrisAllowed() throws Exception {
        // These StrictMode methods are called by reflection. Because StrictMode's setting is
        // static, turning it off after each test keeps it from affecting later tests in the same
        // process.
        StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
    }

    @Test
    public void listsAttachmentsAndOpensTheDownloadedPdf() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        // as Android 7 and later do for an app whose targetSdk is 24 or more
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        // Opens the attachments list for product 1101 as a section root and takes its list view.
        ListView lista = claScheletroTest.open(a, 18, "1101").getView().findViewById(R.id.lvwProdottiAllegati);
        assertEquals("Scheda tecnica\n", StartApp.texts(lista));
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        // Idling lets the download started by the tap complete and the view intent be fired.
        StartApp.idle();
        Intent apri = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apri.getAction());
        assertEquals("application/pdf", apri.getType());
        // The path is the provider's "allegatiProdotti" folder plus a file name built from the
        // table, the field and the attachment id 1301.
        assertEquals("content://" + a.getString(R.string.provider) + "/allegatiProdotti/prodottiAllegati_allegatoProdotto_1301.pdf", apri.getDataString());
        // Without the read grant, the app receiving the intent could not open the content URI.
        assertTrue((apri.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves the provider serves the downloaded file
        // unchanged.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/scheda.pdf").toPath()), a.getContentResolver().openInputStream(apri.getData()).readAllBytes());
    }
}
