package com.lorvivik.itessera.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claCallTest {

    @Test
    public void defaultNumbersOfEachSedeAndClickDials() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        View screen = claScheletroTest.open(activity, 15, "").getView();
        assertEquals("Sede Milano\n+390212345678\nAgenzia Centro\n+390612345678\nChiudi\n", StartApp.texts(screen));
        shadowOf(activity).clearNextStartedActivities();
        shadowOf((ListView) screen.findViewById(R.id.lvwContatti)).performItemClick(1);
        Intent chiamata = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, chiamata.getAction());
        assertEquals("tel:+390612345678", chiamata.getDataString());
    }
}
