/*
 * Robolectric tests of the content detail screen. Each test launches the app with StartApp.launch,
 * opens a content through claScheletroTest.open, and reads which of the four panels is visible
 * with pannello, while foto compares shown pictures with the files under stubs/media. Clicks on
 * attachment rows are checked by the panel they bring up, the intent they start or the dialog they
 * show. The PDF download runs as an AsyncTask, which some tests move to a real thread with
 * ShadowPausedAsyncTask.overrideExecutor. icona and riga build and read single adapter rows
 * without opening any screen.
 */
package com.lorvivik.itessera.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claContenutiAllegati;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubstart.StartApp;

/**
 * NATIVE graphics mode makes decoded bitmaps carry real pixels, so the sameAs comparison in foto
 * compares actual images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class claContenutiDettagliTest {

    /**
     * The order matters: pannello names the visible panels in this order and takes its texts from
     * the first visible one.
     */
    static final int[] PANNELLI = {R.id.svwDescrizione, R.id.rltSingolaFoto, R.id.rltWeb, R.id.rltElencoAllegati};

    /** The panels shown, with the texts of the first (or the page of the web one). */
    static String pannello(View v) {
        // mostrato collects each visible panel's name followed by a space; testi stays null until
        // the first visible panel, so with no visible panel the result is "null".
        String mostrato = "", testi = null;
        for (int id : PANNELLI) {
            View p = v.findViewById(id);
            if (p.getVisibility() != View.VISIBLE) continue;
            mostrato += v.getResources().getResourceEntryName(id) + " ";
            // Newlines become '|' so an expected value stays on one line, e.g. "A\nB\n" reads
            // "A|B|".
            if (testi == null) testi = StartApp.texts(p).replace('\n', '|');
        }
        // When the web panel is visible, the URL last loaded into the WebView, read through its
        // Robolectric shadow, replaces the texts.
        return mostrato + (mostrato.contains("rltWeb") ? shadowOf((WebView) v.findViewById(R.id.wvwWeb)).getLastLoadedUrl() : testi);
    }

    /**
     * The expected PNG is read from stubs/media relative to the working directory, decoded and
     * compared pixel by pixel; the cast fails if the ImageView does not hold a BitmapDrawable.
     */
    static void foto(View v, int img, String file) throws Exception {
        byte[] png = Files.readAllBytes(new File("stubs/media/" + file).toPath());
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).sameAs(((BitmapDrawable) ((ImageView) v.findViewById(img)).getDrawable()).getBitmap()));
    }

    @Test
    public void eachLayoutShowsItsPanel() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        // Each pair holds the content id passed to open and the pannello output expected for it.
        String[][] attesi = {
            {"901", "svwDescrizione Benvenuto|Loyalty Hub|La card che premia i tuoi acquisti.|"},
            {"902", "rltSingolaFoto "},
            {"904", "rltWeb http://api.loyaltyhub.example/media/info.html"},
            {"905", "rltElencoAllegati Foto, pagine e documenti|Foto|Foto a tutto schermo|Foto e descrizione|"},
            {"906", "rltElencoAllegati Link e file|Link esterno|Scarica il file|Promo|"},
            {"903", "svwDescrizione Chi siamo|La nostra storia|Dal 2010 accanto ai nostri clienti.|"}};
        // The views are kept so their pictures and lists can still be checked after all six
        // contents have been opened.
        View[] viste = new View[6];
        for (int i = 0; i < 6; i++) {
            viste[i] = claScheletroTest.open(a, 9, attesi[i][0]).getView();
            assertEquals(attesi[i][1], pannello(viste[i]));
        }
        foto(viste[0], R.id.imgGallery, "cont1.png");
        foto(viste[1], R.id.imgSingolaFoto, "cont2.png");
        // The attachment list has five rows; later tests click position 4 as the PDF.
        assertEquals(5, ((AbsListView) viste[3].findViewById(R.id.lvwElencoAllegati)).getCount());
        assertEquals("Chiama\nScrivici\nMappa\nHome\n", StartApp.texts(viste[5].findViewById(R.id.lltConsollePersonalizzata)));
        // The third button of the custom console opens a new screen, and after idle that
        // fragment's azione argument holds the button's action string, three parts split by '%'.
        viste[5].findViewById(R.id.cmdPulsante3).performClick();
        StartApp.idle();
        assertEquals("45,4642%9,1900%Loyalty Hub Milano", a.getSupportFragmentManager().findFragmentById(R.id.container).getArguments().getString("azione"));
    }

    @Test
    public void attachmentsOpenByTheirLayout() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        View v = claScheletroTest.open(a, 9, "905").getView();
        AbsListView elenco = v.findViewById(R.id.lvwElencoAllegati);
        String[] attesi = {"svwDescrizione Foto|Una foto con didascalia.|", "rltSingolaFoto ",
            "svwDescrizione Foto e descrizione|Dettaglio|Testo di descrizione.|", "rltWeb http://api.loyaltyhub.example/media/info.html"};
        // lista is the list panel as first shown, so each back press can be checked to restore it
        // exactly.
        String lista = pannello(v);
        for (int i = 0; i < 4; i++) {
            // Only the position matters here: the clicked view is null and the id is 0.
            elenco.performItemClick(null, i, 0);
            // Removing the list panel's name makes the check pass whether or not the list stays
            // visible beside the opened panel.
            assertEquals(attesi[i], pannello(v).replace("rltElencoAllegati ", ""));
            v.findViewById(R.id.cmdTorna).performClick();
            assertEquals(lista, pannello(v));
        }
        // After going back, imgSingolaFoto still holds the picture set when the single photo
        // attachment was opened.
        foto(v, R.id.imgSingolaFoto, "cont3.png");
        v = claScheletroTest.open(a, 9, "906").getView();
        // The attachments of this content are shown in the grid, not the list.
        elenco = v.findViewById(R.id.gvwElencoAllegati);
        String[] link = {"http://www.loyaltyhub.example/", "http://api.loyaltyhub.example/media/scheda.pdf"};
        for (int i = 0; i < 2; i++) {
            elenco.performItemClick(null, i, 0);
            // getNextStartedActivity consumes the intent, so each pass reads the one started by
            // its own click.
            Intent apri = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + link[i], apri.getAction() + " " + apri.getDataString());
        }
    }

    @Test
    public void pdfAttachmentIsDownloadedAndOpenedThroughTheFileProvider() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        // the app's own files need no storage permission
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Position 4 is the PDF attachment.
        AbsListView elenco = claScheletroTest.open(a, 9, "905").getView().findViewById(R.id.lvwElencoAllegati);
        elenco.performItemClick(null, 4, 0);
        // idle lets the download finish and its result reach the main thread before the started
        // intent is read.
        StartApp.idle();
        Intent apri = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/pdf", apri.getAction() + " " + apri.getType());
        // The file is saved under downloadAllegati and exposed through the content authority named
        // by R.string.provider.
        assertEquals("content://" + a.getString(R.string.provider) + "/downloadAllegati/contenutiAllegati_allegato_1.pdf", apri.getDataString());
        // Without the read grant the viewer could not open the content URI.
        assertTrue((apri.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] atteso = Files.readAllBytes(new File("stubs/media/scheda.pdf").toPath());
        // Reading the URI back through the content resolver must give the same bytes as the served
        // file.
        assertArrayEquals(atteso, a.getContentResolver().openInputStream(apri.getData()).readAllBytes());
    }

    @Test
    public void failedPdfDownloadShowsTheConnectionError() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        // The stored attachment URL is pointed at a file the server does not have, so the download
        // fails.
        ContentValues allegato = new ContentValues();
        allegato.put("allegato", "http://api.loyaltyhub.example/media/manca.pdf");
        claProvider db = new claProvider(a).open();
        db.edit(new claContenutiAllegati(a, "0").tableName, allegato, 955);
        db.close();
        ((AbsListView) claScheletroTest.open(a, 9, "905").getView().findViewById(R.id.lvwElencoAllegati)).performItemClick(null, 4, 0);
        StartApp.idle();
        // A failed download starts no viewer; the only outcome is the connection error dialog.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith(a.getString(R.string.contenuti_dettagli_erroreConnessioneTitle)));
    }

    /** The bitmap a row's icon shows, or null. */
    static Bitmap icona(View riga) {
        // The cast assumes the row's icon holds a BitmapDrawable whenever it holds anything.
        BitmapDrawable d = (BitmapDrawable) ((ImageView) riga.findViewById(R.id.imgIcona)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    /** A row with an image of stubs/media: cached once shown, none when the file is missing. */
    static ContentValues riga(String file) {
        // Row fields as the content adapters read them: link and media point to the file, and key,
        // prefixed with the file name, goes with media when the image is cached.
        ContentValues riga = new ContentValues();
        riga.put("id", 1);
        riga.put("link", "http://api.loyaltyhub.example/media/" + file);
        riga.put("media", "http://api.loyaltyhub.example/media/" + file);
        riga.put("key", "riciclo_" + file);
        riga.put("label", file);
        return riga;
    }

    /** The lists of the contents and of their attachments, as rows and as grid cells. */
    @Test
    public void recycledRowOfAnUncachedImageShowsNoOldPicture() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        // A bare ListView is enough as the parent passed to getView.
        ListView padre = new ListView(a);
        List<ContentValues> righe = Arrays.asList(riga("cont1.png"), riga("manca.png"));
        // All four adapters, detail and list in both row and grid layout, get the same two rows.
        for (ArrayAdapter<ContentValues> adapter : Arrays.asList(new claContenutiDettagliAdapter(a, R.layout.contenuti_dettagli_row, righe),
                new claContenutiDettagliAdapterGrid(a, R.layout.contenuti_dettagli_gridrow, righe),
                new claContenutiElencoAdapter(a, R.layout.contenuti_elenco_row, righe),
                new claContenutiElencoAdapterGrid(a, R.layout.contenuti_elenco_gridrow, righe))) {
            // With no convertView a fresh row is inflated and shows the cached picture of
            // cont1.png.
            View riga = adapter.getView(0, null, padre);
            assertNotNull(icona(riga));
            // Reusing that row for the missing image must clear the icon rather than keep the
            // previous picture.
            assertNull(icona(adapter.getView(1, riga, padre)));
        }
    }

    @Test
    public void contentNoLongerThereGoesBack() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        // No content has this id, so the screen goes back to the home page.
        claScheletroTest.open(a, 9, "999");
        claScheletroTest.assertShown(a, claHome.class, null, null);
    }

    @Test
    public void linkOrFileNoAppCanOpenShowsAMessage() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        // With checkActivities on, Robolectric makes startActivity throw when no activity matches
        // the intent, as for a link or file nothing can open.
        shadowOf(a.getApplication()).checkActivities(true);
        AbsListView elenco = claScheletroTest.open(a, 9, "906").getView().findViewById(R.id.gvwElencoAllegati);
        for (int i = 0; i < 2; i++) {
            elenco.performItemClick(null, i, 0);
            // The app catches that case and shows a dialog whose title the assertion reads.
            Dialog messaggio = ShadowDialog.getLatestDialog();
            assertTrue(StartApp.texts(messaggio.getWindow().getDecorView()).startsWith(a.getString(R.string.contenuti_dettagli_erroreStartActivityTitle)));
            messaggio.dismiss();
        }
    }

    @Test
    public void pdfThatCannotBeSavedIsReportedOnTheMainThread() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        // A plain file where the downloadAllegati folder should be makes saving the PDF fail.
        assertTrue(new File(a.getFilesDir(), "downloadAllegati").createNewFile()); // a file where the folder goes
        AbsListView elenco = claScheletroTest.open(a, 9, "905").getView().findViewById(R.id.lvwElencoAllegati);
        Throwable[] errore = new Throwable[1];
        // the download runs on a thread of its own, as on a phone
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread t = new Thread(r);
            t.setUncaughtExceptionHandler((th, e) -> errore[0] = e);
            t.start();
            try { t.join(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
        elenco.performItemClick(null, 4, 0);
        StartApp.idle();
        // No exception may escape the background thread; the failure must be reported as a dialog
        // on the main thread.
        assertNull(errore[0]);
        String titolo = a.getString(R.string.contenuti_dettagli_erroreCreazioneTitle);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> StartApp.texts(d.getWindow().getDecorView()).startsWith(titolo)));
    }
}
