package com.lorvivik.itessera.network;

import android.text.TextUtils;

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
 * Sends one email through the mail service. Every field is escaped before it goes into the XML
 * body, and risposta holds the outcome of the last send.
 */
public class claMailHandler {


    public String mittente = "";
    public String aliasMittente = "";
    public String destinatario = "";
    public String oggetto = "";
    public String messaggio = "";

    public boolean risposta = false;

    //Link al servizio
    String endPoint = "http://service.backend.example/mail.svc/rest/send";

    //Esegue l'escape dei caratteri speciali XML nei valori inviati
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * A connection or write failure propagates as IOException.
     */
    public void send() throws IOException {

        //Ogni invio parte senza esito: un errore non lascia quello dell'invio precedente
        this.risposta = false;



        URL urlObj = new URL(endPoint);

        // openConnection does not connect; getOutputStream below does.
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

        conn.setReadTimeout(10000 /* milliseconds */);
          conn.setConnectTimeout(15000 /* milliseconds */);
          conn.setRequestProperty("Content-Type", "application/xml;charset=utf-8;");
          conn.setRequestMethod("POST");
          conn.setDoInput(true);
          conn.setDoOutput(true);

        String postData = "";
        postData = "<?xml version='1.0' encoding='UTF-8'?>";
        postData += "<send xmlns='titan'>";
        //Aggiunge i parametri alla stringa xml da inviare al servizio
        postData += "<mittente>" + escapeXml(this.mittente) + "</mittente>";
        postData += "<aliasMittente>" + escapeXml(this.aliasMittente) + "</aliasMittente>";
        postData += "<destinatario>" + escapeXml(this.destinatario) + "</destinatario>";
        postData += "<oggetto>" + escapeXml(this.oggetto) + "</oggetto>";
        postData += "<messaggio>" + escapeXml(this.messaggio) + "</messaggio>";
        postData += "</send>";


        OutputStream os = new BufferedOutputStream(conn.getOutputStream());
          BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "utf-8"));
          writer.write(postData);
          writer.flush();
          writer.close();
          os.close();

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
            //Senza corpo di risposta l'invio non è riuscito
            if (is == null) return;
            // Converting the input stream to a string
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            // Closed again in finally, which has no further effect.
            is.close();


            // Any body that contains "OK", from either stream, counts as sent.
            if (total.toString().contains("OK")) {
                this.risposta = true;
            } else {
                this.risposta = false;
            }


        } finally {
            //Se l'input stream è stato aperto correttamente
            if (is != null) {
                //Lo chiude
                is.close();
            }
        }

    }

}
