/*
 * Quote-request screen: the user fills in travel details and contact data, and the form is sent as
 * an email to an account's address read from the local database. onCreateView binds the widgets,
 * fills the account spinner, wires the listeners and then prefills contact data from a logged-in
 * card row, which also hides the account choice. On send, validateMessage copies the form into the
 * shared fields mittente, email, oggetto and messaggio. The claSend task reads those fields on a
 * background thread, looks up the recipient through idAccount, and reports the outcome in a
 * dialog.
 */
package com.lorvivik.itessera.view;

import android.app.DatePickerDialog;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claAccount;
import com.lorvivik.itessera.model.claDatiApp;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.network.claMailHandler;
import com.lorvivik.itessera.service.scheletro;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class claPreventivo extends Fragment {
    View view;
    DatePickerDialog datePickerPartenza;
    DatePickerDialog datePickerRitorno;

    /**
     * Host activity, cast in onAttach; the back and home buttons call it with a direction string.
     */
    scheletro delegate;

    /**
     * One mail sender shared across sends: claSend fills its fields before each send, and
     * onPostExecute reads its risposta flag afterwards.
     */
    claMailHandler mailHandler = new claMailHandler();

    RelativeLayout rltPreload;
    ProgressBar    pbrPreload;

    EditText txtMittente;
    EditText txtEmail;
    EditText txtRecapito;
    EditText txtDestinazione;
    EditText txtAdulti;
    EditText txtBambini;
    EditText txtDataPartenza;
    EditText txtDataRitorno;
    EditText txtMessaggio;

    Spinner ddlAccount;

    LinearLayout lltAccount;

    Button cmdDataPartenza;
    Button cmdDataRitorno;
    Button cmdTorna;
    Button cmdSend;
    Button cmdHome;

    /**
     * Captured when the fragment is created; both date pickers open on its year, month and day.
     */
    Calendar newCalendar = Calendar.getInstance();

    /**
     * Filled by loadDatiTessera for prefill, then overwritten from the text fields by
     * validateMessage; claSend reads them on its background thread.
     */
    String mittente  = "";
    String email     = "";
    String recapito  = "";
    String oggetto   = "";
    String messaggio = "";
    /**
     * "0" means no specific account. It is the id of the spinner placeholder, and loadDestinatario
     * then falls back to claDatiApp.idAccountParent.
     */
    String idAccount = "0";
    /**
     * Holds the login column of the last card row read, compared against the string "True".
     */
    String login     = "False";

    /**
     * Must run first, since every other setup step uses these fields.
     */
    private void mapControl(){
        rltPreload = (RelativeLayout) view.findViewById(R.id.rltPreload);
        pbrPreload = (ProgressBar)    view.findViewById(R.id.pbrPreload);

        txtMittente     = (EditText) view.findViewById(R.id.txtMittente);
        txtEmail        = (EditText) view.findViewById(R.id.txtEmail);
        txtRecapito     = (EditText) view.findViewById(R.id.txtRecapito);
        txtDestinazione = (EditText) view.findViewById(R.id.txtDestinazione);
        txtAdulti       = (EditText) view.findViewById(R.id.txtAdulti);
        txtBambini      = (EditText) view.findViewById(R.id.txtBambini);
        txtDataPartenza = (EditText) view.findViewById(R.id.txtDataPartenza);
        txtDataRitorno  = (EditText) view.findViewById(R.id.txtDataRitorno);
        txtMessaggio    = (EditText) view.findViewById(R.id.txtMessaggio);

        lltAccount = (LinearLayout) view.findViewById(R.id.lltAccount);

        ddlAccount = (Spinner) view.findViewById(R.id.ddlAccount);

        cmdDataPartenza = (Button) view.findViewById(R.id.cmdDataPartenza);
        cmdDataRitorno  = (Button) view.findViewById(R.id.cmdDataRitorno);
        cmdTorna        = (Button) view.findViewById(R.id.cmdTorna);
        cmdSend         = (Button) view.findViewById(R.id.cmdSend);
        cmdHome         = (Button) view.findViewById(R.id.cmdHome);
    }

    /**
     * Hides the progress overlay until claSend shows it.
     */
    private void setControl(){
        rltPreload.setVisibility(View.INVISIBLE);
        pbrPreload.setVisibility(View.INVISIBLE);
    }

    private void setListner(){
        datePickerPartenza = new DatePickerDialog(claPreventivo.this.getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The no-argument formatter uses the default locale's pattern. newDate keeps the
                // current time of day, because only year, month and day are set.
                SimpleDateFormat dateFormatter = new SimpleDateFormat();
                Calendar newDate = Calendar.getInstance();

                // monthOfYear is zero-based like Calendar's month field, so picking March arrives
                // as 2 and is passed on unchanged.
                newDate.set(year, monthOfYear, dayOfMonth);
                txtDataPartenza.setText(dateFormatter.format(newDate.getTime()));
            }
        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        datePickerRitorno = new DatePickerDialog(claPreventivo.this.getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat();
                Calendar newDate = Calendar.getInstance();

                newDate.set(year, monthOfYear, dayOfMonth);
                txtDataRitorno.setText(dateFormatter.format(newDate.getTime()));
            }
        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        cmdDataPartenza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerPartenza.show();
            }
        });

        cmdDataRitorno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerRitorno.show();
            }
        });

        cmdTorna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.returnBack("toRight");
            }
        });

        cmdHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.loadHomePage("toBottom");
            }
        });

        ddlAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                ContentValues dato;

                // Items are the ContentValues rows built in loadAccount; selecting the placeholder
                // at position 0 sets idAccount back to "0".
                dato = (ContentValues) adapterView.getItemAtPosition(pos);

                idAccount = dato.get("id").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        cmdSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the soft keyboard before sending; skipped when no view has focus, since
                // the window token comes from the focused view.
                if(getActivity().getCurrentFocus()!=null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                send();
            }
        });
    }

    private void send(){
        // The task starts only when every check passed.
        if(validateMessage())
            new claSend().execute();
    }

    /**
     * Runs all three checks even after one fails, so one tap can open several dialogs; the message
     * body is built whatever the outcome.
     */
    private boolean validateMessage(){
        boolean risposta = true;

        mittente  = txtMittente.getText().toString();
        email     = txtEmail.getText().toString();
        oggetto   = getResources().getString(R.string.preventivo_composizioneOggetto);

        // Minimum lengths are 3 characters for name, email and destination, 7 for phone, and 1 for
        // adults and children. For example, a phone of "123456" (6 characters) fails here.
        if(mittente.length()<3 || email.length()<3 || txtRecapito.getText().toString().length()<7 || txtDestinazione.getText().toString().length()<3 || txtAdulti.getText().toString().length()<1 || txtBambini.getText().toString().length()<1){
            risposta = false;

            showNotifica(getResources().getString(R.string.preventivo_validateTitle), getResources().getString(R.string.preventivo_validateOther));
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            risposta = false;

            showNotifica(getResources().getString(R.string.preventivo_validateTitle), getResources().getString(R.string.preventivo_validateMail));
        }

        // The account choice is required only while its row is visible; loadDatiTessera hides that
        // row for a logged-in card.
        if(lltAccount.getVisibility()==View.VISIBLE && ddlAccount.getSelectedItemPosition()==0){
            risposta = false;

            showNotifica(getResources().getString(R.string.mail_validateTitle), getResources().getString(R.string.mail_validateAccount));
        }

        // Body lines are sender, phone, destination, adults and children, then check-in and
        // check-out dates, then the free text, all joined by the same separator string.
        messaggio  = getResources().getString(R.string.preventivo_composizioneStart) + " " + mittente;
        messaggio += "&lt;br/&gt;";
        messaggio += getResources().getString(R.string.preventivo_lblRecapito) + ": " + txtRecapito.getText().toString();
        messaggio += "&lt;br/&gt;";
        messaggio += getResources().getString(R.string.preventivo_lblDestinazione) + ": " + txtDestinazione.getText().toString();
        messaggio += "&lt;br/&gt;";
        messaggio += getResources().getString(R.string.preventivo_lblAdulti) + ": " + txtAdulti.getText().toString() + " - " + getResources().getString(R.string.preventivo_lblBambini) + ": " + txtBambini.getText().toString();
        messaggio += "&lt;br/&gt;";
        messaggio += getResources().getString(R.string.preventivo_composizioneCheckin) + " " + txtDataPartenza.getText().toString() + " - " +  getResources().getString(R.string.preventivo_composizioneCheckout) + " " + txtDataRitorno.getText().toString();
        messaggio += "&lt;br/&gt;";
        messaggio += txtMessaggio.getText().toString();

        return risposta;
    }

    /**
     * Builds the spinner rows: a placeholder with id 0 comes first, then each account that is not
     * deleted and is active. Each row carries id, label and the table name.
     */
    private void loadAccount(){
        claProvider provider = new claProvider(getActivity());
        claAccount obAccount = new claAccount(getContext());

        List<ContentValues> matrix = new ArrayList<ContentValues>();

        provider.open();

        String[] tableFields  = new String[] { "id", "label" };

        Cursor cursore = provider.search(obAccount.tableName,tableFields,"deleted='False' AND actived='True'");

        ContentValues dato = new ContentValues();

        dato.put("id",0);
        dato.put("label",getResources().getString(R.string.mail_ddlAccount_default));
        dato.put("tableName",obAccount.tableName);

        matrix.add(dato);

        // With no matching accounts, moveToFirst leaves the cursor after last, so only the
        // placeholder is listed.
        cursore.moveToFirst();

        while (cursore.isAfterLast() == false) {

            dato = new ContentValues();

            dato.put("id",cursore.getInt(cursore.getColumnIndex("id")));
            dato.put("label",cursore.getString(cursore.getColumnIndex("label")));
            dato.put("tableName",obAccount.tableName);

            matrix.add(dato);

            cursore.moveToNext();
        }

        cursore.close();

        provider.close();

        claAccountAdapter adapter = new claAccountAdapter(getActivity(), R.layout.account_spinner_row, matrix);
        adapter.setDropDownViewResource(R.layout.account_spinner_row);
        ddlAccount.setAdapter(adapter);
    }

    /**
     * Reads every card row, using an empty filter. Each row whose login is "True" overwrites
     * idAccount, name, email and phone and hides the account row, so with several such rows the
     * last one wins.
     */
    private void loadDatiTessera(){
        claProvider provider = new claProvider(getActivity());
        claTessera obTessera = new claTessera(getContext());

        provider.open();

        String[] tableFields  = new String[] { "idAccount", "nome", "cognome", "email", "recapito", "login" };

        String filter = "";

        Cursor cursore = provider.search(obTessera.tableName,tableFields,filter);

        cursore.moveToFirst();

        while (cursore.isAfterLast() == false) {
            login = cursore.getString(cursore.getColumnIndex("login"));

            if(login.equals("True")){
                idAccount = cursore.getString(cursore.getColumnIndex("idAccount"));
                mittente  = cursore.getString(cursore.getColumnIndex("nome")) + " " + cursore.getString(cursore.getColumnIndex("cognome"));
                email     = cursore.getString(cursore.getColumnIndex("email"));
                recapito  = cursore.getString(cursore.getColumnIndex("recapito"));

                lltAccount.setVisibility(View.GONE);
            }

            cursore.moveToNext();
        }

        cursore.close();

        provider.close();

        // Without a logged-in row, the fields get whatever mittente, email and recapito already
        // hold, which is empty at first.
        txtMittente.setText(mittente);
        txtEmail.setText(email);
        txtRecapito.setText(recapito);
    }

    /**
     * Returns the email of the chosen account, or of claDatiApp.idAccountParent when idAccount is
     * "0". With no active, undeleted match it returns an empty string; with several matches it
     * returns the last.
     */
    private String loadDestinatario(){
        claProvider provider = new claProvider(getActivity());
        claAccount obAccount = new claAccount(getContext());
        claDatiApp obDatiApp = new claDatiApp(getContext());

        String risposta = "";
        String filter   = "";

        if(!idAccount.equals("0"))
            filter = " AND id=" + idAccount;
        else
            filter = " AND id=" + obDatiApp.idAccountParent;

        provider.open();

        String[] tableFields  = new String[] { "email" };

        Cursor cursore = provider.search(obAccount.tableName,tableFields,"deleted='False' AND actived='True'" + filter);

        cursore.moveToFirst();

        while (cursore.isAfterLast() == false) {
            risposta = cursore.getString(cursore.getColumnIndex("email"));

            cursore.moveToNext();
        }

        cursore.close();

        provider.close();

        return risposta;
    }

    /**
     * Single close button with no listener, so tapping it just dismisses the dialog.
     */
    private void showNotifica(String titolo,String messaggio){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // set title
        alertDialogBuilder.setTitle(titolo);

        // set dialog message
        alertDialogBuilder
                .setMessage(messaggio);
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.preventivo_cmdChiudi),null);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: controls are bound before use, and the spinner is filled before its
        // listener is attached. loadDatiTessera runs last so it can hide the account row and
        // prefill the text fields.
        view = inflater.inflate(R.layout.preventivo, container, false);

        mapControl();
        setControl();
        loadAccount();
        setListner();
        loadDatiTessera();

        return  view;
    }

    @Override
    public  void onAttach(Context context){
        super.onAttach(context);

        try {
            delegate =  (scheletro) context;
        } catch (ClassCastException e) {
            // The host must implement scheletro; otherwise attaching fails with this message.
            throw new ClassCastException(context.toString() + " devi implementare l'interfaccia scheletro!");
        }
    }

    /**
     * Shows the overlay, sends on a background thread, then reports the result through a dialog.
     */
    class claSend extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            rltPreload.setVisibility(View.VISIBLE);
            pbrPreload.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... params) {
            try{

                // Fill in the mail data and send it
                mailHandler.mittente      = email;
                // The sender address is the email typed in the form, and the typed name is its
                // display alias.
                mailHandler.aliasMittente = mittente;
                mailHandler.oggetto       = oggetto;
                mailHandler.messaggio     = messaggio;
                // The recipient lookup queries the database here, off the main thread, using
                // idAccount as it stands at send time.
                mailHandler.destinatario  = loadDestinatario();

                mailHandler.send();
            }catch (Exception e) {

            }
            // The returned string is not used; onPostExecute decides from mailHandler.risposta.
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            // A screen left meanwhile has no activity for the dialog.
            if (!isAdded()) return;

            if(mailHandler.risposta) {
                showNotifica(getResources().getString(R.string.preventivo_esitoTitleOK),getResources().getString(R.string.preventivo_esitoOK));
            }else{
                showNotifica(getResources().getString(R.string.preventivo_esitoTitleKO),getResources().getString(R.string.preventivo_esitoKO));
            }
            rltPreload.setVisibility(View.INVISIBLE);
            pbrPreload.setVisibility(View.INVISIBLE);
        }

    }

}
