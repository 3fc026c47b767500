/*
 * Builds the side menu from a logo image read from local files and a list of menu entries loaded
 * from the console table in an AsyncTask. Tapping an entry closes the activity's navigation
 * drawer. It then asks the host, through scheletro, either to go home or to load the entry's
 * destination view with its action and grid flag. The list is filled into the lista field on the
 * worker thread and turned into a claMenuAdapter back on the UI thread.
 */
package com.lorvivik.itessera.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claAppConsolle;
import com.lorvivik.itessera.network.claFilesystem;
import com.lorvivik.itessera.service.scheletro;

import java.util.ArrayList;
import java.util.List;

public class claMenu extends Fragment {

    scheletro delegate;
    View view;
    ListView lvwMenu;
    ProgressBar pbrPreload;

    /**
     * Replaced on each loadCoreData run on the worker thread, and read only after that run
     * finishes, in onPostExecute.
     */
    List<ContentValues> lista;

    private void mapControl(){
        lvwMenu = (ListView) view.findViewById(R.id.lvwMenu);
        pbrPreload = (ProgressBar) view.findViewById(R.id.pbrPreload);
    }

    private void setControl(){
    }

    private void setListner(){
        lvwMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentValues dati = (ContentValues) parent.getItemAtPosition(position);
                // The host activity must be a claScheletro whose layout contains the drawer_layout
                // view.
                DrawerLayout drawer = (DrawerLayout) ((claScheletro) getActivity()).findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                // Values come from loadCoreData; destination id 2 goes to the home page, and any
                // other id is loaded sliding in from the right.
                int idDestinazione = Integer.parseInt(dati.get("idDestinazione").toString());
                String azione = dati.get("azione").toString();
                String flagGrid = dati.get("flagGrid").toString();
                if (idDestinazione==2) delegate.loadHomePage("toBottom");
                else delegate.loadView(idDestinazione, azione, flagGrid, "fromRight", true);

            }
        });
    }

    private void setMenuLogo(){
        ImageView logo = (ImageView) view.findViewById(R.id.imgMenu);
        claProvider conNCP = new claProvider(getActivity());
        claApp tblApp = new claApp(getContext());
        claFilesystem myFile = new claFilesystem();
        String filtro= "";
        Cursor cursor;
        String imgName = "";

        conNCP.open();

        // When several non-deleted app rows exist the last id wins, giving the table name plus
        // "_menu_" plus that id; with no rows, readBitmap gets the initial empty name.
        filtro ="deleted='False'";
        cursor = conNCP.search(tblApp.tableName, new String[]{"id"}, filtro);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            imgName = tblApp.tableName + "_menu_" + cursor.getString(cursor.getColumnIndex("id"));
            cursor.moveToNext();
        }
        logo.setImageBitmap(myFile.readBitmap(getContext(), imgName));

        cursor.close();
        conNCP.close();
    }

    private void loadCoreData(){
        claProvider conNCP = new claProvider(getActivity());
        claAppConsolle tblConsolle = new claAppConsolle(getContext());
        ContentValues dati;
        Cursor cursor;
        String filtro= "", orderBy = "";

        lista = new ArrayList<ContentValues>();

        conNCP.open();

        // Only active, non-deleted rows flagged for the menu are shown, in chiaveOrdinamento
        // order.
        filtro = "deleted='False' AND actived='True' AND menu='True'";
        orderBy = "chiaveOrdinamento";
        cursor = conNCP.searchOrder(tblConsolle.tableName, new String[]{"id", "idDestinazione", "azione", "flagGrid", "label"}, filtro, orderBy);
        cursor.moveToFirst();
        while (cursor.isAfterLast()==false) {
            dati = new ContentValues();
            // id and idDestinazione are read as strings and parsed, so a non-numeric value throws
            // NumberFormatException; tableName is stored so claMenuAdapter can build each icon's
            // file name.
            dati.put("id", Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
            dati.put("idDestinazione", Integer.parseInt(cursor.getString(cursor.getColumnIndex("idDestinazione"))));
            dati.put("azione", cursor.getString(cursor.getColumnIndex("azione")));
            dati.put("flagGrid", cursor.getString(cursor.getColumnIndex("flagGrid")));
            dati.put("label", cursor.getString(cursor.getColumnIndex("label")));
            dati.put("tableName", tblConsolle.tableName);
            lista.add(dati);
            cursor.moveToNext();
        }
        cursor.close();
        conNCP.close();
    }

    // DELEGATE
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.menu, container, false);

        mapControl();
        setControl();
        setListner();
        // setMenuLogo reads the database on the UI thread, while claCoreData loads the entry list
        // in the background.
        setMenuLogo();
        claCoreData myTask = new claCoreData();
        myTask.execute();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement scheletro, which handles the navigation requested by menu
            // taps.
            delegate = (scheletro) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " devi implementare l'interfaccia scheletro!");
        }
    }
    // FINE DELEGATE

    // CLASSI
    // CARICA LIBRERIA CONSOLLE
    // classe che avvia il preload, carica la consolle e poi blocca il preload
    class claCoreData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar stays visible until onPostExecute sets the adapter.
            pbrPreload.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onPostExecute(String esitoOperation) {
            // A menu whose activity closed or turned meanwhile has no activity to build it with.
            if (!isAdded()) return;
            claMenuAdapter adapter = new claMenuAdapter(getActivity(), R.layout.menu_row, lista);
            lvwMenu.setAdapter(adapter);
            pbrPreload.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Fills lista off the UI thread; onPostExecute reads it only after this returns.
            loadCoreData();
            return "OK";
        }
    }
    // FINE CARICA LIBRERIA CONSOLLE
    // FINE CLASSI
}
