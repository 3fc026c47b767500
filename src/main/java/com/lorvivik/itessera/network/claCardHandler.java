package com.lorvivik.itessera.network;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claDatiApp;
import com.lorvivik.itessera.model.claTessera;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Checks a card's codice and pin against the service, then stores the returned card locally and
 * marks it logged in. context must be set before doLogin, because every step builds its data
 * objects from it.
 */
public class claCardHandler {


    public Context context = null;

    //Parametri interrogazione
    public String codice = "";
    public String pin = "";
    public String actived = "False";

    //Dati ricevuti dal server
    public List<ContentValues> datiTessera = null;

    public claCardHandler() {

    }

    //Esegue l'escape dei caratteri speciali XML nei valori inviati
    private static String escapeXml(String value) {
        // A null value is returned as is, and string concatenation then writes the text "null"
        // into the element.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Returns true only for a status below 400. An error body is still parsed into datiTessera,
     * but the result is false. The root element is always tessere_check3, whatever url is passed.
     */
    private boolean doRequest(String url, String tagDocument, String tagRecord) throws IOException , XmlPullParserException {

        //Application data
        claDatiApp datiApp = new claDatiApp(this.context);

        //Costruisce l'oggetto url
        URL urlObj = new URL(url);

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
        postData += "<tessere_check3 xmlns='titan'>";
        //Aggiunge il parametro idProgetto
        postData += "<idProgetto>" + datiApp.idProgetto + "</idProgetto>";
        //Aggiunge il parametro codice
        postData += "<codice>" + escapeXml(this.codice) + "</codice>";
        //Aggiunge il parametro pin
        postData += "<pin>" + escapeXml(this.pin) + "</pin>";
        postData += "</tessere_check3>";

        //Effettua la richiesta
        OutputStream os = new BufferedOutputStream(conn.getOutputStream());
          BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "utf-8"));
          writer.write(postData);
          writer.flush();
          writer.close();
          os.close();

        //Parsing XML della risposta

        //Dichiara il parser
        InputStream is = null;
        boolean res = false;

        //Oggetto parser xml project
        claXmlParser parser = new claXmlParser();
        parser.tagDocument = tagDocument;
        parser.tagRecord = tagRecord;

        try {
            //Se la richiesta va a buon fine
            if (conn.getResponseCode() < 400) {
                //Legge l'input stream
                is = conn.getInputStream();
                //Con buon fine da in ritorno true
                res = true;
            } else {
                // Se lo stato non è positivo, legge lo stream di errore di risposta
                is = conn.getErrorStream();
            }
            // Passa il valore allo stream contentValues poi fa il parse dello stream
            // (una risposta di errore senza corpo non ha niente da leggere)
            if (is != null) datiTessera = parser.parse(is);

        } finally {
            //Se l'input stream è stato aperto correttamente
            if (is != null) {
                //Lo chiude
                is.close();
            }
        }

        //Ritorna il risultato della richiesta
        return res;
    }

    /**
     * Upsert: edits the row with the record's idTessera and inserts it when no row was edited.
     * Returns the idTessera of the last record, or 0 for an empty list. Also leaves this.actived
     * set from the last record. A record without idTessera or actived throws here.
     */
    private long storeTessera(String tableName) {

        long idTessera = 0;

        //Provider dati di sqlite
        claProvider sqlProvider = new claProvider(this.context);
        //Apre la connessione
        sqlProvider.open();

        //Scorre tutti i dati restituiti
        for (ContentValues scheda : datiTessera) {

            idTessera = Long.parseLong(scheda.get("idTessera").toString());
            this.actived = scheda.get("actived").toString();


            boolean editVal = sqlProvider.editTessera(tableName, scheda, idTessera);
            //Se non c'è stato un edit, crea un record nuovo
            if (editVal == false) {
                //Inserisce i dati recuperata della tabella
                sqlProvider.insert(tableName, scheda);
            }


        }
        sqlProvider.close();

        return idTessera;
    }

    /**
     * Writes the codice and pin that were sent onto the stored row. login becomes "True" only when
     * the last actived read is exactly "True".
     */
    private void setLogin(String tableName, long idTessera) {

        //Provider dati di sqlite
        claProvider sqlProvider = new claProvider(this.context);


        //Set nuovi valori
        ContentValues nuovo = new ContentValues();

        //Apre la connessione
        sqlProvider.open();

        //Dati tabella tessere
        nuovo.put("codice", this.codice);
        nuovo.put("pin", this.pin);
        //nel caso il server restituisce un "True" nel campo actived viene assegnato un valore "True" nel campo login nella tabella tessere del database
        if (actived.equals("True")) {
            nuovo.put("login", "True");
        } else {
            nuovo.put("login", "False");
        }
        sqlProvider.editTessera(tableName, nuovo, idTessera);


        //Chiude la connessione
        sqlProvider.close();

    }

    /**
     * The order matters: setLogin reads this.actived, which storeTessera sets. Returns false for a
     * status of 400 or more, for an empty record list and for an idTessera of 0.
     */
    public boolean doLogin() throws IOException , XmlPullParserException {

        //Dati app
        claTessera tessera = new claTessera(this.context);

        //Effettua la richiesta doRequest e gli passa i dati
        boolean logForm;
        logForm = doRequest(tessera.endPointCheck, tessera.tagDocument, tessera.tagRecord);

        if (logForm == true) {
            long idTessera = storeTessera(tessera.tableName);

            // An empty response leaves idTessera at 0, so the login fields are not written.
            if (idTessera > 0) {

                setLogin(tessera.tableName, idTessera);

                return true;

            }
        }

        return false;
    }

}
