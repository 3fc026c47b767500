/*
 * Startup screen that refreshes the local database from remote XML endpoints, registers the device
 * for push messages, and then opens claScheletro or shows a connection-error dialog. onCreate
 * loads the "appStatus" preferences and then starts two background tasks. The sync task runs
 * sincronizzaDatiPrincipali and then sincronizzaDatiCard, and after that marks the first run as
 * done. Its completion handler reads that flag to choose between the error dialog and starting the
 * app. Three preference keys are shared between runs: firstRun, lastUpdate and lastUpdateCard, and
 * the last two set the start date of each incremental download.
 */
package com.lorvivik.itessera.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claAccount;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claAppConsolle;
import com.lorvivik.itessera.model.claAppGallery;
import com.lorvivik.itessera.model.claAppNotifiche;
import com.lorvivik.itessera.model.claAziendeSedi;
import com.lorvivik.itessera.model.claAziendeSediEmail;
import com.lorvivik.itessera.model.claAziendeSediGallery;
import com.lorvivik.itessera.model.claAziendeSediRecapiti;
import com.lorvivik.itessera.model.claCategorie;
import com.lorvivik.itessera.model.claContenuti;
import com.lorvivik.itessera.model.claContenutiAllegati;
import com.lorvivik.itessera.model.claDatiApp;
import com.lorvivik.itessera.model.claProdotti;
import com.lorvivik.itessera.model.claProdottiAllegati;
import com.lorvivik.itessera.model.claProdottiFoto;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.model.claTesseraMovimenti;
import com.lorvivik.itessera.network.claConnectivity;
import com.lorvivik.itessera.network.claHandler;
import com.lorvivik.itessera.network.claPushRegister;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Stays on screen until the sync task ends, and closes itself only when it has launched
 * claScheletro.
 */
public class claPreload extends AppCompatActivity {

    /**
     * Assigned in onCreate before either task starts, and every preference helper below reads it,
     * so calling them earlier would dereference null.
     */
    SharedPreferences sharedPreferences;

    // region Preferences
    private boolean getFirstRun() { //Check: App lanciata per la prima volta?
        // The flag is stored as a string, and a missing key falls back to "true".
        final String values = sharedPreferences.getString("firstRun", "true");
        // Any stored value other than exactly "false" counts as a first run.
        return !values.equals("false");
    }

    private void setFirstRun() { //Set: App lanciata per la prima volta
        SharedPreferences.Editor pe = sharedPreferences.edit();
        pe.putString("firstRun", "false");
        // commit writes synchronously; it is called from doInBackground, so the blocking write
        // stays off the UI thread.
        pe.commit();
    }

    private String getLastUpdate() {
        String lastUpdate;
        lastUpdate = sharedPreferences.getString("lastUpdate", "");
        // The fallback gives the endpoint URL a date segment even on a fresh install, so that
        // first request covers all records.
        if (lastUpdate.isEmpty() || lastUpdate.equals("")) {
            lastUpdate = "01-01-1900";
        }
        return lastUpdate;
    }

    private void setLastUpdate() {
        SharedPreferences.Editor pe = sharedPreferences.edit();
        // Only the day is kept and the time of day is dropped, so a second sync on the same day
        // asks again from that same date.
        String oggi = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        pe.putString("lastUpdate", oggi);
        pe.commit();
    }

    /**
     * Kept under its own key because card data is synced only while a card is logged in, so its
     * date can lag behind lastUpdate.
     */
    private String getLastUpdateCard() {
        String lastUpdateCard;
        lastUpdateCard = sharedPreferences.getString("lastUpdateCard", "");
        if (lastUpdateCard.isEmpty() || lastUpdateCard.equals("")) {
            lastUpdateCard = "01-01-1900";
        }
        return lastUpdateCard;
    }

    private void setLastUpdateCard() {
        SharedPreferences.Editor pe = sharedPreferences.edit();
        String oggi = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        pe.putString("lastUpdateCard", oggi);
        pe.commit();
    }
    // endregion

    // region Gestione dati
    private String getIdTessera() {
        // Stays "0" when the cursor is empty; callers use that value as the "no card" marker.
        String idTessera = "0";
        claProvider provider = new claProvider(getApplicationContext());
        claTessera tessera = new claTessera(getApplicationContext());
        provider.open();
        // Takes the logged-in row of the tessera table, and "0" is returned when no row is logged
        // in.
        Cursor cursor = provider.search(tessera.tableName, new String[]{"idTessera"}, "login='True'");
        cursor.moveToFirst();
        // Each matching row overwrites the value, so if several rows are marked logged in, the
        // last one read is returned.
        while (!cursor.isAfterLast()) {
            idTessera = cursor.getString(cursor.getColumnIndex("idTessera"));
            cursor.moveToNext();
        }
        cursor.close();
        provider.close();

        return idTessera;
    }

