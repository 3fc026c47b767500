package com.lorvivik.itessera.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lorvivik.itessera.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claProdottiAllegatiElencoTest {

    @Test
    public void listsAttachmentsAndOpensTheDownloadedPdf() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        ListView lista = claScheletroTest.open(a, 18, "1101").getView().findViewById(R.id.lvwProdottiAllegati);
        assertEquals("Scheda tecnica\n", StartApp.texts(lista));
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        StartApp.idle();
        Intent apri = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apri.getAction());
        assertEquals("application/pdf", apri.getType());
        File pdf = new File(apri.getData().getPath());
        assertEquals("downloadAllegati/prodottiAllegati_allegatoProdotto_1301.pdf", pdf.getParentFile().getName() + "/" + pdf.getName());
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/scheda.pdf").toPath()), Files.readAllBytes(pdf.toPath()));
    }
}
