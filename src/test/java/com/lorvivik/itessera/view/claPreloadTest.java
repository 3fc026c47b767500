/*
 * Checks the startup sync run from the launch screen against the stub server. The checks are the
 * rows it stores, what a first run without a network shows, the last-update dates put into request
 * paths, and that an offline or failed sync leaves the stored date alone. Each test starts the app
 * through `StartApp` and checks which activity it lands on: `claPreload` while no sync has
 * finished, `claScheletro` after one has. Requests are compared by taking the server's request
 * count before a launch and reading only the requests added after it.
 */
package com.lorvivik.itessera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvivik.itessera.database.claProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claPreloadTest {

    /**
     * Application context used by every helper to open the database, read preferences and reach
     * the connectivity service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Launches `claLaunch` with a MAIN intent and returns the activity `StartApp.follow` ends on,
     * so a test can tell whether startup stopped on `claPreload` or went on to `claScheletro`.
     */
    private Activity start() throws Exception {
        return StartApp.follow(new Intent(Intent.ACTION_MAIN).setClass(app, claLaunch.class));
    }

    /**
     * Reads one column of a table, sorted by that column, and joins the values with a comma after
     * each one. For example, ids 1101, 1102 and 1103 give "1101,1102,1103,", and an empty table
     * gives "". It opens and closes its own provider and cursor.
     */
    private String colonna(String table, String col) {
        claProvider provider = new claProvider(app).open();
        Cursor c = provider.searchOrder(table, new String[]{col}, null, col);
        String out = "";
        while (c.moveToNext()) out += c.getString(0) + ",";
        c.close();
        provider.close();
        return out;
    }

    /** The requests the server received since index da. */
    private static List<String> da(int da) {
        // Copies the tail of the request log so the returned list does not change when later
        // requests are added to the server's list.
        return new ArrayList<>(StartApp.server.requests.subList(da, StartApp.server.requests.size()));
    }

    @Test
    public void syncAtStartFillsTheTables() throws Exception {
        // Reaching `claScheletro` means the sync finished, so the three tables must hold exactly
        // the stub server's rows.
        assertTrue(StartApp.launch(null) instanceof claScheletro);
        assertEquals("1101,1102,1103,", colonna("prodotti", "id"));
        assertEquals("1401,1402,", colonna("aziendeSedi", "id"));
        assertEquals("51,52,", colonna("appNotifiche", "id"));
    }

    @Test
    public void offlineFirstRunShowsErrorUntilASyncWithNetwork() throws Exception {
        StartApp.network();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the test sets it to null to
        // simulate no connection.
        NetworkInfo rete = manager.getActiveNetworkInfo();
        ShadowConnectivityManager cm = shadowOf(manager);
        cm.setActiveNetworkInfo(null);
        // With no network and no earlier sync, startup stays on the preload screen and shows a
        // dialog whose text starts with the no-connection message.
        assertTrue(start() instanceof claPreload);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(StartApp.texts(dialog.getWindow().getDecorView()).startsWith("Nessuna connessione\nAl primo avvio"));
        // A second start is still stuck, because nothing has been synced yet.
        assertTrue(start() instanceof claPreload);
        cm.setActiveNetworkInfo(rete);
        // With the network restored, a preload activity built directly runs its sync once the
        // looper is idled, and then finishes.
        Activity preload = Robolectric.buildActivity(claPreload.class).setup().get();
        StartApp.idle();
        assertTrue(preload.isFinishing());
        assertTrue(start() instanceof claScheletro);
        // After one good sync, losing the network no longer blocks startup.
        cm.setActiveNetworkInfo(null);
        assertTrue(start() instanceof claScheletro);
    }

    @Test
    public void lastUpdateDatesGoInTheRequestPaths() throws Exception {
        // Today's date in the same day-month-year pattern the request paths use, so the expected
        // URLs can be built.
        String oggi = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        StartApp.network();
        int n = StartApp.server.requests.size();
        start();
        List<String> prima = da(n);
        // With no stored last update, the first sync sends the default earliest date in the app
        // list path. With no card stored, it asks for no card movements.
        assertTrue(prima.contains("http://api.loyaltyhub.example/app.svc/rest/app_list4/201/01-01-1900"));
        assertFalse(prima.toString().contains("tessereMovimenti"));

        // Two cards are stored for one account, one logged in and one not. The next start must ask
        // for the movements of the logged-in card 601.
        claProvider provider = new claProvider(app).open();
        ContentValues tessera = new ContentValues();
        tessera.put("idTessera", "601");
        tessera.put("idAccount", "503");
        tessera.put("login", "True");
        provider.insert("tessere", tessera);
        // a card stored after it, not logged in
        tessera.put("idTessera", "602");
        tessera.put("login", "False");
        provider.insert("tessere", tessera);
        provider.close();
        n = StartApp.server.requests.size();
        start();
        List<String> seconda = da(n);
        // The second sync sends today's date, which the first successful sync stored.
        assertTrue(seconda.contains("http://api.loyaltyhub.example/app.svc/rest/app_list4/201/" + oggi));
        assertTrue(seconda.contains("http://service.backend.example/tessere.svc/rest/tessereMovimenti_list2/601/01-01-1900"));
        n = StartApp.server.requests.size();
        start();
        // The card's own date is tracked separately: its first request used the default date, and
        // only this third start sends today's date for it.
        assertTrue(da(n).contains("http://service.backend.example/tessere.svc/rest/tessereMovimenti_list2/601/" + oggi));
    }

    @Test
    public void offlineOrFailedSyncKeepsItsDate() throws Exception {
        StartApp.network();
        start();
        // The "lastUpdate" value in the "appStatus" preferences is overwritten with a known older
        // date, so the test can see whether a later start replaces it.
        SharedPreferences stato = app.getSharedPreferences("appStatus", Context.MODE_PRIVATE);
        stato.edit().putString("lastUpdate", "01-01-2000").commit();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rete = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // An offline start still reaches the main screen because data already exists, but it must
        // not touch the stored date.
        assertTrue(start() instanceof claScheletro);
        assertEquals("01-01-2000", stato.getString("lastUpdate", ""));
        shadowOf(manager).setActiveNetworkInfo(rete);
        String porta = System.getProperty("http.proxyPort");
        // Setting the proxy port to 1 makes the sync's requests fail to connect. The `finally`
        // block restores the previous port so later tests still reach the stub server.
        System.setProperty("http.proxyPort", "1");
        try {
            assertTrue(start() instanceof claScheletro);
        } finally {
            System.setProperty("http.proxyPort", porta);
        }
        assertEquals("01-01-2000", stato.getString("lastUpdate", ""));
    }
}
