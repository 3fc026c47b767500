package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claScheletroTest.assertShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

    // The drawer slides as frames are drawn.
    private static void frames(DrawerLayout drawer) {
        for (int i = 0; i < 3; i++) {
            StartApp.idle();
            drawer.getRootView().draw(new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        StartApp.idle();
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.cmdMenu).performClick();
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView menu = (ListView) activity.findViewById(R.id.lvwMenu);
        assertEquals(22, menu.getCount());
        assertTrue(StartApp.texts(menu).startsWith("Card\nLa mia card\nHome\nSito\nProdotti\n"));

        menu.performItemClick(null, 21, 0);
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertShown(activity, claContenutiElenco.class, "803", "1");
        menu.performItemClick(null, 2, 0);
        assertShown(activity, claHome.class, null, null);
    }
}
