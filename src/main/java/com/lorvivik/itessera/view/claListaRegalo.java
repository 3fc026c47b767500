/*
 * Shows a form for requesting a gift list and sends it by email to an account of the platform.
 * onCreateView binds the widgets, fills the payment spinner and builds the account spinner from
 * the database. It then pre-fills the sender fields from the card table when a row is marked as
 * logged in; in that case the account chooser is hidden. Pressing send hides the keyboard and runs
 * validateMessage, which copies the form into the string fields and composes the body. Only if
 * validation passes does claSend read those fields, look up the recipient address and send through
 * claMailHandler, then report the outcome. The idAccount field is shared: the login row, the
 * account spinner and loadIban can each overwrite it.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claAccount;
import com.lorvivik.itessera.model.claAziendeSedi;
import com.lorvivik.itessera.model.claDatiApp;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.network.claMailHandler;
import com.lorvivik.itessera.service.scheletro;

import java.util.ArrayList;
import java.util.List;

/**
 * Richiesta della lista regalo tramite mail.
 */

public class claListaRegalo extends Fragment {
    /**
     * Inflated root; mapControl looks every widget up inside it, so it must be assigned first.
     */
    View view;
    /**
     * Host activity cast in onAttach; the back and home buttons route navigation through it.
     */
    scheletro delegate;

    RelativeLayout rltPreload;
    ProgressBar pbrPreload;

    EditText txtMittente;
    EditText txtEmail;
    EditText txtRecapito;
    EditText txtNumeroTessera;
    EditText txtMessaggio;
    Button cmdTorna;
    Button cmdSend;
    Button cmdHome;

    Spinner ddlPagamento;
    LinearLayout lltAccount;
    Spinner ddlAccount;

    /**
     * One handler per fragment; doInBackground fills and sends it, and onPostExecute later reads
     * its risposta flag to choose the dialog.
     */
    claMailHandler mailHandler = new claMailHandler();

    /**
     * Filled by validateMessage on the UI thread and read by claSend on its background thread, so
     * they must be set before execute is called.
     */
    String mittente = "";
    String email = "";
    String recapito ="";
    String oggetto = "";
    String messaggio = "";

