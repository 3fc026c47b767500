/*
 * Robolectric test of the app info pages, turned by synthetic horizontal flings and checked by the
 * texts the page view shows.
 */
package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claScheletroTest.shown;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claInfoAppTest {

    /**
     * Sends down, midway move and up at y 100 over 40 ms, then idles so the page change finishes
     * before the texts are read.
     */
    private static void fling(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 100, 0));
        StartApp.idle();
    }

    @Test
    public void pagesFlip() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        activity.loadView(22, "", "", "fromRight", true);
        View pages = shown(activity).getView().findViewById(R.id.varPagina);
        assertTrue(StartApp.texts(pages).startsWith("Benvenuto!"));
        // A right-to-left fling moves to the next page.
        fling(pages, 300, 20);
        assertTrue(StartApp.texts(pages).startsWith("In cassa"));
        // Two backward flings from the second page pass the first page and end on another page, so
        // backward paging continues from the first page.
        fling(pages, 20, 300);
        fling(pages, 20, 300);
        assertTrue(StartApp.texts(pages).startsWith("Trova le nostre sedi"));
    }
}
