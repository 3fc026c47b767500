package com.lorvivik.itessera.network;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.iid.InstanceID;
import com.lorvivik.itessera.model.claDatiApp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Registers this device with the app service, or updates it, sending the GCM token and device
 * details.
 */
public class claPushRegister {


    String endPointRegister = "http://service.backend.example/app.svc/rest/registerDevice2";
    String endPointUpdate = "http://service.backend.example/app.svc/rest/updateDevice2";

    /**
     * update selects both the endpoint and the root element name. Returns true only when the
     * response body contains "OK". idTessera and idAccount are inserted as given.
     */
    public boolean registerDevice(Context context, boolean update, String idTessera, String idAccount) throws IOException {

        boolean result = false;

        URL url;
        String root ="";

        //Dati app
        claDatiApp datiApp = new claDatiApp(context);

        //Recupera l'idDevicetoken
        InstanceID instanceID = InstanceID.getInstance(context);

        String idProject = datiApp.idProject;
        String deviceToken = "";

        try {
            // getToken blocks on network I/O, so this method must not run on the main thread.
            deviceToken = instanceID.getToken(idProject, "GCM");
        } catch (IOException e ) {
            //Senza token non registra: un token vuoto sostituirebbe quello valido sul server
            return result;
        }

        //Costruisce l'oggetto url
        if (update == true) {
            url = new URL(endPointUpdate);
            // The root element must match the endpoint: update true sends <updateDevice2
            // xmlns='titan'>.
            root = "updateDevice2";
        } else {
            url = new URL(endPointRegister);
            root = "registerDevice2";
        }

        //Apre la connessione POST
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        //Definisce alcuni parametri di connessione
        conn.setReadTimeout(10000 /* milliseconds */);
          conn.setConnectTimeout(15000 /* milliseconds */);
          conn.setRequestProperty("Content-Type", "application/xml;charset=utf-8;");
          conn.setRequestMethod("POST");
          conn.setDoInput(true);
          conn.setDoOutput(true);

        String postData = "";
        postData = "<?xml version='1.0' encoding='UTF-8'?>";
        postData += "<" + root + " xmlns='titan'>";
        //Aggiunge il parametro idApp
        postData += "<idApp>" + datiApp.idApp + "</idApp>";
        //Aggiunge il parametro idAccount
        postData += "<idAccount>" + idAccount + "</idAccount>";
        //Aggiunge il parametro idOS
        postData += "<idOS>3</idOS>";
        //Aggiunge il parametro idTessera
        postData += "<idTessera>" + idTessera + "</idTessera>";
        //Aggiunge il parametro identifier
        postData += "<identifier>" + Build.SERIAL + "</identifier>";
        //Aggiunge il parametro deviceToken
        postData += "<deviceToken>" + deviceToken + "</deviceToken>";
        //Aggiunge il parametro deviceName
        postData += "<deviceName>" + Build.ID + "</deviceName>";
        //Aggiunge il parametro deviceModel
        postData += "<deviceModel>" + Build.BRAND + " " + Build.MODEL + "</deviceModel>";
        //Aggiunge il parametro deviceSystem
        postData += "<deviceSystem>" + Build.VERSION.RELEASE + "</deviceSystem>";
        //Aggiunge il parametro appVersion
        postData += "<appVersion>1.8.99982</appVersion>";
        //Chiude il tag radice
        postData += "</" + root + " >";

        //Effettua la richiesta
        OutputStream os = new BufferedOutputStream(conn.getOutputStream());
          BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "utf-8"));
          writer.write(postData);
          writer.flush();
          writer.close();
          os.close();

        //Legge l'input stream
        InputStream is = null;

        try {
            //Se la richiesta va a buon fine
            if (conn.getResponseCode() < 400) {
                //Legge l'input stream
                is = conn.getInputStream();
            } else {
                // Legge lo stream di errore
                is = conn.getErrorStream();
            }
            // Converting the input stream 2 a string
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            is.close();

            //Controlla se nella risposta di OK, risposta positiva
            if (total.toString().contains("OK")) {
                result = true;
            }

        } finally {
            //Se l'input stream è stato aperto correttamente
            if (is != null) {
                //Lo chiude
                is.close();
            }
        }

        //Ritorna il risultato della chiamata
        return result;
    }
}
