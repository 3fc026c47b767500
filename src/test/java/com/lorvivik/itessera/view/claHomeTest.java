/*
 * Robolectric test of the home screen: the console shows 21 image buttons, each with a drawable,
 * and the gallery has three slides with a picture, a title and a button. Tapping a slide's button
 * and a console button each open the screen checked by assertShown.
 */
package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claScheletroTest.assertShown;
import static com.lorvivik.itessera.view.claScheletroTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claHomeTest {

    @Test
    public void consoleAndGallery() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        ViewGroup home = (ViewGroup) shown(activity).getView();
        ViewGroup consolle = home.findViewById(R.id.rltConsolle);
        assertEquals(21, consolle.getChildCount());
        for (int i = 0; i < 21; i++) assertNotNull(((ImageView) consolle.getChildAt(i)).getDrawable());
        ViewGroup gallery = home.findViewById(R.id.vfpGallery);
        assertEquals(3, gallery.getChildCount());
        // Slide children by index: image at 0, a group with the title at 1, a group with the
        // button at 2.
        ViewGroup slide = (ViewGroup) gallery.getChildAt(1);
        assertNotNull(((ImageView) slide.getChildAt(0)).getDrawable());
        assertEquals("Le offerte del mese", ((TextView) ((ViewGroup) slide.getChildAt(1)).getChildAt(0)).getText().toString());

        ((ViewGroup) slide.getChildAt(2)).getChildAt(0).performClick();
        assertShown(activity, claContenutiElenco.class, "803", "1");
        // Going back home rebuilds the screen, so the console is looked up again before it is
        // clicked.
        activity.loadHomePage("toBottom");
        consolle = shown(activity).getView().findViewById(R.id.rltConsolle);
        consolle.getChildAt(5).performClick();
        assertShown(activity, claProdottiDettaglio.class, "1101", "0");
    }
}
