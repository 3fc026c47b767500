/*
 * Runs claCardHandler.doLogin against the stub network and checks both its return values and the
 * card rows it leaves in the database.
 */
package com.lorvivik.itessera.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.lorvivik.itessera.database.claProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claCardHandlerTest {

    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * doLogin reads context, codice and pin from these fields, so each login needs a handler with
     * all three set.
     */
    private boolean login(String codice, String pin) throws Exception {
        claCardHandler h = new claCardHandler();
        h.context = c;
        h.codice = codice;
        h.pin = pin;
        return h.doLogin();
    }

    @Test
    public void loginFlagFollowsActived() throws Exception {
        StartApp.network();
        // The login for 1002 returns true even though row 602 ends up with actived and login both
        // False. The wrong pin for 1001 returns false and does not clear the login of row 601.
        assertEquals("true true false", login("1001", "1234") + " " + login("1002", "5678") + " " + login("1001", "0000"));
        claProvider p = new claProvider(c).open();
        // The rows are ordered by idTessera so the joined string is stable. Each row is written as
        // id, actived and login with no separators.
        Cursor r = p.searchOrder("tessere", new String[]{"idTessera", "actived", "login"}, null, "idTessera");
        String s = "";
        while (r.moveToNext()) s += r.getString(0) + r.getString(1) + r.getString(2) + ";";
        r.close();
        p.close();
        assertEquals("601TrueTrue;602FalseFalse;", s);
    }
}
