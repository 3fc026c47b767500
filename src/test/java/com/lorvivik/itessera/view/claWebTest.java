/*
 * Launches the app through StartApp up to claScheletro, has it load a page by URL, and checks that
 * the WebView in the shown view last loaded that same URL.
 */
package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claScheletroTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claWebTest {

    @Test
    public void loadsTheAzioneUrl() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        String url = "http://api.loyaltyhub.example/media/info.html";
        activity.loadView(5, url, "", "fromRight", true);
        WebView web = shown(activity).getView().findViewById(R.id.wvwWeb);
        // Robolectric's WebView shadow only records what loadUrl was given, so this checks the URL
        // without fetching the page.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
