/*
 * Shows and edits the profile of the card marked as logged in within the local database.
 * onCreateView inflates the layout, binds the widgets, hides the preload and the navigation
 * buttons, attaches the click handlers and then starts claCoreData. claCoreData reads the card row
 * in the background into the string fields and copies them into the widgets on the UI thread. Send
 * checks the form and copies it back into those same fields. claSend then hands the fields to
 * claCardProfiloHandler, and on success salvaDati writes them to the row whose id loadCoreData
 * stored in idTessera. The host activity must implement scheletro, because navigation and logout
 * go through delegate.
 */
package com.lorvivik.itessera.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.network.claCardProfiloHandler;
import com.lorvivik.itessera.service.scheletro;

public class claCardProfilo extends Fragment {

    View view;
    scheletro delegate;
    /**
     * One handler serves the whole fragment and is reused by every send. claSend fills its public
     * fields before calling send and reads risposta afterwards.
     */
    claCardProfiloHandler cardProfiloHandler = new claCardProfiloHandler();
    RelativeLayout rltPreload;
    ProgressBar pbrPreload;
    EditText txtPin;
    EditText txtNome;
    EditText txtCognome;
    Spinner ddlSesso;
    EditText txtDataNascita;
    EditText txtCodiceFiscale;
    EditText txtIndirizzo;
    EditText txtCap;
    EditText txtCitta;
    EditText txtRecapito;
    EditText txtEmail;

    Button cmdTorna;
    Button cmdLogout;
    Button cmdApriCard;
    Button cmdSend;
    Button cmdHome;

    /**
     * This stays "0" until loadCoreData finds a row whose login is "True". salvaDati parses it
     * with Long.parseLong to choose the row it edits.
     */
    String idTessera = "0";

    /**
     * These fields are the only channel between the widgets, the background tasks and the database
     * helpers. loadCoreData sets them on a worker thread, validateMessage overwrites them from the
     * form, and claSend and salvaDati read them. codice is set only by loadCoreData and never from
     * a widget.
     */
    String codice = "";
    String pin = "";
    String nome = "";
    String cognome = "";
    String sesso = "";
    String dataNascita = "";
    String codiceFiscale = "";
    String indirizzo = "";
    String cap = "";
    String citta = "";
    String recapito = "";
    String email = "";
    /**
     * An empty value means the recipient has not been looked up yet. The first send fills it
     * through loadDestinatario, and later sends reuse it.
     */
    String destinatario = "";


