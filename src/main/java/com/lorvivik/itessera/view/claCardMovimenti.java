/*
 * Lists the movements of the logged-in card whose label contains the text in txtCerca, with the
 * card's credit above the list. Creating the view and each change of the search text start a
 * claCoreData task. Its background step reads the logged-in card's idTessera and credito, loads
 * that card's active movements, and reads the credit label from the app rows. Its UI step then
 * binds the rows to claCardMovimentiAdapter. The loaders share results through fragment fields, so
 * loadDatiTessera must run before loadCoreData, which filters by idTessera.
 */
package com.lorvivik.itessera.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.model.claTesseraMovimenti;
import com.lorvivik.itessera.service.scheletro;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class claCardMovimenti extends Fragment {
    scheletro delegate;
    View view;
    ProgressBar pbrPreload;
    TextView txtCerca,txtEmpty;
    ListView lvwMovimenti;
    List<ContentValues> lista;
    Button cmdTorna,cmdHome;
    /**
     * idTessera stays "0" and credito "0" when no card row is marked logged in.
     */
    String idTessera="0",credito="0",labelCredito="";
    TextView lblCredito;

    private void mapControl(){
        txtCerca=(TextView)view.findViewById(R.id.txtCerca);
        lvwMovimenti=(ListView)view.findViewById(R.id.lvwMovimenti);
        txtEmpty=(TextView)view.findViewById(R.id.txtEmpty);
        pbrPreload=(ProgressBar)view.findViewById(R.id.pbrPreload);
        cmdTorna=(Button)view.findViewById(R.id.cmdTorna);
        cmdHome=(Button)view.findViewById(R.id.cmdHome);
        lblCredito=(TextView)view.findViewById(R.id.lblCredito);
    }

    /**
     * setEmptyView makes the list show txtEmpty whenever its adapter is empty or missing; hiding
     * it here keeps "empty" from showing before the first load ends.
     */
    private void setControl(){
        lvwMovimenti.setEmptyView(txtEmpty);
        txtEmpty.setVisibility(View.INVISIBLE);
    }

    private void setListner(){
        cmdTorna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.returnBack("toRight");
            }
        });
        cmdHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.loadHomePage("toBottom");
            }
        });
        // Every keystroke starts a fresh reload task.
        txtCerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                claCoreData RunAsync=new claCoreData();
                RunAsync.execute();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Only active, non-deleted app rows are read, and the last one sets labelCredito; the other
     * requested columns are not used here.
     */
    private void loadDatiApp(){
        claProvider database = new claProvider(getActivity());
        claApp app=new claApp(getContext());
        Cursor cValue=null;


        database.open();
        cValue = database.search(app.tableName,new String[]{"id","cardFront",
                "cardRear","idDocumenti","idOfferte","idInfoCard","idCard","flagGridCard","labelCredito"},"deleted='False' AND actived='True'");
        cValue.moveToFirst();

        while (!cValue.isAfterLast()) {
            labelCredito=cValue.getString(cValue.getColumnIndex("labelCredito"));
            cValue.moveToNext();
        }
        cValue.close();
        database.close();
    }

    /**
     * Keeps idTessera and credito from the last row whose login is "True"; other rows are skipped.
     */
    private void loadDatiTessera(){
        claProvider database = new claProvider(getActivity());
        claTessera iTessera=new claTessera(getContext());
        Cursor cValue=null;

        database.open();
        cValue = database.search(iTessera.tableName, new String[]{"idTessera","login","credito"},"");
        cValue.moveToFirst();
        while (cValue.isAfterLast() == false) {
            if (cValue.getString(cValue.getColumnIndex("login")).equals("True")) {
                idTessera =cValue.getString(cValue.getColumnIndex("idTessera"));
                credito =cValue.getString(cValue.getColumnIndex("credito"));
            }
            cValue.moveToNext();
        }
        cValue.close();
        database.close();

    }

    /**
     * Builds a new lista of the card's active, non-deleted movements. The search text is a bound
     * argument wrapped in "%", so it matches anywhere in the label, and empty text matches every
     * non-null label.
     */
    private void loadCoreData(){
        claProvider database = new claProvider(getActivity());
        claTesseraMovimenti item=new claTesseraMovimenti("0");
        Cursor cValue=null;
        ContentValues  riga;
        // lastUpdate is stored as "yyyy-MM-dd HH:mm:ss" and shown as day, full month name and
        // year, in the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sf = new SimpleDateFormat("dd MMMM yyyy");

        lista = new ArrayList<ContentValues>();
        database.open();
        cValue = database.search(item.tableName, new String[]{"id","label","valore","direzione","lastUpdate"},"deleted='False' AND actived='True' AND idTessera=" + idTessera + " AND label like ?", new String[]{"%" + txtCerca.getText().toString() + "%"});
        cValue.moveToFirst();
        Date iDate;

        while (cValue.isAfterLast() == false) {
            try {
                riga = new ContentValues();
                // A lastUpdate that fails to parse throws, and the empty catch drops that row from
                // the list.
                iDate = sdf.parse(cValue.getString(cValue.getColumnIndex("lastUpdate")));
                riga.put("id", cValue.getInt(cValue.getColumnIndex("id")));
                riga.put("label", cValue.getString(cValue.getColumnIndex("label")));
                riga.put("valore", cValue.getString(cValue.getColumnIndex("valore")));
                riga.put("direzione", cValue.getString(cValue.getColumnIndex("direzione")));
                riga.put("lastUpdate", sf.format(iDate));
                // Each row also carries the table it came from.
                riga.put("tableName", item.tableName);
                lista.add(riga);
            }catch (Exception ex){
            }

            cValue.moveToNext();
        }
        cValue.close();
        database.close();
    }

    class claCoreData extends AsyncTask<String, Void, String> {
        // The rows of this task: a later task fills a new lista while this one shows its own.
        List<ContentValues> righe;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbrPreload.setVisibility(View.VISIBLE);
        }

        /**
         * A new adapter is built for each task over that task's own rows.
         */
        protected void onPostExecute(String stringa) {
            // A screen left meanwhile has no activity to build the list with.
            if (!isAdded()) return;
            claCardMovimentiAdapter cAdapter = new claCardMovimentiAdapter(getActivity(), R.layout.card_movimenti_row, righe);
            lvwMovimenti.setAdapter(cAdapter);
            // With labelCredito "Credito" and credito "12.50", the label reads "Credito: 12.50".
            lblCredito.setText(labelCredito+": "+credito);
            pbrPreload.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // This must come first, because loadCoreData filters by the idTessera it sets.
            loadDatiTessera();
            loadCoreData();
            // Captured at once, before a later task can replace lista.
            righe = lista;
            loadDatiApp();
            return "OK";
        }
    }

    /**
     * Controls are mapped before setControl and setListner use them, and the first load starts
     * last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.card_movimenti, container, false);
        mapControl();
        setControl();
        setListner();

        claCoreData coreDataAsync=new claCoreData();
        coreDataAsync.execute();
        return view;
    }

    /**
     * The host activity must implement scheletro or attaching fails with a ClassCastException.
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
}
