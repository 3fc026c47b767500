/*
 * Shows a searchable list of notifications for the card that is logged in, read from the local
 * database through claProvider, and lets the user open, read and act on each one. onAttach stores
 * the host activity as the scheletro delegate. onCreateView inflates the layout, finds the
 * controls, sets the listeners and starts a claCoreData task. The task calls loadCoreData on a
 * worker thread; it refreshes the login fields from the card table, builds an SQL filter from them
 * and the search text, keeps only notifications whose visibility window contains the current time,
 * and hands the list to a new claNotificheAdapter. Tapping a row marks it read, which starts
 * another load, and then opens a dialog for that row.
 */
package com.lorvivik.itessera.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claAppNotifiche;
import com.lorvivik.itessera.model.claDatiApp;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.service.scheletro;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class claNotifiche extends Fragment
{
    /************************************************************************
     CONTROL
     *************************************************************************/
    ProgressBar pbrPreload;
    /**
     * txtCerca holds the search text that filters labels, and txtEmpty is the message the ListView
     * shows when its adapter has no rows.
     */
    TextView txtCerca, txtEmpty;
    /**
     * Set in onAttach, so it is null until the fragment is attached; every button handler calls
     * it.
     */
    scheletro delegate;
    ListView lvwNotifiche;
    Button cmdTorna, cmdChiama, cmdMail, cmdHome;



    /************************************************************************
     VARIABILI GLOBALI
     *************************************************************************/
    View view;
    /**
     * "0" means no card, account or category, and loadCoreData turns it into filters that match
     * only rows with 0; loadDatiTessera sets these fields only from rows whose login is "True".
     */
    String login="False", idTessera="0", idAccount="0", idCategoria="0";
    /**
     * Replaced by a new list on every load and filled on a worker thread; each task takes its own
     * reference in risultato as soon as the load ends.
     */
    List<ContentValues> lista;


    /************************************************************************
     FUNZIONI
     *************************************************************************/
    private void mapControl()
    {
        // Needs view to be inflated first, which is why onCreateView assigns view before calling
        // this.
        txtCerca=view.findViewById(R.id.txtCerca);
        lvwNotifiche=view.findViewById(R.id.lvwNotifiche);
        txtEmpty=view.findViewById(R.id.txtEmpty);
        pbrPreload=view.findViewById(R.id.pbrPreload);
        cmdTorna=view.findViewById(R.id.cmdTorna);
        cmdChiama=view.findViewById(R.id.cmdChiama);
        cmdMail=view.findViewById(R.id.cmdMail);
        cmdHome=view.findViewById(R.id.cmdHome);
    }


    private void setControl()
    {
        // With no adapter set yet, setEmptyView counts the list as empty and shows txtEmpty at
        // once. Hiding it on the next line keeps the empty message off screen while the first load
        // runs; setting the adapter later lets the ListView decide its visibility again.
        lvwNotifiche.setEmptyView(txtEmpty);
        txtEmpty.setVisibility(View.INVISIBLE);
    }


    private void setListner()
    {

        /*******************************************************************************************************************************************
         cmdTorna ON CLICK
         *******************************************************************************************************************************************/
        cmdTorna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.returnBack("toRight");
            }
        });


        /*******************************************************************************************************************************************
         cmdChiama ON CLICK
         *******************************************************************************************************************************************/
        cmdChiama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same loadView call shape as the details button in showNotifica, with a
                // fixed id and empty action and grid flag.
                int id= 15;   //cmdChiama
                delegate.loadView(id,"","","fromBottom",false);
            }
        });


        /*******************************************************************************************************************************************
         cmdMail ON CLICK
         *******************************************************************************************************************************************/
        cmdMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as cmdChiama, with its own fixed id.
                int id= 17;   //cmdMail
                delegate.loadView(id,"","","fromBottom",false);
            }
        });


        /*******************************************************************************************************************************************
         cmdHome ON CLICK
         *******************************************************************************************************************************************/
        cmdHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.loadHomePage("toBottom");
            }
        });


        /*******************************************************************************************************************************************
         lvwNotifiche ON CLICK ITEM LISTBOX
         *******************************************************************************************************************************************/
        lvwNotifiche.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                // The item is a ContentValues built in loadCoreData, and every key read here is
                // put there, so a key renamed in one place must be renamed in the other. If a
                // value is null or a key is missing, the toString() call throws.
                ContentValues valori = (ContentValues) parentAdapter.getItemAtPosition(position);
                // id was stored as an int and idDestinazione as a string, so both are turned back
                // into int through their text; a non-numeric idDestinazione throws
                // NumberFormatException.
                int rowid=Integer.parseInt(valori.get("id").toString());
                String label=valori.get("label").toString();
                String descrizione=valori.get("descrizione").toString();
                String lastUpdate=valori.get("lastUpdate").toString();
                int idDestinazione=Integer.parseInt(valori.get("idDestinazione").toString());
                String azione=valori.get("azione").toString();
                String FlagGriglia=valori.get("flagGrid").toString();
                String table=valori.get("tableName").toString();

                //Segno la notifica come letta
                setRead(table,rowid);

                // Runs after setRead has already written the read flag and started a reload of
                // this list.
                delegate.realoadNotifiche();

                //Mostro la notifica
                showNotifica(label,descrizione,lastUpdate,idDestinazione,azione,FlagGriglia);

            }
        });


        /*******************************************************************************************************************************************
         ADD TEXT CHANGED LISTNER TXTCERCA
         *******************************************************************************************************************************************/
        txtCerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke starts a new background load; loads run one after another, so the
                // last one started decides what the list shows.
                new claCoreData().execute();
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    private void loadDatiTessera()
    {
        //Provider
        claProvider provider=new claProvider(getActivity());

        //model
        claTessera modelTessera=new claTessera(getContext());

        //Leggo l'account della tessera
        provider.open();
        // The empty selection reads every row of the card table.
        Cursor cCursorTessera=provider.search(modelTessera.tableName,new String[]{"idTessera","login","idAccount","idCategoria"},"");
        cCursorTessera.moveToFirst();

        // Every row is scanned, so login ends with the last row's value, and when several rows are
        // logged in the ids of the last of them are kept.
        while(!cCursorTessera.isAfterLast())
        {
            login=cCursorTessera.getString(cCursorTessera.getColumnIndex("login"));

            //Se è loggato valorizzo le variabili di idTessera e idAccount
            if(login.equals("True"))
            {
                idTessera=cCursorTessera.getString(cCursorTessera.getColumnIndex("idTessera"));
                idAccount=cCursorTessera.getString(cCursorTessera.getColumnIndex("idAccount"));
                idCategoria=cCursorTessera.getString(cCursorTessera.getColumnIndex("idCategoria"));

            }

            cCursorTessera.moveToNext();
        }
        cCursorTessera.close();

        provider.close();


    }


    /**
     * Runs on the worker thread of claCoreData, and reads txtCerca there. It builds the WHERE
     * clause and fills a new lista with the rows that pass the date check.
     */
    private void loadCoreData()
    {
        //Provider
        claProvider provider=new claProvider(getActivity());

        //model
        claAppNotifiche modelNotifiche=new claAppNotifiche(getContext(),"0");
        claDatiApp datiApp = new claDatiApp(getContext());

        //Leggo l'account della tessera
        loadDatiTessera();

        // A new list is built on every load; its task keeps it for the adapter in onPostExecute,
        // so a later load never touches a list an adapter holds.
        lista=new ArrayList<>();
        ContentValues mValues;

        // Example: with idAccount "5", idTessera "0" and idCategoria "3" the three parts are " AND
        // (idAccount=0 OR idAccount=5 OR idAccount=<parent> OR idAccount=<global>)", " AND
        // identificativoTessera=0" and " AND (idCategoria=3 OR idCategoria=0)". Rows with 0 always
        // pass each part.
        String query_idAccount="";
        String query_idTessera="";
        String query_idCategoria="";

        //Condizione su idAccount
        if (!idAccount.equals("0"))
            query_idAccount=" AND (idAccount=0 OR idAccount="+idAccount+" OR idAccount="+datiApp.idAccountParent+" OR idAccount="+datiApp.idAccountGlobale+")";
        else
            query_idAccount=" AND (idAccount=0 OR idAccount="+datiApp.idAccountParent+" OR idAccount="+datiApp.idAccountGlobale+")";

        //Condizione su idTessera
        if (idTessera.equals("0"))
            query_idTessera=" AND identificativoTessera=0";
        else
            query_idTessera=" AND (identificativoTessera="+idTessera+" OR identificativoTessera=0)";

        //Condizione su idCategoria
        if (idCategoria.equals("0"))
            query_idCategoria=" AND (idCategoria=0)";
        else
            query_idCategoria=" AND (idCategoria="+idCategoria+" OR idCategoria=0)";

        //Testo di ricerca con gli apici raddoppiati per l'SQL
        String cerca=txtCerca.getText().toString().replace("'","''");

        //Leggo le notifiche
        provider.open();
        // Only quotes are doubled, so % and _ typed in the search box still act as LIKE wildcards.
        // An empty search gives '%%', which matches every label.
        Cursor cCursor=provider.search(modelNotifiche.tableName,new String[]{"id","identificativoTessera","label","descrizione","idDestinazione","azione","flagGrid","read","visibileDal","visibileAl","firstInsert","lastUpdate","actived","deleted"},"deleted='False' AND actived='True' AND label like '%"+cerca+"%'"+ query_idAccount + query_idTessera + query_idCategoria);
        cCursor.moveToFirst();

        Date dateDal = null;
        Date dateAl = null;
        Date dateSys = null;
        Date dateLastUpdate = null;

        while(!cCursor.isAfterLast())
        {
            try {
                mValues=new ContentValues();
                // Both formats are built again for each row. sdf_out uses the device's default
                // locale, so the month name shown in lastUpdate follows the device language.
                SimpleDateFormat sdf_in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdf_out = new SimpleDateFormat("dd MMMM yyyy");
                // A null or malformed date string makes parse throw, and the catch below then
                // skips that row.
                dateDal = sdf_in.parse(cCursor.getString(cCursor.getColumnIndex("visibileDal")));
                dateAl = sdf_in.parse(cCursor.getString(cCursor.getColumnIndex("visibileAl")));
                dateLastUpdate = sdf_in.parse(cCursor.getString(cCursor.getColumnIndex("lastUpdate")));

                dateSys = new Date();

                //Verifico che la data di visibilità della notifica sia compresa tra la data attuale
                if (dateDal.before(dateSys) && dateAl.after(dateSys))
                {
                    mValues.put("id",cCursor.getInt(cCursor.getColumnIndex("id")));
                    mValues.put("identificativoTessera",cCursor.getString(cCursor.getColumnIndex("identificativoTessera")));
                    mValues.put("label",cCursor.getString(cCursor.getColumnIndex("label")));
                    mValues.put("descrizione",cCursor.getString(cCursor.getColumnIndex("descrizione")));
                    mValues.put("idDestinazione",cCursor.getString(cCursor.getColumnIndex("idDestinazione")));
                    mValues.put("azione",cCursor.getString(cCursor.getColumnIndex("azione")));
                    mValues.put("flagGrid",cCursor.getString(cCursor.getColumnIndex("flagGrid")));
                    mValues.put("read",cCursor.getString(cCursor.getColumnIndex("read")));
                    // lastUpdate is stored already formatted for display as day, full month name
                    // and year, and the dialog shows this text.
                    mValues.put("lastUpdate",sdf_out.format(dateLastUpdate));
                    // Each row carries its table name so that setRead, called from the click
                    // handler, knows which table to update.
                    mValues.put("tableName",modelNotifiche.tableName);

                    lista.add(mValues);
                }

            }
            catch (Exception ex){

            }

            cCursor.moveToNext();
        }
        cCursor.close();

        provider.close();
    }


    /**
     * Writes "SI" to the read column of row id, which is the value claNotificheAdapter checks to
     * hide the unread icon. It then starts a new load so the list shows the change.
     */
    private void setRead(String Table, int id)
    {
        //Provider
        claProvider provider=new claProvider(getActivity());
        ContentValues mValues=new ContentValues();

        //Segno la notifica come letta
        provider.open();
        mValues.put("read","SI");
        provider.edit(Table,mValues,id);
        provider.close();

        new claCoreData().execute();
    }


    /**
     * The click handler passes label, descrizione and lastUpdate as title, subTitle and content,
     * so the message shows the date first, then a blank line, then the description.
     */
    private void showNotifica(String title, String subTitle, String content, final int id, final String azione, final String flagGrid)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // Setto il titolo della finestra
        alert.setTitle(title);

        // Setto il messaggio
        alert.setMessage(content + "\n\n" + subTitle);


        // Setto nel cmdPositive solo se il link è valorizzato
        if (id > 0)
        {
            alert.setPositiveButton(getResources().getString(R.string.notifiche_cmdDettagli), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // id, azione and flagGrid are final so that this listener can still use them
                    // after showNotifica has returned.
                    delegate.loadView(id,azione,flagGrid,"fromBottom", false);
                }
            });
        }


        // Quando premo su "Chiudi"
        alert.setNegativeButton(getResources().getString(R.string.notifiche_cmdChiudi), null);

        // Mostro il messaggio
        alert.create().show();

    }


    /**
     * Not static, so it reads and writes the fragment's fields and views. An AsyncTask can run
     * only once, so each load creates a new instance.
     */
    class claCoreData extends AsyncTask<String, Void, String>
    {
        /**
         * Holds this load's list, so a later load that replaces lista cannot change what this task
         * hands to its adapter.
         */
        List<ContentValues> risultato;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the progress bar can be shown here before the
            // worker starts.
            pbrPreload.setVisibility(View.VISIBLE);
        }


        @Override
        protected String doInBackground(String... params) {
            // The returned "OK" is never read by onPostExecute.
            loadCoreData();
            risultato=lista;
            return "OK";
        }


        @Override
        protected void onPostExecute(String result)
        {
            // The fragment may have been detached before the load finished.
            if (!isAdded()) return;
            // Each load builds a new adapter rather than updating the old one.
            claNotificheAdapter adpAdapter = new claNotificheAdapter(getActivity(), R.layout.notifiche_row, risultato);
            lvwNotifiche.setAdapter(adpAdapter);
            pbrPreload.setVisibility(View.INVISIBLE);
        }
    }


    /************************************************************************
     ON CREATE VIEW
     *************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.notifiche, container, false);

        // This order matters: setControl and setListner use the fields that mapControl fills.
        mapControl();
        setControl();
        setListner();

        //Carico i dati
        new claCoreData().execute();

        return view;
    }


    /************************************************************************
     ON ATTACH
     *************************************************************************/
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // onAttach runs before onCreateView, so delegate is set before any listener can fire.
            // A host that does not implement scheletro fails here with a ClassCastException.
            delegate = (scheletro) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " devi implementare l'interfaccia scheletro!");
        }
    }
}
