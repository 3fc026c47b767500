package com.lorvivik.itessera.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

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
 * Sends the profile fields for the card identified by codice and pin to the update service.
 * risposta holds the outcome of the last send. mittente and destinatario are not part of the
 * request.
 */
public class claCardProfiloHandler {


    public String codice = "";
    public String pin = "";
    public String mittente = "";

    public String nome = "";
    public String cognome = "";
    public String sesso = "";
    public String dataNascita = "";
    public String codiceFiscale = "";
    public String indirizzo = "";
    public String cap = "";
    public String citta = "";
    public String recapito = "";
    public String email = "";

    public String destinatario = "";


    public boolean risposta = false;

    //Link al servizio
    String endPoint = "http://service.backend.example/tessere.svc/rest/tessere_update2";


    //Esegue l'escape dei caratteri speciali XML nei valori inviati
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * context is used only to read idProgetto. On a connection or write failure the IOException
     * propagates and risposta stays false.
     */
    public void send(Context context) throws IOException {

        //Ogni invio parte senza esito: un errore non lascia quello dell'invio precedente
        this.risposta = false;

        URL urlObj = new URL(endPoint);

        //Dati app
        claDatiApp datiApp = new claDatiApp(context);

        //Apre la connessione POST
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        //Definisce alcuni parametri di connessione
        conn.setReadTimeout(10000 /* milliseconds */);
          conn.setConnectTimeout(15000 /* milliseconds */);
          conn.setRequestProperty("Content-Type", "application/xml;charset=utf-8;");
          conn.setRequestMethod("POST");
          conn.setDoInput(true);
          conn.setDoOutput(true);

        String postData = "";
        postData = "<?xml version='1.0' encoding='UTF-8'?>";
        postData += "<tessere_update2 xmlns='titan'>";
        //Aggiunge il parametro idProgetto
        postData += "<idProgetto>" + datiApp.idProgetto + "</idProgetto>";
        //Aggiunge il parametro codice
        postData += "<codice>" + escapeXml(this.codice) + "</codice>";
        //Aggiunge il parametro pin
        postData += "<pin>" + escapeXml(this.pin) + "</pin>";
        //Dati dell utente
        postData += "<nome>" + escapeXml(this.nome) + "</nome>";
        postData += "<cognome>" + escapeXml(this.cognome) + "</cognome>";
        postData += "<sesso>" + escapeXml(this.sesso) + "</sesso>";
        postData += "<dataNascita>" + escapeXml(this.dataNascita) + "</dataNascita>";
        postData += "<codiceFiscale>" + escapeXml(this.codiceFiscale) + "</codiceFiscale>";
        postData += "<indirizzo>" + escapeXml(this.indirizzo) + "</indirizzo>";
        postData += "<cap>" + escapeXml(this.cap) + "</cap>";
        postData += "<citta>" + escapeXml(this.citta) + "</citta>";
        postData += "<recapito>" + escapeXml(this.recapito) + "</recapito>";
        postData += "<email>" + escapeXml(this.email) + "</email>";
        postData += "</tessere_update2>";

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
            //Senza corpo di risposta l'invio non è riuscito
            if (is == null) return;
            // Converting the input stream 2 a string
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            // readLine drops line breaks, so the lines are joined with no separator.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            // The finally block closes it again; a second close has no effect on a closed stream.
            is.close();

            // Logs the whole response body under the tag "handler".
            Log.d("handler", total.toString());

            // The status code plays no part here. Any body, from either stream, that contains "OK"
            // anywhere sets risposta to true.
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
