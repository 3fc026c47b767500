package com.lorvivik.itessera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.service.caching;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claContenutiElencoTest {

    static void mostra(claScheletro a, AbsListView elenco, String testi) {
        assertEquals(View.VISIBLE, elenco.getVisibility());
        assertEquals(testi, StartApp.texts(elenco));
        for (int i = 0; i < elenco.getCount(); i++) {
            ContentValues riga = (ContentValues) elenco.getItemAtPosition(i);
            assertSame(caching.getInstance(a).getElement(riga.getAsString("media"), riga.getAsString("key")),
                    ((BitmapDrawable) ((ImageView) elenco.getChildAt(i).findViewById(R.id.imgIcona)).getDrawable()).getBitmap());
        }
    }

    @Test
    public void listAndGridShowThumbnailsAndOpenDetail() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        View v = claScheletroTest.open(a, 8, "802").getView();
        mostra(a, v.findViewById(R.id.lvwContenuti), "Benvenuto\nLocandina\nChi siamo\n");
        a.loadView(8, "803", "1", "fromRight", true);
        StartApp.idle();
        v = a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(View.GONE, v.findViewById(R.id.lvwContenuti).getVisibility());
        AbsListView griglia = v.findViewById(R.id.gvwContenuti);
        mostra(a, griglia, "Sito delle offerte\nMateriali\nGalleria\n");
        griglia.performItemClick(griglia.getChildAt(1), 1, 0);
        StartApp.idle();
        Fragment dettaglio = a.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(claContenutiDettagli.class, dettaglio.getClass());
        assertEquals("905", dettaglio.getArguments().getString("azione"));
    }
}
