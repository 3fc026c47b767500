/*
 * Sends the same push to claPushReceiver in different states of claScheletro. When the activity is
 * visible, only an in-app dialog appears. When it is not running, only a notification is posted,
 * and its tap goes through claLaunch to claScheletro, which shows the dialog. When it is running
 * but paused, both appear, and the tap goes straight to claScheletro. An empty destination leaves
 * only the close button in both paths.
 */
package com.lorvivik.itessera.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.view.claLaunch;
import com.lorvivik.itessera.view.claScheletro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claPushReceiverTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifiche = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void push() {
        // The destination arrives as a string extra, "7", and is parsed by claScheletro.showExtra.
        new claPushReceiver().onReceive(app, new Intent().putExtra("title", "Offerta").putExtra("body", "Sconto 20%")
                .putExtra("idDestinazione", "7").putExtra("azione", "1101"));
    }

    private static String dialogo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives the texts of the latest dialog joined by newlines, or "" once the dialog has been
        // dismissed.
        return dialog.isShowing() ? StartApp.texts(dialog.getWindow().getDecorView()) : "";
    }

    /** The extras of the notification's tap intent, checked against the push, and its activity. */
    private Intent tocco() {
        // Each test reads the notification posted with id 1.
        Notification n = notifiche.getNotification(1);
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("Offerta|Sconto 20%|7|1101", intent.getStringExtra("title") + "|" + intent.getStringExtra("body") + "|"
                + intent.getStringExtra("idDestinazione") + "|" + intent.getStringExtra("azione"));
        return intent;
    }

    @Test
    public void pushWhileVisibleShowsDialogWhoseDetailsOpenTheDestination() throws Exception {
        // After launch, isRunning and isVisible are both true.
        claScheletro activity = (claScheletro) StartApp.launch(null);
        push();
        assertEquals("Offerta\nSconto 20%\nChiudi\nDettagli\n", dialogo());
        // While the activity is visible, no system notification is posted.
        assertEquals(0, notifiche.size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle();
        assertTrue(StartApp.texts(activity.findViewById(R.id.container)).contains("Felpa Hub"));
    }

    @Test
    public void pushWhenClosedNotifiesAndItsTapShowsTheDialog() throws Exception {
        // The flags are static and may have been left set by an earlier launch, so they are
        // cleared here to model a closed app.
        claScheletro.isRunning = claScheletro.isVisible = false;
        StartApp.network();
        push();
        // With no running activity, the push shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        Intent tocco = tocco();
        assertEquals(claLaunch.class.getName(), tocco.getComponent().getClassName());
        // follow runs the chain started by the tap. claScheletro receives the same extras and
        // builds the dialog from them.
        assertTrue(StartApp.follow(tocco) instanceof claScheletro);
        assertEquals("Offerta\nSconto 20%\nChiudi\nDettagli\n", dialogo());
    }

    @Test
    public void pushWhileRunningHiddenShowsDialogAndNotifies() throws Exception {
        StartApp.launch(null);
        // A second instance is set up and then paused, which sets isVisible to false while
        // isRunning stays true.
        Robolectric.buildActivity(claScheletro.class).setup().pause();
        push();
        assertEquals("Offerta\nSconto 20%\nChiudi\nDettagli\n", dialogo());
        assertEquals(claScheletro.class.getName(), tocco().getComponent().getClassName());
    }

    @Test
    public void pushWithNoDestinationShowsOnlyCloseInAppAndFromItsTap() throws Exception {
        StartApp.launch(null);
        Robolectric.buildActivity(claScheletro.class).setup().pause();
        // An empty idDestinazione fails parseInt and becomes 0, so neither the in-app dialog nor
        // the one reached through the tap has a Dettagli button.
        new claPushReceiver().onReceive(app, new Intent().putExtra("title", "Avviso").putExtra("body", "Chiuso domenica").putExtra("idDestinazione", ""));
        assertEquals("Avviso\nChiuso domenica\nChiudi\n", dialogo());
        assertTrue(StartApp.follow(shadowOf(notifiche.getNotification(1).contentIntent).getSavedIntent()) instanceof claScheletro);
        assertEquals("Avviso\nChiuso domenica\nChiudi\n", dialogo());
    }
}
