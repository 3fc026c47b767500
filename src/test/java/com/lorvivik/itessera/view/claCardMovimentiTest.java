/*
 * Opens the movements screen from the card of 1001. It checks that the list holds that card's rows
 * and that typing in the search box filters them by label.
 */
package com.lorvivik.itessera.view;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claCardMovimentiTest {

    private static String labels(ListView l) {
        String s = "";
        // Reads the label of each item the adapter holds, in list order.
        for (int i = 0; i < l.getAdapter().getCount(); i++) s += ((ContentValues) l.getAdapter().getItem(i)).get("label") + ";";
        return s;
    }

    @Test
    public void rowsOfTheCardAndSearch() throws Exception {
        claScheletro a = claCardTest.card("1001", "1234", false);
        // The movements button on the card screen opens the list.
        claScheletroTest.shown(a).getView().findViewById(R.id.cmdMovimenti).performClick();
        StartApp.idle();
        View v = claScheletroTest.shown(a).getView();
        ListView l = v.findViewById(R.id.lvwMovimenti);
        assertEquals("Bonus di benvenuto;Ricarica;Acquisto in negozio;", labels(l));
        ((TextView) v.findViewById(R.id.txtCerca)).setText("negozio");
        StartApp.idle();
        // Only the row whose label contains "negozio" stays in the list.
        assertEquals("Acquisto in negozio;", labels(l));
    }
}
