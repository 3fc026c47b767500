/*
 * Robolectric test of the side menu: the menu button opens the drawer, which lists 22 entries, and
 * picking an entry closes it and opens that entry's screen.
 */
package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claScheletroTest.assertShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claMenuTest {

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.cmdMenu).performClick();
        StartApp.idle();
        // The drawer opens from the START side.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView menu = (ListView) activity.findViewById(R.id.lvwMenu);
        assertEquals(22, menu.getCount());
        assertTrue(StartApp.texts(menu).startsWith("Card\nLa mia card\nHome\nSito\nProdotti\n"));

        // Position 21, the last entry, opens the content list and closes the drawer.
        menu.performItemClick(null, 21, 0);
        StartApp.idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertShown(activity, claContenutiElenco.class, "803", "1");
        // Entry 2 goes back to the home screen.
        menu.performItemClick(null, 2, 0);
        assertShown(activity, claHome.class, null, null);
    }
}
