/*
 * Shows the phone numbers of company sites, plus an optional SMS entry, and opens the dialer or
 * the messaging app when a row is tapped. onCreateView inflates the layout, binds the controls,
 * sets the listeners, asks for call and SMS permissions, then starts claCoreData. claCoreData runs
 * loadCoreData off the main thread: loadDatiTessera finds the logged-in card, the sedi and
 * recapiti tables are queried, and the rows go into lista. onPostExecute then binds lista to the
 * list through claCallAdapter. The close button and the host activity talk through the scheletro
 * delegate that onAttach sets.
 */
package com.lorvivik.itessera.view;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claAziendeSedi;
import com.lorvivik.itessera.model.claAziendeSediRecapiti;
import com.lorvivik.itessera.model.claDatiApp;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.service.scheletro;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment che gestisce l'elenco dei numeri di telefono e gli sms.
 *
 */
public class claCall extends Fragment {

    /**
     * Controlli del fragment
     */
    Button cmdChiudi;
    ListView lvwContatti;
    ProgressBar pbrPreload;

    /**
     * Variabile che gestisce il colloquio tra activity e fragment
     */
    scheletro delegate;

    /**
     * View del fragment
     */
    View view;

    // variabili
    String login = "False";
    /**
     * "0" marks that no card row has login "True"; loadCoreData tests idAccount against it to pick
     * the logged-out queries.
     */
    String idTessera = "0";
    String idAccount = "0";

    /**
     * Filled on the background thread by loadCoreData and read by onPostExecute only after loading
     * has finished.
     */
    List<ContentValues> lista;

    /**
     * Needs the view field set by onCreateView, and has to run before setListner, which uses these
     * controls.
     */
    private void mapControl() {
        lvwContatti = (ListView) view.findViewById(R.id.lvwContatti);
        pbrPreload = (ProgressBar) view.findViewById(R.id.pbrPreload);
        cmdChiudi = (Button) view.findViewById(R.id.cmdChiudi);

    }

