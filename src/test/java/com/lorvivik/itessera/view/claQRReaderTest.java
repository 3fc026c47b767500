/*
 * Checks that the QR reader (destination 23) routes a scanned text to the right screen. A card
 * code opens the card login with the text as its `azione`, and a web address opens `claWeb` with
 * that address. `scan` delivers the result as a decode-success message to the scanner view's
 * private result handler, so no camera is needed.
 */
package com.lorvivik.itessera.view;

import static com.lorvivik.itessera.view.claScheletroTest.assertShown;
import static com.lorvivik.itessera.view.claScheletroTest.shown;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claQRReaderTest {

    // The scan reaches the reader as the decoder thread hands it over: a message to the scanner's result handler.
    private static void scan(claScheletro activity, String text) {
        // The reader is reopened as a section root for each scan, because the previous scan
        // navigated away from it.
        activity.loadView(23, "", "", "fromRight", true);
        DecoratedBarcodeView scanner = shown(activity).getView().findViewById(R.id.dbvScanner);
        // `resultHandler` is a private field of the barcode view, so it is read by reflection.
        Handler handler = ReflectionHelpers.getField(scanner.getBarcodeView(), "resultHandler");
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
    }

    @Test
    public void routesTheScan() throws Exception {
        // Robolectric's `ShadowMediaPlayer` fails on any data source that has no media info. This
        // provider supplies a default for every source, so media the reader plays does not break
        // the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        claScheletro activity = (claScheletro) StartApp.launch(null);
        scan(activity, "x=1001-1234-1");
        assertShown(activity, claCardLogin.class, "x=1001-1234-1", null);
        scan(activity, "http://api.loyaltyhub.example/media/info.html");
        assertShown(activity, claWeb.class, "http://api.loyaltyhub.example/media/info.html", null);
    }
}
