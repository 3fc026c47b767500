/*
 * Robolectric tests of the content list screen in list and grid layout, and of a search whose
 * result arrives while a newer search is still loading. mostra checks that a list is visible,
 * shows the expected texts, and that every row's icon is the very bitmap held by the caching
 * singleton. overlappingSearches holds the second load mid-read with two latches and is also used
 * by claNotificheTest for the notification search.
 */
package com.lorvivik.itessera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claContenuti;
import com.lorvivik.itessera.service.caching;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claContenutiElencoTest {

    static void mostra(claScheletro a, AbsListView elenco, String testi) {
        assertEquals(View.VISIBLE, elenco.getVisibility());
        assertEquals(testi, StartApp.texts(elenco));
        // getChildAt(i) is matched to position i, which holds while the first visible row is
        // position 0 and every row is laid out.
        for (int i = 0; i < elenco.getCount(); i++) {
            ContentValues riga = (ContentValues) elenco.getItemAtPosition(i);
            // assertSame checks identity, so the icon must be the cache's own bitmap object, not
            // another decode of the same image.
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
        // In this layout the list is hidden and the contents appear in the grid.
        assertEquals(View.GONE, v.findViewById(R.id.lvwContenuti).getVisibility());
        AbsListView griglia = v.findViewById(R.id.gvwContenuti);
        mostra(a, griglia, "Sito delle offerte\nMateriali\nGalleria\n");
        // The second grid cell opens the detail screen with that content's id as its azione
        // argument.
        griglia.performItemClick(griglia.getChildAt(1), 1, 0);
        StartApp.idle();
        Fragment dettaglio = a.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(claContenutiDettagli.class, dettaglio.getClass());
        assertEquals("905", dettaglio.getArguments().getString("azione"));
    }

    /**
     * Searches prima, then seconda at once, each load on a thread of its own as on a phone, and shows
     * prima's result while seconda's load is still reading: the list must show prima's rows.
     */
    static void overlappingSearches(TextView cerca, AbsListView elenco, String prima, String seconda, int righe) throws Exception {
        // The main thread is remembered so only a background load blocks in toString.
        Thread principale = Thread.currentThread();
        // letto tells the main thread that the second load has reached its query; via lets that
        // load go on.
        CountDownLatch letto = new CountDownLatch(1), via = new CountDownLatch(1);
        // Each editable the field creates blocks in toString only off the main thread and only for
        // seconda, so the second load pauses while reading its query and the main thread stays
        // free.
        cerca.setEditableFactory(new Editable.Factory() {
            @Override
            public Editable newEditable(CharSequence testo) {
                return new SpannableStringBuilder(testo) {
                    @Override
                    public String toString() {
                        String s = super.toString();
                        if (Thread.currentThread() != principale && s.equals(seconda)) {
                            letto.countDown();
                            try { via.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                        }
                        return s;
                    }
                };
            }
        });
        List<Thread> carichi = new ArrayList<>();
        // Every AsyncTask starts on its own thread and is added to carichi in start order; this
        // relies on each setText starting exactly one load.
        ShadowPausedAsyncTask.overrideExecutor(r -> { Thread t = new Thread(r); carichi.add(t); t.start(); });
        cerca.setText(prima);
        // Joining the first load lets its result be posted before the second search starts.
        carichi.get(0).join();
        cerca.setText(seconda);
        letto.await();
        // idle delivers the first search's result while the second is still held.
        StartApp.idle();
        assertEquals(righe, elenco.getCount());
        // Releasing and joining the second load, then idling, delivers its result so the caller
        // can check the final list.
        via.countDown();
        carichi.get(1).join();
        StartApp.idle();
    }

    @Test
    public void searchResultShownWhileTheNextSearchLoads() throws Exception {
        View v = claScheletroTest.open((claScheletro) StartApp.launch(null), 8, "802").getView();
        AbsListView elenco = v.findViewById(R.id.lvwContenuti);
        // "n" gives two rows, and the list must show them while the "nv" load is held.
        overlappingSearches(v.findViewById(R.id.txtCerca), elenco, "n", "nv", 2);
        assertEquals("Benvenuto\n", StartApp.texts(elenco));
    }

    @Test
    public void linkNoAppCanOpenOpensTheDetail() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        ContentValues esterno = new ContentValues();
        // Marking content 904 as an external website makes a tap try to open it as a link.
        esterno.put("targetWebsite", "True");
        claProvider db = new claProvider(a).open();
        db.edit(new claContenuti(a, "0").tableName, esterno, 904);
        db.close();
        shadowOf(a.getApplication()).checkActivities(true);
        AbsListView elenco = claScheletroTest.open(a, 8, "803").getView().findViewById(R.id.lvwContenuti);
        // With checkActivities on, no app opens the link, and the detail screen of that content
        // opens instead.
        elenco.performItemClick(elenco.getChildAt(0), 0, 0);
        claScheletroTest.assertShown(a, claContenutiDettagli.class, "904", null);
    }
}
