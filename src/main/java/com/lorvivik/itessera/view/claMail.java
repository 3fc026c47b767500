/*
 * Shows a contact form that composes a message from sender name, email, phone, subject and body,
 * and sends it through claMailHandler on an AsyncTask. onCreateView wires the views and reads the
 * prefill passed in the 'azione' argument. It then fills the account spinner from the account
 * table and overwrites the sender fields from a logged-in card, hiding the spinner in that case.
 * On send, validateMessage copies the form into fields shared with claSend, which hands them to
 * the mail handler off the UI thread and then shows a success or failure dialog based on the
 * handler's risposta flag.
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
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.List;

public class claMail extends Fragment {

    scheletro delegate;
    claMailHandler mailHandler = new claMailHandler();
    View view;
    Button cmdTorna, cmdSend, cmdHome;
	Spinner ddlAccount;
    EditText txtMittente, txtEmail, txtRecapito, txtOggetto, txtMessaggio;
    RelativeLayout rltPreload;
	LinearLayout lltAccount;
    ProgressBar pbrPreload;
    /**
     * Shared between the UI thread, which sets them in loadDatiTessera and validateMessage, and
     * claSend's worker thread, which reads them; they must be filled before execute is called.
     */
    String mittente="", email="", recapito="",oggetto="", messaggio="";
    /**
     * idAccount "0" means no account chosen, matching the spinner's placeholder row; login ends up
     * holding the login value of the last card row read.
     */
    String idAccount="0", login="False";
	/**
	 * Recipient taken from the third '%' part of the 'azione' argument; while it stays empty,
	 * claSend looks one up with loadDestinatario.
	 */
	String destinatario = "";

    private void mapControl(){
        rltPreload = (RelativeLayout) view.findViewById(R.id.rltPreload);
        pbrPreload = (ProgressBar) view.findViewById(R.id.pbrPreload);
        txtMittente = (EditText) view.findViewById(R.id.txtMittente);
        txtEmail = (EditText) view.findViewById(R.id.txtEmail);
        txtRecapito = (EditText) view.findViewById(R.id.txtRecapito);
        txtOggetto = (EditText) view.findViewById(R.id.txtOggetto);
        txtMessaggio = (EditText) view.findViewById(R.id.txtMessaggio);
		lltAccount = (LinearLayout) view.findViewById(R.id.lltAccount);
		ddlAccount = (Spinner) view.findViewById(R.id.ddlAccount);
        cmdTorna = (Button) view.findViewById(R.id.cmdTorna);
        cmdSend = (Button) view.findViewById(R.id.cmdSend);
        cmdHome = (Button) view.findViewById(R.id.cmdHome);
    }

    private void setControl(){
        rltPreload.setVisibility(View.INVISIBLE);
        pbrPreload.setVisibility(View.INVISIBLE);

        // Expects an 'azione' string argument; a null Bundle or a null value would throw here.
        String msgRicevuto = getArguments().getString("azione");
		if (!msgRicevuto.isEmpty()){
			String[] parametri = msgRicevuto.split("%");
			if (parametri.length>1) {
				txtOggetto.setText(parametri[0]);
				txtMessaggio.setText(parametri[1]);
			}
			if (parametri.length>2) {
				destinatario = parametri[2];
			}
		}
    }

    private void setListner(){
        cmdTorna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.returnBack("toRight");
            }
        });
        cmdHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.loadHomePage("toBottom");
            }
        });
        cmdSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCurrentFocus() is null when no view holds focus, and only a focused view
                // supplies the window token needed to hide the keyboard.
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                }
                send();
            }
        });
		ddlAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Rows are the ContentValues built in loadAccount, so picking the placeholder at
				// position 0 sets idAccount back to "0".
				ContentValues dati = (ContentValues) parent.getItemAtPosition(position);
				idAccount = dati.get("id").toString();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
    }

    private void send(){
        boolean dati_ok;
        dati_ok = validateMessage();
        if (dati_ok) {
            claSend myTask = new claSend();
            myTask.execute();
        }
    }

    private boolean validateMessage(){
        boolean dati_ok=true;
        mittente = txtMittente.getText().toString();
        email = txtEmail.getText().toString();
        recapito = txtRecapito.getText().toString();
        oggetto = txtOggetto.getText().toString();
        messaggio = txtMessaggio.getText().toString();
        // The checks are independent, so one invalid form can raise up to three dialogs at once;
        // the phone number needs at least seven characters, so six digits fail.
        if ((mittente.length() < 3) ||
            (email.length() < 3) ||
            (recapito.length() < 7)){
            showNotifica(getResources().getString(R.string.mail_validateTitle), getResources().getString(R.string.mail_validateOther));
            dati_ok = false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            showNotifica(getResources().getString(R.string.mail_validateTitle), getResources().getString(R.string.mail_validateMail));
            dati_ok = false;
        }
		// An account choice is only required while its row is visible; loadDatiTessera hides the
		// row for a logged-in card.
		if ((lltAccount.getVisibility() == View.VISIBLE) &&
			(ddlAccount.getSelectedItemPosition() == 0)){
			showNotifica(getResources().getString(R.string.mail_validateTitle), getResources().getString(R.string.mail_validateAccount));
			dati_ok = false;
		}

        // The body is rebuilt on every call, valid or not, as the opening text plus sender name, a
        // phone line and the typed message, joined by the literal &lt;br/&gt; separator text.
        messaggio = getResources().getString(R.string.preventivo_composizioneStart) + " " + mittente;
        messaggio = messaggio + "&lt;br/&gt;";
        messaggio = messaggio + getResources().getString(R.string.preventivo_lblRecapito) + ": " + txtRecapito.getText().toString();
        messaggio = messaggio + "&lt;br/&gt;";
        messaggio = messaggio + txtMessaggio.getText().toString();

        return dati_ok;
    }

	private void loadAccount(){
		claProvider conNCP = new claProvider(getActivity());
		claAccount tblAccount = new claAccount(getContext());
		List<ContentValues> lista = new ArrayList<ContentValues>();
		ContentValues dati;
		Cursor cursor;
		String filtro ="";

		conNCP.open();
		// Only active, non-deleted accounts are offered.
		filtro = "deleted='False' AND actived='True'";
		cursor = conNCP.search(tblAccount.tableName, new String[]{"id", "label"}, filtro);
		// The placeholder row with id 0 goes first, so real accounts start at position 1 and
		// position 0 in validateMessage means nothing was chosen.
		dati = new ContentValues();
		dati.put("id", 0);
		dati.put("label", getResources().getString(R.string.mail_ddlAccount_default));
		dati.put("tableName", tblAccount.tableName);
		lista.add(dati);
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			dati = new ContentValues();
			dati.put("id", cursor.getInt(cursor.getColumnIndex("id")));
			dati.put("label", cursor.getString(cursor.getColumnIndex("label")));
			dati.put("tableName", tblAccount.tableName);
			lista.add(dati);
			cursor.moveToNext();
		}
		cursor.close();
		conNCP.close();

		claAccountAdapter adapter = new claAccountAdapter(getActivity(), R.layout.account_spinner_row, lista);
		adapter.setDropDownViewResource(R.layout.account_spinner_row);
		ddlAccount.setAdapter(adapter);
	}

    private void loadDatiTessera(){
        claProvider conNCP = new claProvider(getActivity());
        claTessera tblTessera = new claTessera(getContext());
        String filtro="";
        Cursor cursor;

        conNCP.open();
        // Every card row is read; when several have login "True" the last one wins, and with none
        // the sender fields keep their current values, which are empty on first creation.
        cursor = conNCP.search(tblTessera.tableName, new String[]{"idAccount", "nome", "cognome", "email", "recapito", "login"}, filtro);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            login = cursor.getString(cursor.getColumnIndex("login"));
            if (login.equals("True")) {
				idAccount = cursor.getString(cursor.getColumnIndex("idAccount"));
                mittente = cursor.getString(cursor.getColumnIndex("nome")) + " " + cursor.getString(cursor.getColumnIndex("cognome"));
                email = cursor.getString(cursor.getColumnIndex("email"));
                recapito = cursor.getString(cursor.getColumnIndex("recapito"));
				// Hiding the row also turns off the account check in validateMessage, and
				// idAccount comes from the card instead of the spinner.
				lltAccount.setVisibility(View.GONE);
			}
            cursor.moveToNext();
        }
        cursor.close();
        conNCP.close();
        txtMittente.setText(mittente);
        txtEmail.setText(email);
        txtRecapito.setText(recapito);
    }

	private String loadDestinatario(){
		claProvider conNCP = new claProvider(getActivity());
		claAccount tblAccount = new claAccount(getContext());
		claDatiApp tblDatiApp = new claDatiApp(getContext());
		String filtro="", retval="";
		Cursor cursor;

		// With no account chosen, the address of the account whose id is idAccountParent from
		// claDatiApp is used instead.
		if (!idAccount.equals("0")) {
			filtro = " AND id=" + idAccount;
		}
		else{
			filtro = " AND id=" + tblDatiApp.idAccountParent;
		}

		conNCP.open();
		filtro = "deleted='False' AND actived='True'" + filtro;
		cursor = conNCP.search(tblAccount.tableName, new String[]{"email"}, filtro);
		cursor.moveToFirst();
		// If several rows match, the last email read is returned; with none, the result is an
		// empty string.
		while (cursor.isAfterLast() == false) {
			retval = cursor.getString(cursor.getColumnIndex("email"));
			cursor.moveToNext();
		}
		cursor.close();
		conNCP.close();
		return retval;
	}

    /**
     * Each call builds a new dialog whose single close button just dismisses it.
     */
    private void showNotifica(String titolo, String messaggio){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titolo);
        builder.setMessage(messaggio);
        builder.setNegativeButton(getResources().getString(R.string.mail_cmdChiudi), null);
        builder.create().show();
    }

    // DELEGATE
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.mail, container, false);

        // mapControl must run first because every later step uses the fields it sets;
        // loadDatiTessera runs after loadAccount, so a logged-in card can hide the already filled
        // account row.
        mapControl();
        setControl();
		loadAccount();
        setListner();
        loadDatiTessera();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement scheletro; it receives the navigation calls from
            // the Back and Home buttons.
            delegate = (scheletro) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " devi implementare l'interfaccia scheletro!");
        }
    }
    // FINE DELEGATE

    // CLASSI
    // INVIA MAIL
    // classe che avvia il preload, invia la mail e poi blocca il preload
    class claSend extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // The overlay and progress bar cover the form while sending and are hidden again in
            // onPostExecute.
            super.onPreExecute();
            rltPreload.setVisibility(View.VISIBLE);
            pbrPreload.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String esitoOperation) {
            // A screen left meanwhile has no activity for the dialog.
            if (!isAdded()) return;
            if (mailHandler.risposta) showNotifica(getResources().getString(R.string.mail_esitoTitleOK), getResources().getString(R.string.mail_esitoOK));
            else showNotifica(getResources().getString(R.string.mail_esitoTitleKO), getResources().getString(R.string.mail_esitoKO));

            rltPreload.setVisibility(View.INVISIBLE);
            pbrPreload.setVisibility(View.INVISIBLE);

        }

        @Override
        protected String doInBackground(String... params) {
            // Any exception is caught and dropped, and the task always returns "OK"; onPostExecute
            // judges the outcome only from mailHandler.risposta.
            try {
                // The handler's sender address is the typed email and its alias is the sender
                // name, both taken from the last validateMessage run.
                mailHandler.mittente = email;
                mailHandler.aliasMittente = mittente;
                mailHandler.oggetto = oggetto;
                mailHandler.messaggio = messaggio;
				// loadDestinatario opens the database here, on the worker thread, when no
				// recipient was passed in.
				if (destinatario.isEmpty()) mailHandler.destinatario = loadDestinatario();
				else mailHandler.destinatario = destinatario;
                mailHandler.send();
            }catch (Exception ex){
            }

            return "OK";
        }
    }
    // FINE INVIA MAIL
    // FINE CLASSI
}
