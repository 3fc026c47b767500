/*
 * Shows the detail screen for one claAziendeSedi record, selected by the id in the fragment's
 * "azione" argument. onCreateView binds the layout's widgets, attaches the click listeners and
 * starts claCoreData. Its background step runs loadCoreData and then loadRecapiti, which fill the
 * shared fields values, lista and the link strings. Its post step on the UI thread copies those
 * fields into the widgets. The listeners read the same fields when tapped, so until loading ends
 * they still hold their empty defaults. Navigation and in-app pages go through the host activity,
 * which onAttach casts to scheletro.
 */
package com.lorvivik.itessera.view;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claAziendeSedi;
import com.lorvivik.itessera.model.claAziendeSediEmail;
import com.lorvivik.itessera.model.claAziendeSediRecapiti;
import com.lorvivik.itessera.network.claFilesystem;
import com.lorvivik.itessera.service.scheletro;

import java.util.ArrayList;
import java.util.List;

public class claSediDettaglio extends Fragment {

    /**
     * Host activity, set in onAttach; back, home and every in-app page load go through it.
     */
    scheletro delegate;
    View view;

    RelativeLayout rltPreload;
    ImageView imgCopertina;
    ImageView imgLogo;
    TextView lblLabel;
    TextView lblPartitaIva;
    TextView lblIndirizzo;
    TextView lblOrariEsercizio;
    ListView lvwElenco;
    /**
     * Columns of the matched record, filled by loadCoreData on the background thread and read by
     * onPostExecute; stays empty when no active, non-deleted row has the requested id.
     */
    ContentValues values;
    /**
     * Phone rows followed by email rows, each tagged with a "tipo" key, built by loadRecapiti and
     * handed to the list adapter.
     */
    List<ContentValues> lista;

    String indirizzo = "";
    String citta = "";
    String cap = "";
    String latitudine = "0";
    String longitudine = "0";
    /**
     * Link opened by the maps button; an empty value hides lltMaps.
     */
    String linkMaps = "";
    String label = "";
    String urlWebsite = "";
    /**
     * Each target flag is compared with the literal "True": that value opens the link in an
     * external app (inside the app when no installed app can open it), anything else opens it
     * inside the app through the delegate.
     */
    String targetWebsite = "";
    String urlFacebook = "";
    String targetFacebook = "";
    String urlYoutube = "";
    String targetYoutube = "";

    Button cmdTorna;
    Button cmdHome;
    Button cmdWebsite;
    Button cmdFacebook;
    Button cmdYoutube;
    Button cmdMaps;

    LinearLayout lltWebsite;
    LinearLayout lltFacebook;
    LinearLayout lltYoutube;
    LinearLayout lltMaps;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching, because a Fragment returns its view and the framework adds
        // it to container.
        view = inflater.inflate(R.layout.sedi_dettaglio, container, false);

        // mapControl must run first, because setListner dereferences the buttons and list that it
        // assigns.
        mapControl();
        setControl();
        setListner();