    /**
     * Downloads the shared tables in a fixed order through a single claHandler. Each model object
     * supplies the endpoint prefix, the local table and the XML tag names that sincronizza parses.
     */
    private void sincronizzaDatiPrincipali() {
        try {
            Context context = getApplicationContext();

            claHandler sincroHandler = new claHandler();

            claApp xmlApp = new claApp(context);
            // Each endpoint gets the last sync date appended as its final segment. With no stored
            // date it gets "01-01-1900", which asks for everything. One failing call aborts the
            // remaining tables in this method, because every call shares a single try block; the
            // date is then left as it was, so the next run asks for the same period again.
            sincroHandler.sincronizza(context, xmlApp.endPoint + getLastUpdate(), xmlApp.tableName, xmlApp.tagDocument, xmlApp.tagRecord, xmlApp.tagImages);

            claAccount xmlAccount = new claAccount(context);
            sincroHandler.sincronizza(context, xmlAccount.endPoint + getLastUpdate(), xmlAccount.tableName, xmlAccount.tagDocument, xmlAccount.tagRecord, xmlAccount.tagImages);

            claAppConsolle xmlAppConsolle = new claAppConsolle(context);
            sincroHandler.sincronizza(context, xmlAppConsolle.endPoint + getLastUpdate(), xmlAppConsolle.tableName, xmlAppConsolle.tagDocument, xmlAppConsolle.tagRecord, xmlAppConsolle.tagImages);

            claAppGallery xmlAppGallery = new claAppGallery(context);
            sincroHandler.sincronizza(context, xmlAppGallery.endPoint + getLastUpdate(), xmlAppGallery.tableName, xmlAppGallery.tagDocument, xmlAppGallery.tagRecord, xmlAppGallery.tagImages);

            // Built with "0" in place of a card id; sincronizzaDatiCard builds the same model with
            // the logged-in card's id.
            claAppNotifiche xmlAppNotifiche = new claAppNotifiche(context, "0");
            sincroHandler.sincronizza(context, xmlAppNotifiche.endPoint + getLastUpdate(), xmlAppNotifiche.tableName, xmlAppNotifiche.tagDocument, xmlAppNotifiche.tagRecord, xmlAppNotifiche.tagImages);

            claAziendeSedi xmlAziendeSedi = new claAziendeSedi(context);
            sincroHandler.sincronizza(context, xmlAziendeSedi.endPoint + getLastUpdate(), xmlAziendeSedi.tableName, xmlAziendeSedi.tagDocument, xmlAziendeSedi.tagRecord, xmlAziendeSedi.tagImages);

            claAziendeSediRecapiti xmlAziendeSediRecapiti = new claAziendeSediRecapiti(context);
            sincroHandler.sincronizza(context, xmlAziendeSediRecapiti.endPoint + getLastUpdate(), xmlAziendeSediRecapiti.tableName, xmlAziendeSediRecapiti.tagDocument, xmlAziendeSediRecapiti.tagRecord, xmlAziendeSediRecapiti.tagImages);

            claAziendeSediEmail xmlAziendeSediEmail = new claAziendeSediEmail(context);
            sincroHandler.sincronizza(context, xmlAziendeSediEmail.endPoint + getLastUpdate(), xmlAziendeSediEmail.tableName, xmlAziendeSediEmail.tagDocument, xmlAziendeSediEmail.tagRecord, xmlAziendeSediEmail.tagImages);

            claAziendeSediGallery xmlAziendeSediGallery = new claAziendeSediGallery(context);
            sincroHandler.sincronizza(context, xmlAziendeSediGallery.endPoint + getLastUpdate(), xmlAziendeSediGallery.tableName, xmlAziendeSediGallery.tagDocument, xmlAziendeSediGallery.tagRecord, xmlAziendeSediGallery.tagImages);

            claCategorie xmlCategorie = new claCategorie(context);
            sincroHandler.sincronizza(context, xmlCategorie.endPoint + getLastUpdate(), xmlCategorie.tableName, xmlCategorie.tagDocument, xmlCategorie.tagRecord, xmlCategorie.tagImages);

            claProdotti xmlProdotti = new claProdotti(context);
            sincroHandler.sincronizza(context, xmlProdotti.endPoint + getLastUpdate(), xmlProdotti.tableName, xmlProdotti.tagDocument, xmlProdotti.tagRecord, xmlProdotti.tagImages);

            claProdottiFoto xmlProdottiFoto = new claProdottiFoto(context);
            sincroHandler.sincronizza(context, xmlProdottiFoto.endPoint + getLastUpdate(), xmlProdottiFoto.tableName, xmlProdottiFoto.tagDocument, xmlProdottiFoto.tagRecord, xmlProdottiFoto.tagImages);

            claProdottiAllegati xmlProdottiAllegati = new claProdottiAllegati(context);
            sincroHandler.sincronizza(context, xmlProdottiAllegati.endPoint + getLastUpdate(), xmlProdottiAllegati.tableName, xmlProdottiAllegati.tagDocument, xmlProdottiAllegati.tagRecord, xmlProdottiAllegati.tagImages);

            // The same content tables are fetched again per card in sincronizzaDatiCard, with
            // lastUpdateCard as the date and not lastUpdate.
            claContenuti xmlContenuti = new claContenuti(context, "0");
            sincroHandler.sincronizza(context, xmlContenuti.endPoint + getLastUpdate(), xmlContenuti.tableName, xmlContenuti.tagDocument, xmlContenuti.tagRecord, xmlContenuti.tagImages);

            claContenutiAllegati xmlContenutiAllegati = new claContenutiAllegati(context, "0");
            sincroHandler.sincronizza(context, xmlContenutiAllegati.endPoint + getLastUpdate(), xmlContenutiAllegati.tableName, xmlContenutiAllegati.tagDocument, xmlContenutiAllegati.tagRecord, xmlContenutiAllegati.tagImages);

            // Reached only if every table above synced. The next launch then asks each endpoint
            // for changes since today's date. Format dd-MM-yyyy gives, for example, "05-03-2024".
            setLastUpdate();
        } catch (IOException e) {

        } catch (XmlPullParserException e) {

        }

    }

