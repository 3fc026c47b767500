/*
 * Checks the locations list (destination 12) and the location detail (destination 14): list texts
 * and gallery, opening a detail, the detail's contact rows and link buttons, returning to the list
 * when the location id is unknown, and opening a link inside the app when no other app can handle
 * it. The tests run on a screen 800dp high, set with `@Config`.
 */
package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claScheletroTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class claSediElencoTest {

    @Test
    public void listOpensDetailWithContactsAndLinks() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        View screen = claScheletroTest.open(activity, 12, "").getView();
        // The list begins with two lines of the first location's name, followed by each location's
        // address and opening hours.
        assertTrue(StartApp.texts(screen).startsWith("Sede Milano\nSede Milano\nVia Roma 1 - 20121 - Milano\nLun-Ven 9-18\n"
                + "Agenzia Centro\nPiazza Duomo 5 - 00186 - Roma\nLun-Sab 9-19\n"));
        // The location gallery holds two images.
        assertEquals(2, ((ViewFlipper) screen.findViewById(R.id.vfpGallery)).getChildCount());
        shadowOf((ListView) screen.findViewById(R.id.lvwSedi)).performItemClick(0);
        StartApp.idle();
        screen = shown(activity).getView();
        assertEquals("Sede Milano\nP. IVA 01234567890\nVia Roma 1 - 20121 - Milano\nLun-Ven 9-18\nSito\nFacebook\nMappa\n"
                + "Centralino\nAssistenza\nInformazioni\nIndietro\nHome\n", StartApp.texts(screen));
        // Clears the activities started so far, so each `getNextStartedActivity` call below
        // returns the one fired by the tap just made.
        shadowOf(activity).clearNextStartedActivities();
        ListView contatti = screen.findViewById(R.id.lvwElenco);
        // Contact row 1 dials a `tel:` URI. Row 2 opens a chooser whose inner intent carries the
        // mail address as its recipient.
        shadowOf(contatti).performItemClick(1);
        assertEquals("tel:+390212345679", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(contatti).performItemClick(2);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"info@loyaltyhub.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        screen.findViewById(R.id.cmdFacebook).performClick();
        assertEquals("http://www.facebook.example/loyaltyhub", shadowOf(activity).getNextStartedActivity().getDataString());
        // The map button opens a page in `claWeb` instead of starting another app.
        screen.findViewById(R.id.cmdMaps).performClick();
        StartApp.idle();
        assertEquals(claWeb.class, shown(activity).getClass());
        assertEquals("http://api.loyaltyhub.example/media/info.html", shown(activity).getArguments().getString("azione"));
    }

    @Test
    public void sedeNoLongerThereGoesBack() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        activity.loadView(12, "", "", "fromRight", true);
        // Location 1499 is not stored, so the detail goes back to the list it was pushed from.
        activity.loadView(14, "1499", "", "fromRight", false);
        claScheletroTest.assertShown(activity, claSediElenco.class, null, null);
    }

    @Test
    public void linkNoAppCanOpenOpensInTheApp() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        // With activity checking on, starting an intent that no activity resolves throws. The app
        // must then open the link in `claWeb` itself.
        shadowOf(activity.getApplication()).checkActivities(true);
        claScheletroTest.open(activity, 14, "1401").getView().findViewById(R.id.cmdFacebook).performClick();
        claScheletroTest.assertShown(activity, claWeb.class, "http://www.facebook.example/loyaltyhub", null);
    }
}