    public claCardProfilo(){
        // Default constructor mandatory
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mapControl must run first, because setControl, setListner and claCoreData's onPreExecute
        // all use the widget fields it assigns.
        view = inflater.inflate(R.layout.card_profilo, container, false);
        mapControl();
        setControl();
        setListner();

        claCoreData cmt = new claCoreData();
        cmt.execute();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try  {
            // onAttach runs before onCreateView, so delegate is set before any button listener can
            // fire. A host that does not implement scheletro fails here with a descriptive
            // message.
            delegate = (scheletro) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " devi implementare l'interfaccia scheletro!");
        }
    }

    private void mapControl(){
        rltPreload = (RelativeLayout) view.findViewById(R.id.rltPreload);
        pbrPreload = (ProgressBar) view.findViewById(R.id.pbrPreload);
        txtPin = (EditText) view.findViewById(R.id.txtPin);
        txtNome = (EditText) view.findViewById(R.id.txtNome);
        txtCognome = (EditText) view.findViewById(R.id.txtCognome);
        ddlSesso = (Spinner) view.findViewById(R.id.ddlSesso);
        txtDataNascita = (EditText) view.findViewById(R.id.txtDataNascita);
        txtCodiceFiscale = (EditText) view.findViewById(R.id.txtCodiceFiscale);
        txtIndirizzo = (EditText) view.findViewById(R.id.txtIndirizzo);
        txtCap = (EditText) view.findViewById(R.id.txtCap);
        txtCitta = (EditText) view.findViewById(R.id.txtCitta);
        txtRecapito = (EditText) view.findViewById(R.id.txtRecapito);
        txtEmail = (EditText) view.findViewById(R.id.txtEmail);
        cmdTorna = (Button) view.findViewById(R.id.cmdTorna);
        cmdLogout = (Button) view.findViewById(R.id.cmdLogout);
        cmdApriCard = (Button) view.findViewById(R.id.cmdApriCard);
        cmdSend = (Button) view.findViewById(R.id.cmdSend);
        cmdHome = (Button) view.findViewById(R.id.cmdHome);
    }

    private void setControl(){
        //Setto la pre load
        rltPreload.setVisibility(view.INVISIBLE);
        pbrPreload.setVisibility(view.INVISIBLE);
        // Torna, Logout and ApriCard stay hidden until claCoreData or claSend decides which of
        // them apply. Send and Home remain visible from the start.
        cmdTorna.setVisibility(view.INVISIBLE);
        cmdLogout.setVisibility(view.INVISIBLE);
        cmdApriCard.setVisibility(view.INVISIBLE);
    }

    private void setListner(){
        // Torna, ApriCard and Home only forward to the host through delegate, passing a transition
        // name. Logout and Send run local methods.
        cmdTorna.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { delegate.returnBack("toRight"); } });
        cmdLogout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doLogout(); } });
        cmdApriCard.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { delegate.loadView(101, "", "", "fromBottom", true); } });
        cmdHome.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { delegate.loadHomePage("toBottom"); } });
        cmdSend.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { send(); } });
    }

    private void send(){
        //Validare il messaggio, se ok chiamo il metodo di invio
        if(validateMessage()){
            claSend cmt = new claSend();
            // A new task is built for every send because an AsyncTask instance can be executed
            // only once.
            cmt.execute();
        }
    }

    private boolean validateMessage(){
        // Every check runs even after an earlier one has failed, so several dialogs can stack. For
        // example, the email "ab" fails both the length check and the pattern check, and two
        // notifications appear.
        boolean ritorno = true;

        pin = txtPin.getText().toString();
        nome = txtNome.getText().toString();
        cognome = txtCognome.getText().toString();
        dataNascita = txtDataNascita.getText().toString();
        codiceFiscale = txtCodiceFiscale.getText().toString();
        indirizzo = txtIndirizzo.getText().toString();
        cap = txtCap.getText().toString();
        citta = txtCitta.getText().toString();
        email = txtEmail.getText().toString();
        recapito = txtRecapito.getText().toString();

        // The selected spinner position indexes sesso_values, so sesso holds the array entry and
        // not the position. claCoreData parses the stored value with Integer.parseInt as a spinner
        // position.
        int indice = ddlSesso.getSelectedItemPosition();
        String[] listaSesso = getResources().getStringArray(R.array.sesso_values);
        sesso = listaSesso[indice];

        // The minimum lengths are pin 4, nome 3, email 3, recapito 7 and cognome 5. For example,
        // the cognome "Rossi" passes and "Bo" fails. The other fields are not checked.
        if(pin.length()<4 || nome.length() < 3 || email.length() < 3 || recapito.length() < 7 || cognome.length() < 5 ) {
            ritorno = false;
            showNotifica(getResources().getString(R.string.cardProfilo_validateTitle), getResources().getString(R.string.cardProfilo_validateOther));
        }
        //Controllo la mail
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            ritorno = false;
            showNotifica(getResources().getString(R.string.cardProfilo_validateTitle), getResources().getString(R.string.cardProfilo_validateMail));
        }

        return ritorno;
    }

    /**
     * Shows the preload, copies the validated fields onto the handler on a worker thread and calls
     * its send there. doInBackground always returns "OK" and discards any exception, so the
     * outcome shown depends only on cardProfiloHandler.risposta.
     */
    class claSend extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            rltPreload.setVisibility(view.VISIBLE);
            pbrPreload.setVisibility(view.VISIBLE);
        }

        protected String doInBackground(String... args) {
            try{
                //Passo i dati al cardProfiloHandler
                cardProfiloHandler.codice = codice;
                cardProfiloHandler.pin = pin;
                cardProfiloHandler.nome = nome;
                cardProfiloHandler.cognome = cognome;
                cardProfiloHandler.sesso = sesso;
                cardProfiloHandler.dataNascita = dataNascita;
                cardProfiloHandler.codiceFiscale = codiceFiscale;
                cardProfiloHandler.indirizzo = indirizzo;
                cardProfiloHandler.cap = cap;
                cardProfiloHandler.citta = citta;
                cardProfiloHandler.recapito = recapito;
                cardProfiloHandler.email = email;
                // loadDestinatario runs on the worker thread here, and it also stores the value it
                // finds in destinatario for later sends.
                if(destinatario.isEmpty()){
                    cardProfiloHandler.destinatario = loadDestinatario();
                }else cardProfiloHandler.destinatario = destinatario;

                //Faccio partire elaborazione
                cardProfiloHandler.send(getContext());
            }catch (Exception e){

            }
            return "OK";
        }

        protected void onPostExecute(String result)
        {
            // A screen left meanwhile has no activity for the dialog or the database.
            if (!isAdded()) return;
            //Adesso gestisco la risposta
            if(cardProfiloHandler.risposta){
                //Risposta OK, aggiorno i dati locali e do l'ok
                salvaDati();
                // salvaDati runs before the dialog, so the local row already holds the sent values
                // when the user sees the confirmation.
                showNotifica(getResources().getString(R.string.cardProfilo_esitoTitleOK), getResources().getString(R.string.cardProfilo_esitoOK));
                // After a successful send only ApriCard is offered, and Torna and Logout are
                // hidden.
                cmdApriCard.setVisibility(view.VISIBLE);
                cmdTorna.setVisibility(view.INVISIBLE);
                cmdLogout.setVisibility(view.INVISIBLE);
            }else{
                showNotifica(getResources().getString(R.string.cardProfilo_esitoTitleKO), getResources().getString(R.string.cardProfilo_esitoKO));
            }

            // The preload is hidden on both the success path and the failure path.
            rltPreload.setVisibility(view.INVISIBLE);
            pbrPreload.setVisibility(view.INVISIBLE);
        }
    }

    /**
     * Loads the logged-in card in the background, then chooses between Torna and Logout and fills
     * the form on the UI thread.
     */
    class claCoreData extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            rltPreload.setVisibility(view.VISIBLE);
            pbrPreload.setVisibility(view.VISIBLE);
        }

        protected String doInBackground(String... args) {
            loadCoreData();
            return "OK";
        }

        protected void onPostExecute(String result)
        {
            // A screen left meanwhile has no activity for the dialog.
            if (!isAdded()) return;
            // Empty nome or cognome happens, among other cases, when no row has login "True",
            // since the fields then keep their initial "". In that case only Logout is offered,
            // together with an error dialog.
            if(nome.isEmpty() || cognome.isEmpty()){
                //errore dati da dati core mancanti
                cmdTorna.setVisibility(view.INVISIBLE);
                cmdLogout.setVisibility(view.VISIBLE);
                showNotifica(getResources().getString(R.string.cardProfilo_erroreTitle), getResources().getString(R.string.cardProfilo_erroreBody));
            }else {
                cmdTorna.setVisibility(view.VISIBLE);
                cmdLogout.setVisibility(view.INVISIBLE);
            }

            //Metto in visualizzazione
            txtNome.setText(nome);
            txtPin.setText(pin);
            txtCognome.setText(cognome);
            try {
                ddlSesso.setSelection(Integer.parseInt(sesso));
            } catch (NumberFormatException e) {
                //Sesso mancante o non numerico, lascio la selezione di default
            }
            txtDataNascita.setText(dataNascita);
            txtCodiceFiscale.setText(codiceFiscale);
            txtIndirizzo.setText(indirizzo);
            txtCap.setText(cap);
            txtCitta.setText(citta);
            txtRecapito.setText(recapito);
            txtEmail.setText(email);
            // FINE -------------------------------------

            rltPreload.setVisibility(view.INVISIBLE);
            pbrPreload.setVisibility(view.INVISIBLE);
        }
    }

    /**
     * Scans every card row, and each row with login "True" overwrites all the fields, so if
     * several rows are logged in the last one wins. On an empty table moveToFirst leaves the
     * cursor after the last row and the loop does not run.
     */
    private void loadCoreData(){
        claTessera mdlLocal = new claTessera(getContext());
        claProvider claProvider = new claProvider(getActivity());

        claProvider.open();
        Cursor mCursor = claProvider.search(mdlLocal.tableName, new String[]{"idTessera", "login", "codice", "pin", "nome", "cognome", "sesso", "dataNascita", "codiceFiscale", "indirizzo", "cap", "citta", "recapito", "email"}, "");

        mCursor.moveToFirst();

        while (mCursor.isAfterLast() == false) {
            String logged = mCursor.getString(mCursor.getColumnIndex("login"));
            if(logged.equals("True")){
                idTessera = mCursor.getString(mCursor.getColumnIndex("idTessera"));
                codice = mCursor.getString(mCursor.getColumnIndex("codice"));
                pin = mCursor.getString(mCursor.getColumnIndex("pin"));
                nome = mCursor.getString(mCursor.getColumnIndex("nome"));
                cognome = mCursor.getString(mCursor.getColumnIndex("cognome"));
                sesso = mCursor.getString(mCursor.getColumnIndex("sesso"));
                dataNascita = mCursor.getString(mCursor.getColumnIndex("dataNascita"));
                codiceFiscale = mCursor.getString(mCursor.getColumnIndex("codiceFiscale"));
                indirizzo = mCursor.getString(mCursor.getColumnIndex("indirizzo"));
                cap = mCursor.getString(mCursor.getColumnIndex("cap"));
                citta = mCursor.getString(mCursor.getColumnIndex("citta"));
                recapito = mCursor.getString(mCursor.getColumnIndex("recapito"));
                email = mCursor.getString(mCursor.getColumnIndex("email"));
            }
            mCursor.moveToNext();
        }
        // Chiudo il cursore
        mCursor.close();
        claProvider.close();
    }

    /**
     * Returns the mail of the last row that is not deleted and is active. With no such row,
     * destinatario keeps its current value, which is empty on the first call.
     */
    private String loadDestinatario(){
        claApp mdlLocalApp = new claApp(getContext());
        claProvider claProvider = new claProvider(getActivity());

        claProvider.open();
        Cursor mCursor = claProvider.search(mdlLocalApp.tableName, new String[]{"mail"}, "deleted='False' AND actived='True'");

        mCursor.moveToFirst();

        while (mCursor.isAfterLast() == false) {
            destinatario = mCursor.getString(mCursor.getColumnIndex("mail"));
            mCursor.moveToNext();
        }
        // Chiudo il cursore
        mCursor.close();
        claProvider.close();

        return destinatario;
    }

    /**
     * Writes the form fields except codice and login into the row idTessera. It runs on the UI
     * thread from claSend's onPostExecute.
     */
    private void salvaDati(){
        claTessera mdlLocal = new claTessera(getContext());
        claProvider claProvider = new claProvider(getActivity());
        ContentValues values = new ContentValues();
        claProvider.open();

        values.put("pin", pin);
        values.put("nome", nome);
        values.put("cognome", cognome);
        values.put("sesso", sesso);
        values.put("dataNascita", dataNascita);
        values.put("codiceFiscale", codiceFiscale);
        values.put("indirizzo", indirizzo);
        values.put("cap", cap);
        values.put("citta", citta);
        values.put("email", email);
        values.put("recapito", recapito);

        claProvider.editTessera(mdlLocal.tableName, values, Long.parseLong(idTessera));
        claProvider.close();
    }

    /**
     * Marks the logged-in card as logged out, then has the host reload notifications and load view
     * 10.
     */
    private void doLogout(){
        //Faccio logout
        claTessera mdlLocal = new claTessera(getContext());
        claProvider claProvider = new claProvider(getActivity());

        ContentValues values = new ContentValues();
        String id = "0";
        claProvider.open();

        Cursor mCursor = claProvider.search(mdlLocal.tableName, new String[]{"idTessera", "login"}, "");

        mCursor.moveToFirst();

        while (mCursor.isAfterLast() == false) {
            String logged = mCursor.getString(mCursor.getColumnIndex("login"));
            if(logged.equals("True")){
                id = mCursor.getString(mCursor.getColumnIndex("idTessera"));
            }
            mCursor.moveToNext();
        }
        mCursor.close();
        // id starts as "0" and is only replaced by a logged-in row's idTessera. Without such a row
        // it is still "0", which is not empty, so editTessera is called for id 0.
        if(!id.isEmpty()) {
            values.put("login", "False");
            claProvider.editTessera(mdlLocal.tableName, values, Long.parseLong(id));
            claProvider.close();
        }
        delegate.realoadNotifiche();
        delegate.loadView(10, "", "", "fromBottom", true);
    }

    /**
     * Builds a dialog whose only button closes it with no listener. It needs getActivity, which is
     * why both onPostExecute methods return early when the fragment is no longer added.
     */
    private void showNotifica(String titolo, String messaggio){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titolo).setMessage(messaggio);
        // Set up the buttons
        builder.setNegativeButton(getResources().getString(R.string.mail_cmdChiudi), null);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