    /**
     * Runs after sincronizzaDatiPrincipali on the same background thread and pulls the card-scoped
     * tables for the logged-in card. As in the main sync, one failure skips the remaining calls
     * and leaves lastUpdateCard unchanged.
     */
    private void sincronizzaDatiCard() {
        try {
            String idTessera = getIdTessera();
            // "0" means no card is logged in, so the card-specific sync is skipped.
            // lastUpdateCard is then not advanced either.
            if(!idTessera.equals("0")) {
                Context context = getApplicationContext();

                claHandler sincroHandler = new claHandler();

                claContenuti xmlContenuti = new claContenuti(context, idTessera);
                sincroHandler.sincronizza(context, xmlContenuti.endPoint + getLastUpdateCard(), xmlContenuti.tableName, xmlContenuti.tagDocument, xmlContenuti.tagRecord, xmlContenuti.tagImages);

                claContenutiAllegati xmlContenutiAllegati = new claContenutiAllegati(context, idTessera);
                sincroHandler.sincronizza(context, xmlContenutiAllegati.endPoint + getLastUpdateCard(), xmlContenutiAllegati.tableName, xmlContenutiAllegati.tagDocument, xmlContenutiAllegati.tagRecord, xmlContenutiAllegati.tagImages);

                claAppNotifiche xmlAppNotifiche = new claAppNotifiche(context, idTessera);
                sincroHandler.sincronizza(context, xmlAppNotifiche.endPoint + getLastUpdateCard(), xmlAppNotifiche.tableName, xmlAppNotifiche.tagDocument, xmlAppNotifiche.tagRecord, xmlAppNotifiche.tagImages);

                // Unlike the other models, this one is built from the card id alone, with no
                // Context.
                claTesseraMovimenti xmlTesseraMovimenti = new claTesseraMovimenti(idTessera);
                sincroHandler.sincronizza(context, xmlTesseraMovimenti.endPoint + getLastUpdateCard(), xmlTesseraMovimenti.tableName, xmlTesseraMovimenti.tagDocument, xmlTesseraMovimenti.tagRecord, xmlTesseraMovimenti.tagImages);

                // Reached only when all four card calls succeed.
                setLastUpdateCard();
            }
        } catch (IOException e) {

        } catch (XmlPullParserException e) {

        }
    }
    // endregion