    /**
     * "0" means no specific account; it matches the id of the placeholder row that loadAccount
     * puts at position 0 of the account spinner.
     */
    String idAccount = "0";
    /**
     * Holds the login column of the last card row read; only the value "True" triggers
     * pre-filling.
     */
    String login="False";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.lista_regalo, container, false);

        // The order matters: every later step uses the widget fields that mapControl assigns.
        mapControl();
        setControl();
        loadAccount();
        setListner();
        // This runs after loadAccount so that hiding lltAccount applies to the spinner that has
        // already been filled.
        loadDatiTessera();

        return view;
    }


    /**
     * Leggo dal DB i dati della tessera.
     * In particolare verifico se l'utente ha fatto login,
     * e in tal caso compilo automaticamente i campi per l'invio della mail.
     */
    private void loadDatiTessera()
    {
        claProvider provider = new claProvider(getActivity());
        claTessera tessera = new claTessera(getContext());

        provider.open();

        // The empty condition reads every card row; if several rows have login "True", the last
        // one read supplies the sender data.
        Cursor cursor = provider.search(tessera.tableName,
                new String[] {"idAccount", "nome","cognome", "email","recapito", "login"},"");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            this.login = cursor.getString(cursor.getColumnIndex("login"));
            if(this.login.equals("True"))
            {
                this.idAccount = cursor.getString(cursor.getColumnIndex("idAccount"));
                this.mittente = cursor.getString(cursor.getColumnIndex("nome")) + " " + cursor.getString(cursor.getColumnIndex("cognome"));
                this.email = cursor.getString(cursor.getColumnIndex("email"));
                this.recapito = cursor.getString(cursor.getColumnIndex("recapito"));

                // Hiding the chooser also switches off the account check in validateMessage, which
                // only runs while lltAccount is visible.
                lltAccount.setVisibility(View.GONE);
            }

            cursor.moveToNext();
        }

        cursor.close();
        provider.close();

        // If no row is logged in, these fields keep their initial empty values.
        this.txtMittente.setText(this.mittente);
        this.txtEmail.setText(this.email);
        this.txtRecapito.setText(this.recapito);
    }


    /**
     * Recupero l'id account da contattare.
     * Preparo la lista di Account che lavorano con la piattaforma.
     */
    private String loadDestinatario()
    {
        // Stays empty when no active, undeleted account matches, so the mail is sent with an empty
        // recipient.
        String out = "";
        String sql = "";

        claProvider provider = new claProvider(getActivity());
        claAccount account = new claAccount(getContext());
        claDatiApp datiApp = new claDatiApp(getContext());

        //recupero l'account specifico per il mittente, altrimenti quello generale delllìapp
        sql = "";
        // The id is added to the filter as a suffix; for example, with idAccount "7" the condition
        // becomes deleted='False' AND actived='True' AND id=7.
        if (!this.idAccount.equals("0"))
            sql += " AND id=" + this.idAccount;
        else
            sql += " AND id=" + datiApp.idAccountParent;

        provider.open();

        Cursor cursor;

        //recupero la mail dell'account scelto
        cursor = provider.search(account.tableName,
                new String[] {"email"},
                "deleted='False' AND actived='True'" + sql);


        // If several rows match, the email of the last row read is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            out = cursor.getString(cursor.getColumnIndex("email"));

            cursor.moveToNext();
        }

        cursor.close();
        provider.close();

        return out;
    }

    /**
     * Recupero l'iban dell'account scelto
     */
    private String loadIban()
    {
        // Stays empty if no active branch row exists for the account, so the transfer message then
        // ends with no IBAN.
        String out = "";
        String sql = "";

        claProvider provider = new claProvider(getActivity());
        claAziendeSedi aziendeSedi = new claAziendeSedi(getContext());
        claDatiApp datiApp = new claDatiApp(getContext());

        //recupero l'account specifico per il mittente, altrimenti quello generale delllìapp
        if(this.idAccount.equals("0"))
            this.idAccount = datiApp.idAccountParent;

        provider.open();

        Cursor cursor;

        //recupero l'iban dell'account scelto
        cursor = provider.search(aziendeSedi.tableName,
                new String[] {"iban"},
                "deleted='False' AND actived='True' AND idAccount=" + this.idAccount);


        // The last matching branch row wins when the account has more than one.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            out = cursor.getString(cursor.getColumnIndex("iban"));

            cursor.moveToNext();
        }

        cursor.close();
        provider.close();

        return out;
    }


    /**
     * Inizializzo i controlli
     */
    private void mapControl()
    {
        this.rltPreload = (RelativeLayout) view.findViewById(R.id.rltPreload);
        this.pbrPreload = (ProgressBar) view.findViewById(R.id.pbrPreload);

        this.txtMittente = (EditText) view.findViewById(R.id.txtMittente);
        this.txtEmail = (EditText) view.findViewById(R.id.txtEmail);
        this.txtRecapito = (EditText) view.findViewById(R.id.txtRecapito);
        this.txtNumeroTessera = (EditText) view.findViewById(R.id.txtNumeroTessera);
        this.txtMessaggio = (EditText) view.findViewById(R.id.txtMessaggio);

        this.ddlPagamento = (Spinner) view.findViewById(R.id.ddlPagamento);

        this.lltAccount = (LinearLayout) view.findViewById(R.id.lltAccount);
        this.ddlAccount = (Spinner) view.findViewById(R.id.ddlAccount);

        this.cmdTorna = (Button) view.findViewById(R.id.cmdTorna);
        this.cmdSend = (Button) view.findViewById(R.id.cmdSend);
        this.cmdHome = (Button) view.findViewById(R.id.cmdHome);
    }


    /**
     * Inizializzo le parti grafiche
     */
    private void setControl()
    {
        // The overlay stays hidden until claSend starts and is hidden again in onPostExecute.
        this.rltPreload.setVisibility(View.INVISIBLE);
        this.pbrPreload.setVisibility(View.INVISIBLE);

        // onPostExecute compares the selected text with "Bonifico" exactly, so renaming this entry
        // would drop the IBAN from the result.
        String[] valueSet = {"Bonifico", "Contanti", "Carta di credito", "Paypal"};
        ArrayAdapter<String> sSpinnerArrayAdapter = new ArrayAdapter<String>(this.getActivity(),R.layout.lista_regalo_row, valueSet);
        sSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ddlPagamento.setAdapter(sSpinnerArrayAdapter);
    }

    /**
     * Inizializzo gli eventi dei controlli
     */
    private void setListner()
    {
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

        //leggo l'id dell'account scelto
        this.ddlAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each item is a ContentValues built in loadAccount; choosing the placeholder at
                // position 0 sets idAccount back to "0".
                ContentValues valore = (ContentValues) parent.getItemAtPosition(position);
                idAccount = valore.get("id").toString();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        cmdSend.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The keyboard can only be hidden through the focused view's window token, so
                // nothing is done when no view has focus.
                if (getActivity().getCurrentFocus()!=null)
                {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                send();
            }
        });
    }


    /**
     * Verifica se posso inviare la mail.
     * Se posso avvio l'async.
     */
    private void send()
    {
        // The task starts only when every check passes; each press of the button starts a new
        // task.
        if(validateMessage())
        {
            claSend send = new claSend();
            send.execute();
        }
    }


    /**
     * Prepara il messaggio da visualizzare nella mail
     */
    private boolean validateMessage()
    {
        // All checks run even after one fails, so one press can open several alert dialogs.
        Boolean out = true;

        this.mittente = this.txtMittente.getText().toString();
        this.email = this.txtEmail.getText().toString();
        this.oggetto = getResources().getString(R.string.listaRegalo_composizioneOggetto);

        // The minimum lengths are 3 characters for sender and email, 7 for the contact and 4 for
        // the card number.
        if(this.mittente.length()<3 || this.email.length()<3 || this.txtRecapito.getText().toString().length()<7 ||
                this.txtNumeroTessera.getText().toString().length()<4)
        {
            showNotifica(getResources().getString(R.string.listaRegalo_validateTitle), getResources().getString(R.string.preventivo_validateOther));
            out = false;
        }

        // The length check alone accepts text such as "abc", so the address must also match the
        // platform's email pattern.
        if (!Patterns.EMAIL_ADDRESS.matcher(this.email).matches()) {
            showNotifica(getString(R.string.listaRegalo_validateTitle), getResources().getString(R.string.preventivo_validateMail));
            out = false;
        }

        //verifico se ho scelto l'account
        if(lltAccount.getVisibility() == View.VISIBLE && this.ddlAccount.getSelectedItemPosition()==0){
            showNotifica(getString(R.string.mail_validateTitle), getResources().getString(R.string.mail_validateAccount));
            out = false;
        }

        // The body is composed even when validation fails; lines are joined with the literal
        // separator string. For example, with sender "Ada Rossi" the body starts with the start
        // text followed by " Ada Rossi".
        this.messaggio = getResources().getString(R.string.listaRegalo_composizioneStart) + " " + this.mittente + "";
        this.messaggio += "&lt;br/&gt;";
        this.messaggio += getResources().getString(R.string.listaRegalo_lblRecapito) + ": " + this.txtRecapito.getText().toString();
        this.messaggio += "&lt;br/&gt;";
        this.messaggio += getResources().getString(R.string.listaRegalo_lblNumeroTessera) + ": " + this.txtNumeroTessera.getText().toString();
        this.messaggio += "&lt;br/&gt;";
        // Uses the visible spinner label, such as "Contanti", as the payment line.
        this.messaggio += getResources().getString(R.string.listaRegalo_lblPagamento) + ": " + this.ddlPagamento.getSelectedItem().toString();
        this.messaggio += "&lt;br/&gt;";
        this.messaggio += this.txtMessaggio.getText().toString();

        return out;
    }



    /**
     * Preparo l'elenco degli account dell'applicazione
     */
    private void loadAccount()
    {
        claProvider provider = new claProvider(getActivity());
        claAccount account = new claAccount(getContext());
        List<ContentValues> lista = new ArrayList<ContentValues>();
        ContentValues valori;
        claAccountAdapter adapter;

        provider.open();

        Cursor cursor = provider.search(account.tableName,
                new String[] {"id","label"},
                "deleted='False' AND actived='True'");

        // The placeholder row has id 0 and is always first, which the position-0 check in
        // validateMessage and the "0" default of idAccount rely on.
        valori = new ContentValues();
        valori.put("id", 0);
        valori.put("label", getResources().getString(R.string.mail_ddlAccount_default));
        // The table name travels with each row for use by claAccountAdapter.
        valori.put("tableName", account.tableName);
        lista.add(valori);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            valori = new ContentValues();
            // The id is stored as an int, and the selection listener turns it back into a string
            // with toString.
            valori.put("id", cursor.getInt(cursor.getColumnIndex("id")));
            valori.put("label", cursor.getString(cursor.getColumnIndex("label")));
            valori.put("tableName", account.tableName);
            lista.add(valori);


            cursor.moveToNext();
        }

        cursor.close();
        provider.close();

        adapter = new claAccountAdapter(getActivity(), R.layout.account_spinner_row, lista);
        adapter.setDropDownViewResource(R.layout.account_spinner_row);
        ddlAccount.setAdapter(adapter);
    }


    /**
     * Visualizzo messaggio di avviso.
     */
    private void showNotifica(String titolo, String messaggio) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(titolo);
        alertDialogBuilder.setMessage(messaggio);
        // A null listener means the button only closes the dialog.
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.preventivo_cmdChiudi), null);
        alertDialogBuilder.create().show();
    }


    /**
     * Richiama il cambio di fragment da parte della main view
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement scheletro; otherwise attaching fails with a message naming
            // the context.
            this.delegate = (scheletro) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " devi implementare l'interfaccia scheletro!");
        }
    }


    /**
     * Invio la mail all'account destinatario,
     * tenendo come mittente il dato inserito dall'utente.
     */
    class claSend extends AsyncTask<String, Void, String> {

        /**
         * Prima dell'esecuzione visualizzo la barra di avanzameno.
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the overlay is visible while
            // the mail is sent.
            super.onPreExecute();

            rltPreload.setVisibility(View.VISIBLE);
            pbrPreload.setVisibility(View.VISIBLE);
        }

        /**
         * Compongo la mail e la invio al destinatario
         */
        @Override
        protected String doInBackground(String... params) {
            try
            {
                // The user's address is set as the sender and the typed name as its alias, using
                // values prepared by validateMessage.
                mailHandler.mittente = email;
                mailHandler.aliasMittente = mittente;
                mailHandler.oggetto = oggetto;
                mailHandler.messaggio = messaggio;

                //destinatario presente nei dati dell'applicazione
                mailHandler.destinatario = loadDestinatario();

                // Any exception is swallowed and "OK" is returned in every case, so success is
                // known only from mailHandler.risposta.
                mailHandler.send();
            }
            catch(Exception e){}

            return "OK";
        }

        /**
         * Visualizzo il risultato dell'operazione avvenuta a buon fine.
         * Se la mail non è stata inviata stranpo l'errore.
         */
        @Override
        protected void onPostExecute(String result) {
            // A screen left meanwhile has no activity for the dialog.
            if (!isAdded()) return;
            // The result text is built before the success check, so on failure it is discarded,
            // together with any IBAN lookup.
            String messaggioOut;

            messaggioOut = getResources().getString(R.string.listaRegalo_esitoOK);

            // Only the bank transfer option adds instructions plus the IBAN, which is read from
            // the database on the UI thread.
            if(ddlPagamento.getSelectedItem().toString().equals("Bonifico"))
            {
                messaggioOut += "\n\n";
                messaggioOut += getResources().getString(R.string.listaRegalo_esitoBonifico);
                messaggioOut += "\n\n ";
                messaggioOut += loadIban();
            }

            //l'invio della mail è avvenuto correttamente.
            if(mailHandler.risposta)
                showNotifica(getResources().getString(R.string.preventivo_esitoTitleOK), messaggioOut);
            else
                showNotifica(getResources().getString(R.string.preventivo_esitoTitleKO), getResources().getString(R.string.listaRegalo_esitoKO));

            //Nascondo la barra, tanto si rinizializza altrimenti.
            rltPreload.setVisibility(View.INVISIBLE);
            // Hiding the overlay on both outcomes lets the form be used again.
            pbrPreload.setVisibility(View.INVISIBLE);
        }
    }
}
