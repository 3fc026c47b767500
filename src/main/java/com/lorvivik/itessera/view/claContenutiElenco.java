package com.lorvivik.itessera.view;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claContenuti;
import com.lorvivik.itessera.model.claDatiApp;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.service.caching;
import com.lorvivik.itessera.service.scheletro;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the contents of the category passed in the arguments, filtered by the logged-in card,
 * account and visibility window, as a list or a grid.
 */
public class claContenutiElenco extends Fragment  {

    // L'activity padre implementa l'interfaccia scheletro
    // utilizzo l'alias delegate (che punta alla stessa istanza)
    scheletro delegate;

    // Il layout di questo fragment
    View view;

    // Controls
    EditText txtCerca;
    ListView lvwContenuti;
    GridView gvwContenuti;
    TextView txtEmpty;
    ProgressBar pbrPreload;
    Button cmdTorna;
    Button cmdChiama;
    Button cmdMail;
    Button cmdHome;

    // Variabili
    String login="False";
    /**
     * "0" in these three fields means no logged-in card; loadCoreData builds its filters from that
     * value.
     */
    String idTessera="0";
    String idAccount="0";
    String idTesseraCategoria="0";
    /**
     * Read from the "flagGrid" argument; only "1" selects the grid.
     */
    String flagGrid="False";

    // Database
    List<ContentValues> lista;

    //**************************************
    private void mapControl(){
        // Compilo il puntamento alla pagina
        txtCerca=(EditText) view.findViewById(R.id.txtCerca);
        lvwContenuti=(ListView) view.findViewById(R.id.lvwContenuti);
        gvwContenuti=(GridView) view.findViewById(R.id.gvwContenuti);
        txtEmpty=(TextView) view.findViewById(R.id.txtEmpty);
        pbrPreload=(ProgressBar) view.findViewById(R.id.pbrPreload);
        cmdTorna=(Button) view.findViewById(R.id.cmdTorna);
        cmdChiama=(Button) view.findViewById(R.id.cmdChiama);
        cmdMail=(Button) view.findViewById(R.id.cmdMail);
        cmdHome=(Button) view.findViewById(R.id.cmdHome);
    }

    //**************************************
    private void setControl(){
        // Setto la vista vuota e nascondo lista e griglia
        lvwContenuti.setEmptyView(txtEmpty);
        // Both views share one empty view, so it shows whichever of the two is displayed.
        gvwContenuti.setEmptyView(txtEmpty);
        lvwContenuti.setVisibility(View.GONE);
        gvwContenuti.setVisibility(View.GONE);
        // INVISIBLE rather than GONE, so the empty text keeps its space until an adapter is set.
        txtEmpty.setVisibility(View.INVISIBLE);
    }

