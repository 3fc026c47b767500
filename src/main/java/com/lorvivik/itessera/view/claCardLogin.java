/*
 * Sign-in screen for a card, using its number and PIN. Creating the view inflates card_login,
 * prefills the two fields from the "azione" argument, wires the buttons and starts claCoreData.
 * That task reads the app rows in the background to get the card image and where the request
 * button leads, then installs the cmdRichiedi listener. Pressing cmdAccedi runs claLogin:
 * onPreExecute copies the fields into codiceLogin and pinLogin, doLogin sets esitoLogin in the
 * background, and onPostExecute either starts push registration and opens view 101 or shows an
 * error dialog. Navigation goes through delegate, the host activity stored in onAttach.
 */
package com.lorvivik.itessera.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claDatiApp;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.network.claCardHandler;
import com.lorvivik.itessera.network.claConnectivity;
import com.lorvivik.itessera.network.claFilesystem;
import com.lorvivik.itessera.network.claPushRegister;
import com.lorvivik.itessera.service.scheletro;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class claCardLogin extends Fragment {
    /**
     * Host activity cast in onAttach; every screen change below is asked of it.
     */
    scheletro delegate;
    View view;
    RelativeLayout rltPreload;
    Button cmdQrCode,cmdAccedi,cmdVantaggi,cmdRichiedi,cmdHome;
    EditText txtNumeroTessera,txtPin;
    ImageView imgCard;
    /**
     * Defaults until claCoreData's loadDatiApp overwrites them, so cmdVantaggi pressed before
     * loading finishes passes "0" and "0".
     */
    String idInfoCard="0",flagGridInfoCard="0",azioneRichiediCard="",flagGridRichiediCard="";
    int idDestinazioneRichiediCard=0;
    Bitmap cardFront;
    boolean esitoLogin=false;
    /**
     * Snapshot of the two fields taken on the UI thread, so the background login never reads the
     * views.
     */
    String codiceLogin="0",pinLogin="";

    /**
     * Needs view already inflated; onCreateView calls it before setControl and setListner, which
     * use these references.
     */
    private void mapControl(){
        rltPreload=(RelativeLayout)view.findViewById(R.id.rltPreload);
        cmdQrCode=(Button)view.findViewById(R.id.cmdQrCode);
        cmdAccedi=(Button)view.findViewById(R.id.cmdAccedi);
        cmdRichiedi=(Button)view.findViewById(R.id.cmdRichiedi);
        txtNumeroTessera=(EditText)view.findViewById(R.id.txtNumeroTessera);
        txtPin=(EditText)view.findViewById(R.id.txtPin);
        imgCard=(ImageView)view.findViewById(R.id.imgCard);
        cmdVantaggi=(Button)view.findViewById(R.id.cmdVantaggi);
        cmdHome=(Button)view.findViewById(R.id.cmdHome);
    }

    /**
     * Prefills from the "azione" argument. For "x=123-4567-abc", splitting on "=" and taking part
     * 1 gives "123-4567-abc", and splitting that on "-" gives three parts: number 123, PIN 4567.
     * Fewer than three parts, or a first part of "0", leave both fields empty, as does an empty
     * argument.
     */
    private void setControl(){
        String datiAppoggio=this.getArguments().getString("azione");
        txtNumeroTessera.setText("");
        txtPin.setText("");

        if (!datiAppoggio.isEmpty()) {
            String[] datiPassati = datiAppoggio.split("=");
            datiPassati = datiPassati[1].split("-");

            if (datiPassati.length>2 && !datiPassati[0].equals("0")){
                txtNumeroTessera.setText(datiPassati[0]);
                txtPin.setText(datiPassati[1]);
            }
            else{
                txtNumeroTessera.setText("");
                txtPin.setText("");
            }
        }
    }

    private void setListner(){
        cmdQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.loadView(23,"","","fromRight",false);
            }
        });
        cmdAccedi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCurrentFocus can be null when nothing has focus, and its window token is
                // needed to close the keyboard, so the check guards the call.
                if (getActivity().getCurrentFocus()!=null) {
                    InputMethodManager imm=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                }
                // A new task is made on each press, since an AsyncTask instance can be executed
                // only once.
                claLogin RunAsync=new claLogin();
                RunAsync.execute();
            }
        });
        cmdVantaggi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.loadView(8,idInfoCard,flagGridInfoCard,"fromRight",false);
            }
        });
        cmdHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.loadHomePage("toBottom");
            }
        });
    }

    /**
     * Runs on the background thread of claCoreData. Each loop pass overwrites the fields, so the
     * last app row wins; with no rows the fields keep their defaults. For a row with id 5 the
     * image file name is the table name followed by "_cardFront_5".
     */
    private void loadDatiApp(){
        claProvider database = new claProvider(getActivity());
        claApp app=new claApp(getContext());
        claFilesystem files=new claFilesystem();
        Cursor cValue=null;
        String fileImmagine="";

        database.open();
        cValue = database.search(app.tableName,new String[]{"id","cardFront","idInfoCard","flagGridInfoCard","idDestinazioneRichiediCard","azioneRichiediCard","flagGridRichiediCard"},"");
        cValue.moveToFirst();

        while (!cValue.isAfterLast()) {
            fileImmagine=app.tableName+"_cardFront_"+cValue.getString(cValue.getColumnIndex("id"));
            idInfoCard=cValue.getString(cValue.getColumnIndex("idInfoCard"));
            flagGridInfoCard=cValue.getString(cValue.getColumnIndex("flagGridInfoCard"));
            idDestinazioneRichiediCard=cValue.getInt(cValue.getColumnIndex("idDestinazioneRichiediCard"));
            azioneRichiediCard=cValue.getString(cValue.getColumnIndex("azioneRichiediCard"));
            flagGridRichiediCard=cValue.getString(cValue.getColumnIndex("flagGridRichiediCard"));
            cValue.moveToNext();
        }
        cValue.close();
        database.close();
        // Reads the image after the database is closed, using the name kept from the last row.
        cardFront=files.readBitmap(getContext(),fileImmagine);
    }

    //*** ASINCRONO LOGIN ***
    class claLogin extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The preload overlay covers the screen while the login runs; onPostExecute hides it
            // again only on failure.
            rltPreload.setVisibility(View.VISIBLE);
            codiceLogin=txtNumeroTessera.getText().toString();
            pinLogin=txtPin.getText().toString();
        }

        protected void onPostExecute(String parRitorno) {
            // A screen left meanwhile has no activity for the dialog or the push registration.
            if (!isAdded()) return;
            // esitoLogin is a fragment field and is never reset. After one success this screen is
            // left for the card, so a later attempt's result is dropped by the check above.
            if (esitoLogin==true) {
                // Registration runs in its own task because it does database reads and a network
                // call.
                claPushNotifcation pushTask = new claPushNotifcation();
                pushTask.execute("OK");

                delegate.loadView(101,"","","fromBottom",true);
            }
            else{
                // Hiding the overlay lets the user correct the fields and press cmdAccedi again.
                rltPreload.setVisibility(View.INVISIBLE);
                showNotifica(getResources().getString(R.string.cardLogin_loginErroreTitle),getResources().getString(R.string.cardLogin_loginErroreBody));
            }
        }

        /**
         * The returned string is not used; onPostExecute decides by esitoLogin alone. Offline,
         * doLogin is skipped and esitoLogin keeps its value, so when it is still false the login
         * error dialog also follows the connectivity one.
         */
        @Override
        protected String doInBackground(String... params) {
            claConnectivity iConn=new claConnectivity(getContext());
            if (iConn.wifiStatus || iConn.mobileStatus){
                doLogin(codiceLogin,pinLogin);
            }
            else{
                // i dialog vanno mostrati sul thread principale
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNotifica(getResources().getString(R.string.cardLogin_internetErroreTitle),getResources().getString(R.string.cardLogin_internetErroreBody));
                    }
                });
            }
            return "OK";
        }
    }

    /**
     * Fills claCardHandler with the activity, number and PIN, then stores its result in
     * esitoLogin. On a parse or I/O exception nothing is assigned, so esitoLogin keeps its
     * previous value.
     */
    private void doLogin(String parCard, String parPinCard){
        claCardHandler xmlLogin=new claCardHandler();
        xmlLogin.context=getActivity();
        xmlLogin.codice=parCard;
        xmlLogin.pin=parPinCard;
        try {
            esitoLogin=xmlLogin.doLogin();
        } catch (XmlPullParserException|IOException e) {

        }
    }

    /**
     * Loads the card data off the UI thread, then shows it and enables the request button.
     */
    class claCoreData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            rltPreload.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(String parRitorno) {
            imgCard.setImageBitmap(cardFront);
            // The card image is shown turned a quarter turn.
            imgCard.setRotation(90);

            // The listener is set only here, after the data has loaded, so cmdRichiedi does
            // nothing until then.
            cmdRichiedi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A destination of 0 opens view 17 with the request text resource followed by
                    // "%" and a space; any other value is passed to loadView as the destination,
                    // with the stored action and grid flag.
                    if (idDestinazioneRichiediCard==0){
                        String descrizione= getResources().getString(R.string.card_lblRichiediOggetto)+"%";
                        descrizione+=" ";
                        delegate.loadView(17,descrizione,"","fromRight",false);
                    }
                    else {
                        delegate.loadView(idDestinazioneRichiediCard,azioneRichiediCard,flagGridRichiediCard,"fromRight",false);
                    }

                }
            });

            rltPreload.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            loadDatiApp();
            return "OK";
        }
    }
    //*** FINE ASINCRONO LOGIN ***

    private void showNotifica(String parTitle,String parBody){
        AlertDialog.Builder alertDialog;

        String lblChiudi =getResources().getString(R.string.mail_cmdChiudi);

        alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(parTitle);
        alertDialog.setMessage(parBody);
        alertDialog.setNegativeButton(lblChiudi,null);
        alertDialog.create().show();
    }

    /**
     * Returns the idTessera of the logged-in card row, or "0" when no row is logged in.
     */
    private String getIdTessera(){
        claProvider database = new claProvider(getActivity());
        claTessera tessera=new claTessera(getContext());
        Cursor cValue=null;

        //Recupero l'id della tessera
        database.open();
        // Only rows whose login column is the text 'True' match; with several matches the last one
        // read wins.
        cValue = database.search(tessera.tableName,new String[]{"idTessera"},"login='True'");
        cValue.moveToFirst();

        String idTessera="0";
        while (!cValue.isAfterLast()) {
            idTessera=cValue.getString(cValue.getColumnIndex("idTessera"));
            cValue.moveToNext();
        }
        cValue.close();
        database.close();
        return idTessera;
    }

    /**
     * Scans every card row and keeps idAccount from the last one whose login is "True". If none
     * matches, or that row holds "0", it falls back to idAccountParent of claDatiApp.
     */
    private String getIdAccount(){
        String idAccount="0";

        claProvider databaseDati = new claProvider(getContext());
        claTessera iTessera=new claTessera(getContext());
        claDatiApp iDatiApp=new claDatiApp(getContext());

        Cursor cValueTessera=null;
        databaseDati.open();
        cValueTessera = databaseDati.search(iTessera.tableName, new String[]{"idTessera", "idAccount", "login"}, "");
        cValueTessera.moveToFirst();
        while (cValueTessera.isAfterLast() == false) {
            if (cValueTessera.getString(cValueTessera.getColumnIndex("login")).equals("True")) {
                idAccount = cValueTessera.getString(cValueTessera.getColumnIndex("idAccount"));
            }
            cValueTessera.moveToNext();
        }
        cValueTessera.close();
        databaseDati.close();
        if (idAccount.equals("0")){
            idAccount=iDatiApp.idAccountParent;
        }
        return  idAccount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the layout must exist before mapControl, and the controls before
        // setControl and setListner. claCoreData starts last because its onPreExecute shows
        // rltPreload.
        view = inflater.inflate(R.layout.card_login, container, false);
        mapControl();
        setControl();
        setListner();

        claCoreData coreDataAsync=new claCoreData();
        coreDataAsync.execute();
        return view;
    }

    /**
     * The host must implement scheletro; otherwise the cast fails and a ClassCastException naming
     * the context is thrown while attaching.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            delegate = (scheletro) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " devi implementare l'interfaccia scheletro!");
        }
    }

    /**
     * Looks up the logged-in card and account, then registers the device for push with them, all
     * off the UI thread. Its result is ignored, as onPostExecute is empty.
     */
    private class claPushNotifcation extends AsyncTask<String, Void, String> {
        protected void onPostExecute(String parRitorno) {

        }
        protected String doInBackground(String... strings) {
            try{
                FragmentActivity context=getActivity();
                claPushRegister pushRegister =new claPushRegister();
                pushRegister.registerDevice(context,true, getIdTessera(), getIdAccount());
                return "ok";
            }catch (IOException exp){
                // On an I/O error it returns the no-connection text instead of "ok"; nothing reads
                // it.
                return getResources().getString(R.string.errore_connessioneAssente);
            }
        }
    }
}