    private void setListner() {

        cmdChiudi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                delegate.returnBack("toRight");
            }
        });

        lvwContatti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each item is one of the ContentValues that loadCoreData built.
                ContentValues currentItem = (ContentValues) parent.getItemAtPosition(position);

                // Recapiti rows carry "True" and open the dialer, while the single SMS row carries
                // "False" and opens the messaging app.
                if (currentItem.get("isDirectCall").toString() == "True"){

                    // è telefono
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + currentItem.get("recapito")));
                    // ACTION_DIAL only fills the number into the dialer; the user still places the
                    // call.
                    startActivity(callIntent);


                }else{


                    // è sms
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    // The "address" extra carries the SMS number taken from the sede's sms column.
                    smsIntent.putExtra("address", currentItem.get("recapito").toString());
                    smsIntent.putExtra("" ,
                            "default content");
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(smsIntent);


                }

            }
        });

    }

    private void setControl(){


    }

    /**
     * Recupera la login dalla tabella claTessera.
     *
     */
    private void loadDatiTessera() {

        // instance object
        claProvider pr = new claProvider(getActivity());
        claTessera tessera = new claTessera(getContext());
        Cursor record;

        pr.open();

        String[] keyTess = {"idTessera", "idAccount", "login"};
        // The empty selection reads every card row.
        record = pr.search(tessera.tableName, keyTess, "");


        record.moveToFirst();
        // Each row overwrites login, but idTessera and idAccount change only on rows whose login
        // is "True". So the last logged-in row wins, and with no such row both keep "0".
        while (!record.isAfterLast()) {

            // recupero dalla tabella tessera
            this.login = record.getString(record.getColumnIndex("login"));
            if (this.login.equals("True")){

                this.idTessera = record.getString(record.getColumnIndex("idTessera"));
                this.idAccount = record.getString(record.getColumnIndex("idAccount"));

            }


            record.moveToNext();
        }

        // The cursor is closed before the provider, since it was read through it.
        record.close();
        pr.close();


    }

    /**
     *
     * Carica i contatti basandosi sul principale idAccount dell'utente.
     *
     *
     */
    private void loadCoreData() {

        // instance object
        claProvider pr = new claProvider(getActivity());
        claApp app = new claApp(getContext());
        claAziendeSedi sedi = new claAziendeSedi(getContext());
        claAziendeSediRecapiti recapiti = new claAziendeSediRecapiti(getContext());
        claDatiApp dati = new claDatiApp(getContext());

        Cursor recordSedi;
        Cursor recordRecapiti;
        String[] keySede;
        String[] keyRecapito;
        String sediSelection;
        String recapitiSelection;
        int idSede;
        String Lbl;
        String sms = "";

        boolean isLogged;
        // A fresh list on each call, so reloading never adds duplicate rows.
        lista = new ArrayList<ContentValues>();

        // recupero i dati della tessera
        loadDatiTessera();

        // With no logged-in card, idAccount falls back to the parent account from claDatiApp. The
        // sedi query then has no account filter, and only default recapiti are kept.
        if (this.idAccount.equals("0")) {

            //nessuna login
            this.idAccount = dati.idAccountParent;

            // The logged-out path keeps only recapiti marked predefinito.
            sediSelection = "deleted='False' AND actived='True'";
            // Ends with "idAziendaSede=", so each sede id is appended at search time.
            recapitiSelection = "deleted='False' AND actived='True' " +
                    "AND predefinito='True' AND idAziendaSede=";
            isLogged = false;



        } else {

            // The logged-in path keeps only the sedi of the card's account, and all of their
            // active recapiti.
            sediSelection = "deleted='False' AND actived='True' " +
                    "AND idAccount=" + this.idAccount;
            isLogged = true;

            recapitiSelection = "deleted='False' AND actived='True' AND idAziendaSede=";

        }



        keySede = new String[]{"id", "label", "sms"};
        pr.open();
        recordSedi = pr.search(sedi.tableName, keySede, sediSelection);

        recordSedi.moveToFirst();
        while (!recordSedi.isAfterLast()) {

            // recupero dalla tabella sedi
            idSede = Integer.parseInt(recordSedi.getString(recordSedi.getColumnIndex("id")));
            Lbl = recordSedi.getString(recordSedi.getColumnIndex("label"));
            // sms is overwritten for every sede, so after the loop it holds the value of the last
            // sede read.
            sms = recordSedi.getString(recordSedi.getColumnIndex("sms"));


            keyRecapito = new String[]{"id", "label", "recapito"};
            // For sede 12 this searches with "...AND idAziendaSede=12".
            recordRecapiti = pr.search(recapiti.tableName, keyRecapito, recapitiSelection + idSede);

            recordRecapiti.moveToFirst();
            while (!recordRecapiti.isAfterLast()) {

                ContentValues cv = new ContentValues();
                cv.put("labelSede", Lbl);

                // Logged-out rows show the sede label, not the recapito's own label.
                if (!isLogged){

                    cv.put("labelRecapito", Lbl);

                }else{

                    cv.put("labelRecapito", recordRecapiti.getString(recordRecapiti.getColumnIndex("label")));

                }

                cv.put("recapito", recordRecapiti.getString(recordRecapiti.getColumnIndex("recapito")));
                // Every recapito row is a phone call; only the row added after the loop is an SMS
                // entry.
                cv.put("isDirectCall", "True");
                lista.add(cv);

                recordRecapiti.moveToNext();

            }


            // Each recapiti cursor is closed before moving on to the next sede.
            recordRecapiti.close();
            recordSedi.moveToNext();

        }

        recordSedi.close();

        pr.close();

        // sms starts as "", so with no sedi rows, or an empty value on the last sede, no SMS row
        // is added. When there is one, it comes last in the list.
        if (!sms.equals("")){

            ContentValues cv = new ContentValues();
            cv.put("labelSede", this.getResources().getString(R.string.call_lblSms));
            cv.put("labelRecapito", this.getResources().getString(R.string.call_lblSms));
            cv.put("recapito", sms);
            cv.put("isDirectCall", "False");
            lista.add(cv);

        }

    }

    /**
     * Richiede i permessi necessari alla composizione del numero all'interno della rubrica.
     *
     */
    private void requestPermission() {

        // Both permissions are requested together when either one is missing. The result for code
        // 100 goes to the activity's callback, not to this fragment.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS},
                    100);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored in the field before mapControl, which looks the controls up in it.
        view = inflater.inflate(R.layout.call, container, false);

        mapControl();
        setControl();
        setListner();

        // lancio la richiesta di permessi.
        requestPermission();

        // carica i contatti in background
        new claCoreData().execute();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement scheletro; if it does not, the cast failure is
            // rethrown with a message naming the context.
            delegate = (scheletro) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " devi implementare l'interfaccia scheletro!");
        }
    }

    class claCoreData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // mostra la progress
            pbrPreload.setVisibility(View.VISIBLE);


        }

        @Override
        protected String doInBackground(String... param) {

            // Runs on a worker thread, so the database reads stay off the UI thread.
            loadCoreData();

            return "OK";

        }

        @Override
        protected void onPostExecute(String res) {

            // The adapter is built after loading completes, so the list stays empty while the
            // progress bar is showing. A screen left meanwhile has no activity to build it with.
            if (!isAdded()) return;
            // The adapter inflates call_row itself for each row and takes its labels from the keys
            // filled in loadCoreData.
            claCallAdapter Adapter = new claCallAdapter(getActivity(),
                    R.layout.call_row,
                    lista);
            lvwContatti.setAdapter(Adapter);

            // nascondi la progress
            pbrPreload.setVisibility(View.INVISIBLE);

        }
    }
}
