/*
 * Robolectric tests of the notifications screen. Opening a notification stores it as read in the
 * database, lowers the count on the header button and shows a dialog whose positive button opens
 * the linked content. The notification search is checked with the overlapping search helper of
 * claContenutiElencoTest.
 */
package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claScheletroTest.assertShown;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claNotificheTest {

    @Test
    public void readAndDetails() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        // The header button's text carries the unread count.
        Button header = (Button) activity.findViewById(R.id.cmdNotifiche);
        header.performClick();
        ListView list = claScheletroTest.shown(activity).getView().findViewById(R.id.lvwNotifiche);
        assertEquals(2, list.getCount());
        assertEquals("Benvenuto in Loyalty Hub", StartApp.texts(list).split("\n")[0]);

        // Opening the first notification marks it read.
        list.performItemClick(null, 0, 0);
        StartApp.idle();
        claProvider provider = new claProvider(activity);
        provider.open();
        // Only rows with read='SI' are selected, so exactly the opened notification must be found.
        Cursor cursor = provider.search("appNotifiche", new String[]{"id"}, "read='SI'");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(51, cursor.getInt(0));
        cursor.close();
        provider.close();
        // One of the two notifications is still unread, so the header shows "(1)".
        assertEquals(activity.getString(R.string.scheletro_cmdNotifiche) + " (1)", header.getText().toString());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertShown(activity, claContenutiDettagli.class, "901", "0");
    }

    @Test
    public void searchResultShownWhileTheNextSearchLoads() throws Exception {
        View v = claScheletroTest.open((claScheletro) StartApp.launch(null), 16, "").getView();
        ListView list = v.findViewById(R.id.lvwNotifiche);
        // "e" gives two rows, shown while the "nv" load is held; "nv" then leaves one.
        claContenutiElencoTest.overlappingSearches(v.findViewById(R.id.txtCerca), list, "e", "nv", 2);
        assertEquals("Benvenuto in Loyalty Hub", StartApp.texts(list).split("\n")[0]);
        assertEquals(1, list.getCount());
    }
}
