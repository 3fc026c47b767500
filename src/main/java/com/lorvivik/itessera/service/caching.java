/*
 * Keeps downloaded bitmaps in one process-wide LruCache keyed by guId and sized from the device
 * memory class. getInstance creates the single instance on its first call and stores that call's
 * context, which the constructor and each download use. getElement returns a cached bitmap or, on
 * a miss, calls addElement on the calling thread. addElement downloads through claFilesystem only
 * when claConnectivity reports wifi or mobile, and getElement then reads the cache again.
 */
package com.lorvivik.itessera.service;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;

import com.lorvivik.itessera.network.claConnectivity;
import com.lorvivik.itessera.network.claFilesystem;

import java.io.IOException;

/**
 * Classe che si occupa di effetuare la gestione del caching in memoria delle
 * immagini presenti all'interno dei sistemi federati.
 *
 */
public class caching {

    /**
     * Set only on the first getInstance call; contexts passed in later calls are ignored.
     */
    private static Context _context;
    private static caching _instance;
    private LruCache<String, Bitmap> lruCache;

    private caching() {

        final long maxMemory = Runtime.getRuntime().maxMemory() / (1024);
        final int memClass = ((ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Budget in kilobytes, one eighth of the memory class: a class of 64 MB gives 1024 * 64 /
        // 8 = 8192 KB.
        final int cacheSize = 1024 * memClass / 8;

        lruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {

                // Entries are weighed in kilobytes to match cacheSize, so a 1,048,576-byte bitmap
                // counts as 1024.
                return bitmap.getByteCount() / 1024;

            }
        };
    }

    public static caching getInstance(Context context) {

        if (_instance == null) {

            // _context has to be assigned before the constructor runs, because the constructor
            // reads the activity service from it.
            _context = context;
            _instance = new caching();
        }

        return _instance;
    }

    /**
     * Aggiunge un immagine in memoria. Se non è già presente in memoria,
     * la scarica tramite claFilesystem quando c'è connettività.
     * 
     * @param url
     * @param guId
     */
    public void addElement(String url, String guId) {

        if (lruCache.get(guId) == null) {

            claFilesystem fsAct = new claFilesystem();
            claConnectivity conAct = new claConnectivity(_context);


            if (conAct.wifiStatus || conAct.mobileStatus) {

                // c'è la connettività

                try {

                    Bitmap im = fsAct.imageDownload(_context, url);

                    if (im != null && guId != null) {
                        // Nothing is stored when the download returns null or throws IOException,
                        // so the next lookup tries again.
                        lruCache.put(guId, im);
                    }

                } catch (IOException e) {
					
                }

            }

        }


    }

    /**
     *
     * Restituisce l'immagine dalla memoria.
     * 
     * @param url
     * @param guId
     * @return
     */
    public Bitmap getElement(String url, String guId) {

        Bitmap bitmap = lruCache.get(guId);
        if (bitmap == null) {
            // A miss downloads on the calling thread; the result stays null when there is no
            // connectivity or the download failed.
            this.addElement(url, guId);
            bitmap = lruCache.get(guId);
        }
        return bitmap;

    }

    private class downloadImage extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {

            claFilesystem fsAct = new claFilesystem();
            claConnectivity conAct = new claConnectivity(_context);


            if (conAct.wifiStatus || conAct.mobileStatus) {

                // c'è la connettività

                try {

                    Bitmap im = fsAct.imageDownload(_context, param[0]);

                    if (im != null && param[1] != null) {
                        lruCache.put(param[1], im);
                    }
                } catch (IOException e) {
                }
            }
            return "ok";

        }

        @Override
        protected void onPostExecute(String res) {

        }
    }
}
