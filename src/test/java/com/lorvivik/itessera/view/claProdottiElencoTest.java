/*
 * Checks the product list (destination 6, category 700): the category spinner, the rows with their
 * cached thumbnails, opening a detail, filtering by category and search text, a reserved product
 * shown after a card logs in, and overlapping searches. Each test opens the list through
 * `claScheletroTest.open` on a freshly launched app and reads rows back as `ContentValues` from
 * the list adapter.
 */
package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claScheletroTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.service.caching;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claProdottiElencoTest {

    @Test
    public void listsCategoriesAndRowsWithThumbnailsAndOpensDetail() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        View v = open(a, 6, "700").getView();
        Spinner categorie = v.findViewById(R.id.ddlCategorie);
        // Spinner items are `ContentValues` with a "label". There are three of them, and position
        // 2 is "Accessori".
        assertEquals("Accessori", ((ContentValues) categorie.getItemAtPosition(2)).get("label"));
        assertEquals(3, categorie.getCount());
        ListView lista = v.findViewById(R.id.lvwProdotti);
        assertEquals("Felpa Hub\nNuova collezione\nFelpa con cappuccio.\nPrezzo\n€ 39,90\n"
                + "Borraccia\nAcciaio inox\nBorraccia termica da 500 ml.\nPrezzo\n€ 12,00\n", StartApp.texts(lista));
        for (int i = 0; i < 2; i++) {
            ContentValues riga = (ContentValues) lista.getItemAtPosition(i);
            // The icon's bitmap must be the very instance the cache returns for the row's
            // "miniatura" and "key" values, which shows the row image comes from the cache and not
            // from a fresh decode.
            assertSame(caching.getInstance(a).getElement(riga.getAsString("miniatura"), riga.getAsString("key")),
                    ((BitmapDrawable) ((ImageView) lista.getChildAt(i).findViewById(R.id.imgIcona)).getDrawable()).getBitmap());
        }
        // Tapping row 1 opens the detail of product 1102, whose id arrives as its `azione`.
        lista.performItemClick(lista.getChildAt(1), 1, 0);
        StartApp.idle();
        Fragment dettaglio = a.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(claProdottiDettaglio.class, dettaglio.getClass());
        assertEquals("1102", dettaglio.getArguments().getString("azione"));
    }

    @Test
    public void categoryAndSearchFilterTheRows() throws Exception {
        View v = open((claScheletro) StartApp.launch(null), 6, "700").getView();
        ListView lista = v.findViewById(R.id.lvwProdotti);
        ((Spinner) v.findViewById(R.id.ddlCategorie)).setSelection(1);
        StartApp.idle();
        assertEquals(1, lista.getCount());
        assertEquals("Felpa Hub", ((ContentValues) lista.getItemAtPosition(0)).get("label"));
        TextView cerca = v.findViewById(R.id.txtCerca);
        // The search text combines with the selected category: "borr" matches nothing within
        // category 1.
        cerca.setText("borr");
        StartApp.idle();
        assertEquals(0, lista.getCount());
        ((Spinner) v.findViewById(R.id.ddlCategorie)).setSelection(0);
        // A search containing an apostrophe returns no rows and shows the "Nessun prodotto" empty
        // text instead of failing.
        cerca.setText("d'");
        StartApp.idle();
        assertEquals(0, lista.getCount());
        assertEquals("Nessun prodotto\n", StartApp.texts(v.findViewById(R.id.txtEmpty)));
        // Matching ignores case: "BORR" finds Borraccia, and the empty text is cleared once rows
        // exist.
        cerca.setText("BORR");
        StartApp.idle();
        assertEquals("Borraccia", ((ContentValues) lista.getItemAtPosition(0)).get("label"));
        assertEquals("", StartApp.texts(v.findViewById(R.id.txtEmpty)));
    }

    @Test
    public void loggedInCardSeesItsReservedProduct() throws Exception {
        claScheletro a = (claScheletro) StartApp.launch(null);
        // Logs in with card 1001 through the login screen (destination 10) before opening the
        // list.
        View login = open(a, 10, "").getView();
        ((TextView) login.findViewById(R.id.txtNumeroTessera)).setText("1001");
        ((TextView) login.findViewById(R.id.txtPin)).setText("1234");
        login.findViewById(R.id.cmdAccedi).performClick();
        StartApp.idle();
        ListView lista = open(a, 6, "700").getView().findViewById(R.id.lvwProdotti);
        // The logged-in card sees a third row, its reserved product, placed last.
        assertEquals(3, lista.getCount());
        assertEquals("Zaino riservato", ((ContentValues) lista.getItemAtPosition(2)).get("label"));
    }

    @Test
    public void searchResultShownWhileTheNextSearchLoads() throws Exception {
        View v = open((claScheletro) StartApp.launch(null), 6, "700").getView();
        ListView lista = v.findViewById(R.id.lvwProdotti);
        // After two overlapping searches, the list must hold exactly the result of the later
        // search, "borr".
        claContenutiElencoTest.overlappingSearches(v.findViewById(R.id.txtCerca), lista, "a", "borr", 2);
        assertEquals("Borraccia", ((ContentValues) lista.getItemAtPosition(0)).get("label"));
        assertEquals(1, lista.getCount());
    }
}