        // Database reads run off the UI thread, and the widgets are filled only when onPostExecute
        // runs.
        new claCoreData().execute();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails at attach time if the host does not implement scheletro, since every button
            // calls delegate; onAttach runs before onCreateView, so delegate is set before any
            // listener can fire.
            delegate = (scheletro) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " devi implementare l'interfaccia scheletro!");
        }
    }
    /**
     * Each id must exist in sedi_dettaglio, otherwise the field stays null and the first call on
     * it fails.
     */
    private void mapControl(){
        rltPreload                  = (RelativeLayout)view.findViewById(R.id.rltPreload);
        imgCopertina                = (ImageView)view.findViewById(R.id.imgCopertina);
        imgLogo                     = (ImageView)view.findViewById(R.id.imgLogo);
        lblLabel                    = (TextView)view.findViewById(R.id.lblLabel);
        lblPartitaIva               = (TextView)view.findViewById(R.id.lblPartitaIva);
        lblIndirizzo                = (TextView)view.findViewById(R.id.lblIndirizzo);
        lblOrariEsercizio           = (TextView)view.findViewById(R.id.lblOrariEsercizio);
        lvwElenco                   = (ListView)view.findViewById(R.id.lvwElenco);
        cmdTorna                    = (Button)view.findViewById(R.id.cmdTorna);
        cmdHome                     = (Button)view.findViewById(R.id.cmdHome);
        cmdWebsite                  = (Button)view.findViewById(R.id.cmdWebsite);
        cmdFacebook                 = (Button)view.findViewById(R.id.cmdFacebook);
        cmdYoutube                  = (Button)view.findViewById(R.id.cmdYoutube);
        cmdMaps                     = (Button)view.findViewById(R.id.cmdMaps);
        lltWebsite                  = (LinearLayout)view.findViewById(R.id.lltWebsite);
        lltFacebook                 = (LinearLayout)view.findViewById(R.id.lltFacebook);
        lltYoutube                  = (LinearLayout)view.findViewById(R.id.lltYoutube);
        lltMaps                     = (LinearLayout)view.findViewById(R.id.lltMaps);
    }
    private void setControl(){

    }
    private void setListner(){
        lvwElenco.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are the ContentValues built by loadRecapiti, and "tipo" decides between
                // dialing and mailing.
                ContentValues cv = (ContentValues) parent.getItemAtPosition(position);

                if(cv.get("tipo").toString().equals("recapito")){
                    // ACTION_DIAL only opens the dialer with the number filled in, so recapito
                    // 0123 gives tel:0123 and the user still places the call.
                    Intent call = new Intent(Intent.ACTION_DIAL);
                    call.setData(Uri.parse("tel:" + cv.get("recapito")));
                    startActivity(call);
                }else {
                    // Any tipo other than "recapito" is handled as email: the address goes into
                    // EXTRA_EMAIL as a one-element array, as that extra expects, and the chooser
                    // lets the user pick the mail app.
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("text/html");

                    email.putExtra(Intent.EXTRA_EMAIL, new String[] {cv.get("email").toString()});
                    email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.sediDettaglio_oggettoMail));
                    email.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sediDettaglio_messaggioMail));
                    startActivity(Intent.createChooser(email, "Send Email"));
                }
            }
        });

        cmdTorna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen through the delegate, the same call onPostExecute makes when
                // no record is found.
                delegate.returnBack("toRight");
            }
        });
        cmdHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.loadHomePage("toBottom");
            }
        });
        // The Facebook and YouTube listeners below follow the same pattern with their own url and
        // target fields.
        cmdWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(targetWebsite.equals("True")){
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(urlWebsite));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        delegate.loadView(5, urlWebsite, "", "fromBottom", false);
                    }
                }else {
                    delegate.loadView(5, urlWebsite, "", "fromBottom", false);
                }
            }
        });
        cmdFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(targetFacebook.equals("True")){
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(urlFacebook));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        delegate.loadView(5, urlFacebook, "", "fromBottom", false);
                    }
                }else {
                    delegate.loadView(5, urlFacebook, "", "fromBottom", false);
                }
            }
        });
        cmdYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(targetYoutube.equals("True")){
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(urlYoutube));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        delegate.loadView(5, urlYoutube, "", "fromBottom", false);
                    }
                }else {
                    delegate.loadView(5, urlYoutube, "", "fromBottom", false);
                }
            }
        });
        cmdMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String googleMapsUrl = "http://www.google.it/maps/place/" + indirizzo.replace(" ", "+") + "+" + citta.replace(" ", "+") + "+" + cap;
                // Opens linkMaps inside the app through the delegate; this button's row is visible
                // only when linkMaps is non-empty.
                delegate.loadView(5, linkMaps, "", "fromBottom", false);
            }
        });
    }

    /**
     * Runs on the background thread. It fetches the row whose id equals the "azione" argument,
     * limited to deleted='False' and actived='True'. If several rows match, the loop leaves the
     * last row's values in place; if none match, values stays empty and the string fields keep
     * their defaults.
     */
    private void loadCoreData(){
        claProvider prv = new claProvider(getActivity());
        claApp app                  = new claApp(getContext());
        claAziendeSedi core         = new claAziendeSedi(getContext());

        values                      = new ContentValues();
        Cursor cur;
        String sql                  = "";
        // azione is placed unquoted into the WHERE clause, so it must hold a numeric id.
        String azione               = getArguments().getString("azione");

        prv.open();

        sql                         = "deleted='False' AND actived='True' AND id=" + azione;
        cur = prv.search(core.tableName, new String[]{"id", "label", "partitaIva", "indirizzo", "cap", "citta", "orariEsercizio", "copertina", "logo", "latitudine", "longitudine", "linkMaps", "website", "targetWebsite", "facebook", "targetFacebook", "youtube", "targetYoutube"}, sql);
        cur.moveToFirst();
        while (! cur.isAfterLast()){
            values.put("id",               cur.getInt(cur.getColumnIndex("id")));
            values.put("label",            cur.getString(cur.getColumnIndex("label")));
            values.put("partitaIva",       cur.getString(cur.getColumnIndex("partitaIva")));
            values.put("indirizzo",        cur.getString(cur.getColumnIndex("indirizzo")));
            values.put("cap",              cur.getString(cur.getColumnIndex("cap")));
            values.put("citta",            cur.getString(cur.getColumnIndex("citta")));
            values.put("orariEsercizio",   cur.getString(cur.getColumnIndex("orariEsercizio")));
            values.put("tableName",        core.tableName);
            // Image keys are file names for claFilesystem.readBitmap, built from table name, kind
            // and id: table name T and id 7 give T_copertina_7 and T_logo_7.
            values.put("copertina",        core.tableName + "_" + "copertina" + "_" + cur.getString(cur.getColumnIndex("id")));
            values.put("logo",             core.tableName + "_" + "logo" + "_" + cur.getString(cur.getColumnIndex("id")));

            // Besides values, the label, map and link data go into plain fields that the click
            // listeners and onPostExecute read later.
            label                       = cur.getString(cur.getColumnIndex("label"));
            latitudine                  = cur.getString(cur.getColumnIndex("latitudine"));
            longitudine                 = cur.getString(cur.getColumnIndex("longitudine"));
            linkMaps                    = cur.getString(cur.getColumnIndex("linkMaps"));

            indirizzo                   = cur.getString(cur.getColumnIndex("indirizzo"));
            cap                         = cur.getString(cur.getColumnIndex("cap"));
            citta                       = cur.getString(cur.getColumnIndex("citta"));

            urlWebsite                  = cur.getString(cur.getColumnIndex("website"));
            targetWebsite               = cur.getString(cur.getColumnIndex("targetWebsite"));
            urlFacebook                 = cur.getString(cur.getColumnIndex("facebook"));
            targetFacebook              = cur.getString(cur.getColumnIndex("targetFacebook"));
            urlYoutube                  = cur.getString(cur.getColumnIndex("youtube"));
            targetYoutube               = cur.getString(cur.getColumnIndex("targetYoutube"));
            cur.moveToNext();
        }
        cur.close();

        prv.close();
    }
    /**
     * Runs on the background thread after loadCoreData. It collects phone rows, then email rows,
     * for the same site, both matched on idAziendaSede with the same active filter, so the list
     * shows every phone before any email.
     */
    private void loadRecapiti(){
        claProvider prv = new claProvider(getActivity());
        claAziendeSediRecapiti rec    = new claAziendeSediRecapiti(getContext());
        claAziendeSediEmail email     = new claAziendeSediEmail(getContext());
        ContentValues items;
        Cursor cur;
        String sql                  = "";
        lista                       = new ArrayList<ContentValues>();
        String azione               = getArguments().getString("azione");

        prv.open();

        // Reused for the email query, so both tables are filtered by the same idAziendaSede,
        // deleted and actived columns.
        sql                         = "deleted='False' AND actived='True' AND idAziendaSede=" + azione;
        cur = prv.search(rec.tableName, new String[]{"id", "label", "recapito"}, sql);
        cur.moveToFirst();
        while (! cur.isAfterLast()){
            // A row that throws while being read is left out of lista, and the loop moves on to
            // the next row.
            try {
                items                   = new ContentValues();
                items.put("id", cur.getInt(cur.getColumnIndex("id")));
                items.put("label", cur.getString(cur.getColumnIndex("label")));
                items.put("recapito", cur.getString(cur.getColumnIndex("recapito")));
                items.put("tableName", rec.tableName);
                // onItemClick and the adapter both test this tag; any value other than "recapito"
                // is treated as email.
                items.put("tipo", "recapito");

                lista.add(items);
            }catch (Exception ee){

            }

            cur.moveToNext();
        }
        cur.close();

        cur = prv.search(email.tableName, new String[]{"id", "label", "email"}, sql);
        cur.moveToFirst();
        while (! cur.isAfterLast()){
            try {
                items                   = new ContentValues();
                items.put("id", cur.getInt(cur.getColumnIndex("id")));
                items.put("label", cur.getString(cur.getColumnIndex("label")));
                items.put("email", cur.getString(cur.getColumnIndex("email")));
                items.put("tableName", email.tableName);
                items.put("tipo", "email");

                lista.add(items);
            }catch (Exception ee){

            }

            cur.moveToNext();
        }
        cur.close();

        prv.close();
    }




    /**
     * Shows the rltPreload overlay, loads both data sets off the UI thread, then fills the
     * widgets; the returned "OK" is never examined.
     */
    class claCoreData extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before loading, so the overlay covers the screen until
            // onPostExecute hides it.
            rltPreload.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... params) {
            loadCoreData();
            loadRecapiti();
            return "OK";
        }

        protected void onPostExecute(String result) {
            // Skips all view work if the fragment was detached while loading, because getContext
            // would then be null and getResources would throw.
            if (!isAdded()) return;
            // If no site row matched, values is empty and the screen goes back.
            if (values.size() == 0) { delegate.returnBack("toRight"); return; }
            claFilesystem fls = new claFilesystem();

            Bitmap Bcopertina = fls.readBitmap(getContext(), values.get("copertina").toString());
            Bitmap Blogo = fls.readBitmap(getContext(), values.get("logo").toString());

            imgCopertina.setImageBitmap(Bcopertina);
            imgLogo.setImageBitmap(Blogo);

            // FIT_XY stretches each image to the view's bounds without keeping its aspect ratio.
            imgCopertina.setScaleType(ImageView.ScaleType.FIT_XY);
            imgLogo.setScaleType(ImageView.ScaleType.FIT_XY);

            lblLabel.setText(values.get("label").toString());
            // Joined as street - postcode - city, for example Main St 1 - 12345 - Town.
            lblIndirizzo.setText(values.get("indirizzo").toString() + " - " + values.get("cap").toString() + " - " + values.get("citta").toString());
            lblOrariEsercizio.setText(values.get("orariEsercizio").toString());

            // An empty value hides the label with INVISIBLE, which keeps its space in the layout,
            // unlike the link rows below, which use GONE and collapse.
            if(values.get("partitaIva").toString().equals("")){
                lblPartitaIva.setVisibility(View.INVISIBLE);
            }else{
                lblPartitaIva.setVisibility(View.VISIBLE);
                lblPartitaIva.setText(getResources().getString(R.string.sediDettaglio_partitaIva) + values.get("partitaIva").toString());
            }

            // Each link row is shown only when its URL is non-empty, so a visible button never
            // opens an empty URL.
            if(!urlWebsite.equals("")){
                lltWebsite.setVisibility(View.VISIBLE);
            }else {
                lltWebsite.setVisibility(View.GONE);
            }

            if(!urlFacebook.equals("")){
                lltFacebook.setVisibility(View.VISIBLE);
            }else {
                lltFacebook.setVisibility(View.GONE);
            }

            if(!urlYoutube.equals("")){
                lltYoutube.setVisibility(View.VISIBLE);
            }else {
                lltYoutube.setVisibility(View.GONE);
            }

            if(!linkMaps.equals("")){
                lltMaps.setVisibility(View.VISIBLE);
            }else {
                lltMaps.setVisibility(View.GONE);
            }

            // lista is already built here, because doInBackground returned only after loadRecapiti
            // finished.
            claSediDettaglioAdapter adapter = new claSediDettaglioAdapter(getActivity(), R.layout.sedi_dettaglio_row, lista);
            lvwElenco.setAdapter(adapter);

            // Hidden last, after every widget has been filled.
            rltPreload.setVisibility(View.INVISIBLE);
        }
    }
}
