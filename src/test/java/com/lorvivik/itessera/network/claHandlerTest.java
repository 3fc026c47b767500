/*
 * Runs claHandler.sincronizza for the gallery table against the stub server. The test checks that
 * new records are inserted with their images stored on disk, and that later runs overwrite a local
 * row only when the local lastUpdate is older.
 */
package com.lorvivik.itessera.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claAppGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claHandlerTest {

    private final Context c = RuntimeEnvironment.getApplication();
    private final claAppGallery g = new claAppGallery(c);

    private void sync() throws Exception {
        // The date "01-01-1900" is appended to the gallery endpoint, and on an empty table the
        // first run brings all three stub records.
        new claHandler().sincronizza(c, g.endPoint + "01-01-1900", g.tableName, g.tagDocument, g.tagRecord, g.tagImages);
    }

    private String labels(claProvider p) {
        Cursor r = p.searchOrder(g.tableName, new String[]{"label"}, null, "id");
        String s = "";
        while (r.moveToNext()) s += r.getString(0) + ";";
        r.close();
        return s;
    }

    /**
     * Changes a local row directly, outside of any sync. Its lastUpdate value decides whether the
     * next sync replaces the row.
     */
    private static void set(claProvider p, long id, String label, String lastUpdate) {
        ContentValues v = new ContentValues();
        v.put("label", label);
        v.put("lastUpdate", lastUpdate);
        p.edit("appGallery", v, id);
    }

    @Test
    public void newerRecordsEditOlderAreIgnoredImagesSaved() throws Exception {
        StartApp.network();
        sync();
        claProvider p = new claProvider(c).open();
        assertEquals("Benvenuti;Le offerte del mese;La tua card;", labels(p));
        // The image of record 42 was written to the filesystem during the sync and can be read
        // back as a bitmap.
        assertNotNull(new claFilesystem().readBitmap(c, "appGallery_immagine_42"));

        set(p, 41, "vecchia", "2024-12-31 23:59:59");
        set(p, 43, "locale", "2030-01-01 00:00:00");
        // After this sync, row 41 (local date 2024) shows "Benvenuti" again, while row 43 (local
        // date 2030) keeps "locale".
        sync();
        assertEquals("Benvenuti;Le offerte del mese;locale;", labels(p));
        p.close();
    }
}