    //**************************************
    private void setListner(){
        // Listner del pulsante torna
        cmdTorna.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                delegate.returnBack("toRight");
            }
        });

        // Listner del pulsante home page
        cmdHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                delegate.loadHomePage("toBottom");
            }
        });

        // Listner del pulsante chiama
        cmdChiama.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                delegate.loadView(15,"","","fromBottom",false);
            }
        });

        // Listner del pulsante posta
        cmdMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {openEmailPicker();}
        });

        // Listner della finestra di ricerca
        txtCerca.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,int arg3) {
                // Every keystroke starts a new load, and each one builds a new lista from the
                // current search text.
                new claCoreData().execute();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // ListView click handler
        lvwContenuti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Apro il dettaglio
                ContentValues entry = (ContentValues) parent.getItemAtPosition(position);
                // These keys always exist, because loadCoreData puts all of them into every item
                // it adds.
                String idContenuto = entry.get("id").toString();
                String layout=entry.get("layout").toString();
                String website=entry.get("website").toString();
                String targetWebsite=entry.get("targetWebsite").toString();

                // Only layout "3" with targetWebsite "True" opens the link in an external app;
                // every other entry, or a link no installed app can open, opens detail view 9.
                if (layout.equals("3") && targetWebsite.equals("True"))
                {
                    // Sto richiedendo un link esterno
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(website));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        delegate.loadView(9,idContenuto,"","fromRight",false);
                    }
                }
                else
                {
                    // Passes the content id as a string, taken from the "id" value in the item.
                    delegate.loadView(9,idContenuto,"","fromRight",false);
                }
            }
        });

        // GridView click handler
        gvwContenuti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Apro il dettaglio
                ContentValues entry = (ContentValues) parent.getItemAtPosition(position);
                String idContenuto = entry.get("id").toString();
                String layout=entry.get("layout").toString();
                String website=entry.get("website").toString();
                String targetWebsite=entry.get("targetWebsite").toString();

                if (layout.equals("3") && targetWebsite.equals("True"))
                {
                    // Sto richiedendo un link esterno
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(website));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        delegate.loadView(9,idContenuto,"","fromRight",false);
                    }
                }
                else
                {
                    delegate.loadView(9,idContenuto,"","fromRight",false);
                }
            }
        });
    }

    //***********************Caricamento dei dati della tessera**********
    private void loadDatiTessera()
    {
        // Creo l'oggetto di connessione al database
        claProvider provider=new claProvider(getActivity());

        // Creo una entity generica
        claTessera tabella = new claTessera(getContext());

        // Apro il database
        provider.open();

        // Seleziono tutte le tessere utente
        Cursor cursor = provider.search(tabella.tableName,new String[]{"idTessera","idCategoria","idAccount","login"},"");

        // Mi posiziono sul primo record
        cursor.moveToFirst();

        // Scorro tutte le tessere
        while (!cursor.isAfterLast() ) {

            // Solo i dati della tessera attiva
            login=cursor.getString(cursor.getColumnIndex("login"));

            // login is overwritten for every row, but the ids change only on "True" rows; with
            // several such rows the last one wins, and with none the ids stay "0".
            if (login.equals("True")) {

                // Recupero i dati della tessera login
                idTessera=cursor.getString(cursor.getColumnIndex("idTessera"));
                idTesseraCategoria=cursor.getString(cursor.getColumnIndex("idCategoria"));
                idAccount=cursor.getString(cursor.getColumnIndex("idAccount"));
            }
            cursor.moveToNext();
        }

        // Chiudo il cursore
        cursor.close();

        // Chiudo il database
        provider.close();
    }

    //**************************************
    private void loadCoreData()
    {
        // Creo l'oggetto di connessione al database
        claProvider provider=new claProvider(getActivity());

        // Creo una entity dei dati generali dell'applicazione
        claDatiApp entityApp = new claDatiApp(getContext());

        // Creo una entity generica
        claContenuti tabella = new claContenuti(getContext(),"0");

        // Creo l'array di contenuti
        lista=new ArrayList<ContentValues>();

        // Recupero i dati passati alla view
        Bundle xData = this.getArguments();
        // The "azione" argument is concatenated unquoted into the where clause, so it must be a
        // numeric id.
        String idCategoria=xData.getString("azione");

        // Modalità di visualizzazione dei contenuti (1=Griglia, altrimenti Lista)
        flagGrid=xData.getString("flagGrid");

        // Recupero eventuale dati di login
        loadDatiTessera();

        // Controllo se l'account genera risultato context o globale
        String query="";

        // Compilo il filtro dell'account
        if (!idAccount.equals("0"))
        {
            // Example: idAccount=5, parent=1, global=2 gives " AND (idAccount=5 OR idAccount=1 OR
            // idAccount=2)".
            query=" AND (idAccount="+idAccount+" OR idAccount="+entityApp.idAccountParent+" OR idAccount="+entityApp.idAccountGlobale+")";
        }
        else
        {
            // Without a login, only the parent and global accounts' contents are shown.
            query=" AND (idAccount="+entityApp.idAccountParent+" OR idAccount="+entityApp.idAccountGlobale+")";
        }

        // Compilo il filtro della tessera
        if (idTessera.equals("0"))
        {
            query=query+"";
        }
        else
        {
            // A logged-in card sees its own contents plus the generic ones
            // (identificativoTessera=0).
            query=query+" AND (identificativoTessera="+idTessera+" OR identificativoTessera=0)";
        }

        // Compilo il filtro della categoria della tessera
        if (idTesseraCategoria.equals("0"))
        {
            // Without a card category, only contents not tied to a category are shown.
            query=query+" AND idTesseraCategoria=0";
        }
        else
        {
            query=query+" AND (idTesseraCategoria="+idTesseraCategoria+" OR idTesseraCategoria=0)";
        }

        // Se non c'è accesso privilegiato escludo i contenuti riservati
        if (idAccount.equals("0"))
        {
            // Reserved contents are hidden only when no account is logged in.
            query=query+" AND flagRiservato='False'";
        }
        else
        {
            query=query+"";
        }

        //  Apro il database
        provider.open();

        // Testo di ricerca con gli apici raddoppiati per l'SQL
        String cerca = txtCerca.getText().toString().replace("'", "''");

        // Recupero tutti i contenuti
        Cursor cursor = provider.searchOrder(tabella.tableName,new String[] {"id","layout","label","website","targetWebsite","visibileDal","visibileAl","media"},"deleted='False' AND actived='True' AND idCategoria=" + idCategoria + " AND label like '%" + cerca +"%'" + query,"chiaveOrdinamento");

        // Riprendo tutti i dati della tabella
        cursor.moveToFirst();
        // Each row is checked against its visibility window before it is added to lista.
        while (!cursor.isAfterLast() ) {
            try {
                ContentValues item = new ContentValues();
                // If a date is missing or not in this exact format, parse fails and the catch
                // skips the row silently.
                SimpleDateFormat xFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date xDataFrom = xFormat.parse(cursor.getString(cursor.getColumnIndex("visibileDal")));
                Date xDataTo = xFormat.parse(cursor.getString(cursor.getColumnIndex("visibileAl")));
                Date xDataNow = new Date();
                // The bounds are strict: a row is hidden exactly at visibileDal or visibileAl.
                if (xDataFrom.before(xDataNow) && xDataTo.after(xDataNow))
                {
                    item.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                    item.put("layout", cursor.getString(cursor.getColumnIndex("layout")));
                    item.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    item.put("website", cursor.getString(cursor.getColumnIndex("website")));
                    item.put("targetWebsite", cursor.getString(cursor.getColumnIndex("targetWebsite")));
                    item.put("media", cursor.getString(cursor.getColumnIndex("media")));
                    item.put("tableName",tabella.tableName);

                    // Parametri dell'immagine
                    String fileName = cursor.getString(cursor.getColumnIndex("media"));
                    // Cache key example: table "t", media "a.jpg", id 7 gives "t_a.jpg_7".
                    String imageName =tabella.tableName+"_"+cursor.getString(cursor.getColumnIndex("media"))+"_"+cursor.getString(cursor.getColumnIndex("id"));
                    item.put("key",imageName);

                    // Aggiungo l'immagine alla cache
                    caching cacher = caching.getInstance(getContext());
                    cacher.addElement(fileName,imageName);

                    // Alimento l'array
                    lista.add(item);
                }
            } catch (Exception e1) {
            }
            // This runs outside the try, so a skipped row still advances the cursor and the loop
            // cannot stall.
            cursor.moveToNext();
        }

        // Chiudo l'elenco dei contenuti
        cursor.close();

        // Chiudo il database
        provider.close();
    }

    //**************************************
    private void openEmailPicker() {
        // Creo l'oggetto di connessione al database
        claProvider db =new claProvider(getActivity());
        claApp tabella=new claApp(getContext());
        String destinatario="";

        // Recupero la email del destinatario
        db.open();
        // If several rows match, the last one's mail is used; with none, the recipient is an empty
        // string.
        Cursor cursor = db.search(tabella.tableName,new String[]{"mail"},"deleted='False' AND actived='True'");
        cursor.moveToFirst();
        while (!cursor.isAfterLast() ) {
            destinatario=cursor.getString(cursor.getColumnIndex("mail"));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        // Apro il client email
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The chooser lets the user pick any app that handles text/html sends.
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{destinatario});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Inviato dall'App");
        intent.putExtra(Intent.EXTRA_TEXT, "Salve, vi scrivo per dirvi che...");

        // Lancio e compilo il client email
        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    //**************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inizializzo il controllo al layout del fragment
        view = inflater.inflate(R.layout.contenuti_elenco, container, false);

        // Alimento i controlli
        mapControl();

        // Setto eventuali dati alla pagina
        setControl();

        // Metto i listner ai controlli
        setListner();

        // Alimento la listview in modo asincrono
        new claCoreData().execute();

        // Restituisco il layout della pagina
        return view;
    }

    //**************************************
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Controllo se l'activity padre implementa l'interfaccia di comunicazione
        // a questo fragment
        try {
            // The host activity must implement scheletro, because all navigation goes through
            // delegate.
            delegate = (scheletro) context;
        } catch (ClassCastException e) {
            // The exception is re-thrown with a clearer message, so attaching to the wrong
            // activity fails immediately.
            throw new ClassCastException(context.toString()+ " devi implementare l'interfaccia scheletro!");
        }
    }

    //**************************************
    class claCoreData extends AsyncTask<String, Void, String> {

        // The list this load built: a later load builds a new lista, never this one
        List<ContentValues> risultato;

        //**************************************
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background load starts.
            pbrPreload.setVisibility(View.VISIBLE);
        }

        //**************************************
        @Override
        protected String doInBackground(String... arg0) {
            // The database work runs off the UI thread; the "OK" result is not used.
            loadCoreData();
            risultato = lista;
            return "OK";
        }

        //**************************************
        @Override
        protected void onPostExecute(String result) {
            if (!isAdded()) return;
            // The adapter is created only after risultato has been fully built by doInBackground.
            if (flagGrid.equals("1"))
            {
                // Alimento l'array per la grid
                claContenutiElencoAdapterGrid adapter = new claContenutiElencoAdapterGrid(getActivity(),R.layout.contenuti_elenco_gridrow,risultato);
                // Setting a new adapter replaces the results of any earlier search.
                gvwContenuti.setAdapter(adapter);

                // Visualizzo la gridview
                gvwContenuti.setVisibility(View.VISIBLE);
            }
            else
            {
                // Alimento l'array per la lista
                claContenutiElencoAdapter adapter = new claContenutiElencoAdapter(getActivity(),R.layout.contenuti_elenco_row,risultato);
                lvwContenuti.setAdapter(adapter);

                // Visualizzo la listview
                lvwContenuti.setVisibility(View.VISIBLE);
            }

            // Cancello il pre-load
            pbrPreload.setVisibility(View.INVISIBLE);
        }
    }

}
