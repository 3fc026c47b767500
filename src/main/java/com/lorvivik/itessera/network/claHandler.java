package com.lorvivik.itessera.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorvivik.itessera.database.claProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class claHandler {


    /**
     * Downloads the XML at endPoint and upserts every record whose server lastUpdate is later than
     * the stored one, saving its images too. Each record needs "id" and "lastUpdate", with dates
     * as "yyyy-MM-dd HH:mm:ss".
     */
    public void sincronizza(Context context, String endPoint, String tableName, String tagDocument, String tagRecord, ArrayList<String> lstTagImages) throws XmlPullParserException, IOException {

        //Setup parser
        claXmlParser parser = new claXmlParser();
        //Definisce il tag da valorizzare
        parser.tagRecord = tagRecord;
        parser.tagDocument = tagDocument;
        //Crea l'oggetto ContentValues
        List<ContentValues> stream = null;

        //Apre la connessione e carica i dati
        InputStream is = null;

        //Crea l'istanza del provider
        claProvider sqlProvider = new claProvider(context);

        //Interfaccia file system
        claFilesystem filesystem = new claFilesystem();

        // The whole response is parsed before the database opens, and the stream is closed even
        // when parsing throws.
        try {

            //Scarica il file
            is = this.downloadAsStream(endPoint);
            //Restituisce i record letti dallo stream
            stream = parser.parse(is);

        } finally {
            if (is != null) {
                is.close();
            }
        }

        //Apre la connessione
        sqlProvider.open();

        //La connessione si chiude anche quando un record fa fallire il ciclo
        try {
            //Se il confronto delle date fallisce, resta valido l'esito del record precedente
            boolean upload = false;

            //Scorre tutti i dati restituiti
            for (ContentValues scheda : stream) {

                // Parsing id as a long keeps the search clause below purely numeric.
                long idLong = Long.parseLong(scheda.get("id").toString());
                String lastUpdateCheck = scheda.get("lastUpdate").toString();
                // Default for rows not stored yet: any later server date counts as newer, so new
                // records get inserted.
                String lastUpdateOld = "2000-01-01 00:00:00";

                //Recupera il lastUpdate precedente dalla tabella specificata
                String[] coloum = new String[]{"id", "lastUpdate",};
                Cursor result = sqlProvider.search(tableName, coloum, "id=" + idLong);
                //Sposta il cursore alla prima riga
                result.moveToFirst();
                // On an empty result isAfterLast is true, so the default date stays.
                if (result.isAfterLast() == false) {
                    //Salvo il valore di lastUpdate
                    lastUpdateOld = result.getString(result.getColumnIndex("lastUpdate"));
                }
                result.close();

                //Se il lastUpdate del server è successivo (_server_date > _sqlite_data) (true), allora scarica da servizio e aggiorna i dati...
                try {
                    //Compara due stringhe Date
                    Date dataCheck = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastUpdateCheck);
                    Date dataOld = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastUpdateOld);
                    //Se la data server è successiva
                    if (dataCheck.after(dataOld) == true) {
                        upload = true;
                        Log.d("Confronto", tableName + " - " + idLong + " - Siii");
                    } else {
                        upload = false;
                        Log.d("Confronto", tableName + " - " + idLong + " - Nooo");
                    }

                } catch (Exception e) {

                }

                if (upload == true) {


                    //Prova a fare l'edit sull'id richiesto
                    boolean editVal = sqlProvider.edit(tableName, scheda, idLong);
                    //Se non c'è stato un edit, crea un record nuovo
                    if (editVal == false) {
                        //Inserisce i dati recuperata della tabella
                        sqlProvider.insert(tableName, scheda);
                    }


                    //Salva nel filesystem le immagini del record, escluse alcune tabelle
                    if ((tableName.equals("prodotti") == false) && (tableName.equals("prodottiFoto") == false) && (tableName.equals("contenuti") == false) && (tableName.equals("contenutiAllegati") == false)) {
                        //In base ai campi foto, richiede i vari bitmap e li salva
                        for (String imageField : lstTagImages) {

                            //Se l'immagine viene scaricata, provvede al salvataggio
                            try {
                                // imageDownload returns null instead of throwing, and saveBitmap
                                // then returns false, so nothing is written. A missing image field
                                // throws NullPointerException, which this catch does not stop.
                                Bitmap img = filesystem.imageDownload(context, scheda.get(imageField).toString());
                                //Salva Immagine
                                String fileName = tableName + "_" + imageField + "_" + scheda.get("id").toString();
                                filesystem.saveBitmap(context, img, fileName);
                            } catch (IOException e) {

                            }

                        }
                    }


                }


            }

        } finally {
            sqlProvider.close();
        }
    }

    // Given a string representation of a URL, sets up a connection and gets an input stream.
    public InputStream downloadAsStream(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
          conn.setConnectTimeout(15000 /* milliseconds */);
          conn.setRequestMethod("GET");
          conn.setDoInput(true);
        // Starts the query
          conn.connect();
        return conn.getInputStream();
    }

    // Scarica l'url e restituisce il contenuto come stringa
    public String downloadAsString(String urlString) throws Exception
    {
        // The stream is closed on return and on error. Line breaks are dropped.
        try (InputStream is = this.downloadAsStream(urlString)) {
            //Converting the input stream 2 a string
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }

            //Restituisce i dati estratti dalla chiamata
            return total.toString();
        }
    }


}
