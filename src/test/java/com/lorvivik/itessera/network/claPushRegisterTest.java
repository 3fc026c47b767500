/*
 * Checks that every app start sends registerDevice2 to the stub server, and that repeated starts
 * keep a single device entry under the same non-empty token, recorded with the app and account
 * ids.
 */
package com.lorvivik.itessera.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorvivik.itessera.view.claLaunch;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claPushRegisterTest {

    private static Set<String> nuovi(Set<String> prima) {
        // Device keys the stub server holds now, minus those in the snapshot taken before launch.
        Set<String> out = new HashSet<>(StartApp.server.devices.keySet());
        out.removeAll(prima);
        return out;
    }

    @Test
    public void eachStartRegistersTheInstallsToken() throws Exception {
        StartApp.network();
        Set<String> prima = new HashSet<>(StartApp.server.devices.keySet());
        int n = StartApp.server.requests.size();
        StartApp.launch(null);
        Set<String> token = nuovi(prima);
        assertEquals(1, token.size());
        String chiave = token.iterator().next();
        assertFalse(chiave.isEmpty());
        String record = StartApp.server.devices.get(chiave);
        // The record sent for the device must carry idApp 201 and idAccount 501 from the stub
        // data.
        assertTrue(record, record.contains("<idApp>201</idApp><idAccount>501</idAccount>"));
        assertTrue(StartApp.server.requests.subList(n, StartApp.server.requests.size())
                .contains("http://service.backend.example/app.svc/rest/registerDevice2"));

        n = StartApp.server.requests.size();
        // A second start through claLaunch must register again.
        StartApp.follow(new Intent(RuntimeEnvironment.getApplication(), claLaunch.class));
        assertTrue(StartApp.server.requests.subList(n, StartApp.server.requests.size())
                .contains("http://service.backend.example/app.svc/rest/registerDevice2"));
        // The set of new keys is unchanged, so the second registration reused the same token
        // instead of adding a device.
        assertEquals(token, nuovi(prima));
    }
}