    private void startApp() {
        // Builds the intent for the main screen and copies notification data from the intent that
        // launched this activity.
        Context context = getApplicationContext();

        Intent intent = getIntent();

        Intent intentApp = new Intent(context, claScheletro.class);
        // Any extra at all triggers the copy, so keys missing from the incoming intent are
        // forwarded as null strings.
        if (intent.getExtras() != null) {
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String idDestinazione = intent.getStringExtra("idDestinazione");
            String azione = intent.getStringExtra("azione");

            intentApp.putExtra("title", title);
            intentApp.putExtra("body", body);
            intentApp.putExtra("idDestinazione", idDestinazione);
            intentApp.putExtra("azione", azione);
        }
        startActivity(intentApp);
    }

    /**
     * The dialog has only a close button, which just dismisses it; the activity stays on the
     * preload layout and this class offers no retry.
     */
    public void showNotifica (String title, String body) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(body);
        alert.setNegativeButton(getResources().getString(R.string.notifiche_cmdChiudi), null);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Background task that runs both syncs and then decides, on the UI thread, whether to start
     * the app.
     */
    private class sincronizza extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            // The wifi and mobile flags are read once, when the task starts.
            claConnectivity connCheck = new claConnectivity(getApplicationContext());

            // With no connection, nothing is synced and firstRun is not set. A fresh install then
            // gets the error dialog, while a later launch goes on with the data already stored.
            if (connCheck.wifiStatus || connCheck.mobileStatus) {
                Log.d("SINCRO", "Avvio MAIN SINCRO");
                sincronizzaDatiPrincipali();
                sincronizzaDatiCard();
                // Runs even when a sync method caught an exception, because those methods swallow
                // IO and XML parse errors. A first run with a connection but a failed download
                // still counts as done, and the app starts.
                setFirstRun();
                Log.d("SINCRO", "Stop MAIN SINCRO");
            }

            // onPostExecute ignores this value and decides only from the stored firstRun flag.
            return "ok";
        }

        @Override
        protected void onPostExecute(String result){
            // Still true here only when doInBackground found no connection on a fresh install.
            if (getFirstRun()) {
                showNotifica(getApplicationContext().getString(R.string.preload_erroreConnessioneTitle), getApplicationContext().getString(R.string.preload_erroreConnessioneBody));
            } else {
                startApp();
                // Closing this activity keeps the preload screen out of the back stack behind
                // claScheletro.
                finish();
            }
        }
    }

    /**
     * Returns the account id of the logged-in tessera row. If no row is logged in, it falls back
     * to claDatiApp.idAccountParent.
     */
    private String getIdAccount(){
        String idAccount="0";
        claProvider mDbProvider = new claProvider(getBaseContext());
        claTessera mTessera = new claTessera(getBaseContext());
        claDatiApp mDatiApp = new claDatiApp(getBaseContext());


        mDbProvider.open();
        // An empty selection reads every row, and the login check below filters in Java.
        // getIdTessera does that filtering in the query.
        Cursor mCursor = mDbProvider.search(mTessera.tableName, new String[]{"idTessera", "idAccount", "login"}, "");
        mCursor.moveToFirst();

        while (!mCursor.isAfterLast()) {

            // The comparison is exact, so only the string "True" marks a row as logged in,
            // matching the filter used in getIdTessera.
            if (mCursor.getString(mCursor.getColumnIndex("login")).equals("True")){
                idAccount = mCursor.getString(mCursor.getColumnIndex("idAccount"));
            }

            mCursor.moveToNext();
        }

        mCursor.close();
        mDbProvider.close();

        // "0" here means no logged-in row was found, so the parent account from the app data is
        // used.
        if (idAccount.equals("0")){
            idAccount= mDatiApp.idAccountParent;
        }

        return idAccount;
    }

    /**
     * Registers the device for push messages with the account from getIdAccount.
     */
    private class claPushNotifcation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            try {
                Context context = getApplicationContext();
                claPushRegister mPush = new claPushRegister();
                mPush.registerDevice(context, false, "0", getIdAccount());
            } catch (IOException e) {
                // This error string goes to onPostExecute, which discards it, so a failed
                // registration is silent.
                return getResources().getString(R.string.errore_connessioneAssente);
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result){
            // DO NOTHING
        }
    }

    /**
     * The preferences must be loaded before the tasks start, because the sync task reads and
     * writes them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preload);

        sharedPreferences = getSharedPreferences("appStatus", MODE_PRIVATE);

        // Esegui sincronizzazione con i servizi di itessera
        sincronizza mSync = new sincronizza();
        // The "OK" argument is never read by doInBackground.
        mSync.execute("OK");

        // Aggiorna il Push ID
        claPushNotifcation mPush = new claPushNotifcation();
        mPush.execute("OK");

    }

    /**
     * Only delegates to the superclass; all startup work happens in onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
    }
}
