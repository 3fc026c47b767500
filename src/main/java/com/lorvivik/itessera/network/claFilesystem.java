package com.lorvivik.itessera.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class claFilesystem {

    /**
     * Returns null when the download or the decode fails. Every Throwable is caught, so callers
     * get null instead of an exception.
     */
    public Bitmap imageDownload(Context context, String linkImg) throws IOException {

        Bitmap bmp = null;

        try {
            //Scarica l'immagine e la decodifica in bitmap
            try (InputStream img = (InputStream) new URL(linkImg).getContent()) {
                // decodeStream returns null for data it cannot decode.
                bmp = BitmapFactory.decodeStream(img);
            }

        } catch (Throwable e) {
        }

        return bmp;
    }

    /**
     * Writes a PNG to app-private storage and replaces any file with the same name. Any exception,
     * including one from a null bmp, makes it return false. PNG is lossless, so the quality value
     * is ignored.
     */
    public boolean saveBitmap(Context context, Bitmap bmp, String fileName) {

        boolean bmpSave = true;

        try {

            //Open output stream
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            //Write the compressed bitmap at the destination specified by filename.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

        } catch (Exception e) {
            bmpSave = false;
        }

        return bmpSave;
    }

    /**
     * Reads a file written by saveBitmap. Returns null when the file is missing or cannot be
     * decoded.
     */
    public Bitmap readBitmap(Context context, String fileName) {

        Bitmap bmp = null;

        try {
            //Apre il file
            File file = context.getFileStreamPath(fileName);
            //Genera la bitmap da stream
            try (FileInputStream in = new FileInputStream(file)) {
                bmp = BitmapFactory.decodeStream(in);
            }
        } catch (Throwable e) {
        }

        return bmp;
    }


    public static void fileDownload(String fileUrl, File file) {

        try {
            //Set the url
            URL url = new URL(fileUrl);
            //Open connection
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            //Open streams (closed at the end, also on errors)
            try (InputStream stream = connection.getInputStream();
                 FileOutputStream fos = new FileOutputStream(file)) {

                // 1024 * 1024 = 1,048,576 bytes per read.
                int dim = 1024 * 1024;
                byte[] buffer = new byte[dim];
                int len = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = stream.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
            }

        } catch (IOException e) {
            //A failed download leaves no file, so the caller finds it missing and a later try downloads it again
            file.delete();
        }
    }



}
