/*
 * Shows the active rows of the aziendeSedi table as a list, above an image gallery that flips on
 * its own, and routes the back, home, call and email buttons to the hosting activity. onAttach
 * keeps the activity as the scheletro delegate. onCreateView then maps the views, installs the
 * listeners and starts claCoreData. That task reads the database off the main thread and
 * afterwards binds the list to claSediElencoAdapter and builds the gallery pages on the UI thread.
 * The idAccount and login fields are set by the background load and read again when
 * openEmailPicker builds the email.
 */
package com.lorvivik.itessera.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claAccount;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claAziendeSedi;
import com.lorvivik.itessera.model.claAziendeSediGallery;
import com.lorvivik.itessera.model.claDatiApp;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.network.claFilesystem;
import com.lorvivik.itessera.service.scheletro;

import java.util.ArrayList;
import java.util.List;

public class claSediElenco extends Fragment {

    /**
     * Root of the inflated layout; it must be set in onCreateView before mapControl looks up any
     * child view.
     */
    View view;
    /**
     * Host activity cast in onAttach; every button handler and list click goes through it.
     */
    scheletro delegate;

    Button cmdTorna;
    Button cmdMail;
    Button cmdChiama;
    Button cmdHome;
    RelativeLayout rltPreload;

    ListView lvwSedi;
    /**
     * Rebuilt by loadCoreData on the worker thread and handed to the adapter in onPostExecute, so
     * it stays null until the task has run.
     */
    List<ContentValues> lista;
    /**
     * Each entry holds a "nomeFile" and a "label"; the bitmap itself is read only in
     * onPostExecute.
     */
    List<ContentValues> listaGallery;

    ViewFlipper vfpGallery;

    /**
     * Receives every touch on vfpGallery and turns horizontal flings into page changes through
     * claSwipeDetector.
     */
    private final GestureDetector galleryEventDetector = new GestureDetector(getActivity(), new claSwipeDetector());

    /**
     * "0" in idAccount means no card row marked as logged in was found, which drops the account
     * filter in loadCoreData and sends mail to idAccountParent instead.
     */
    String login = "False";
    String idAccount = "0";

    /**
     * Needs view to be inflated already and must run before setListner, which dereferences these
     * fields.
     */
    private void mapControl() {
        vfpGallery = (ViewFlipper) view.findViewById(R.id.vfpGallery);

        lvwSedi = (ListView) view.findViewById(R.id.lvwSedi);
        rltPreload = (RelativeLayout) view.findViewById(R.id.rltPreload);

        cmdTorna = (Button) view.findViewById(R.id.cmdTorna);
        cmdMail = (Button) view.findViewById(R.id.cmdMail);
        cmdChiama = (Button) view.findViewById(R.id.cmdChiama);
        cmdHome = (Button) view.findViewById(R.id.cmdHome);
    }

    private void setControl() {

    }

    private void setListner() {
        vfpGallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_DOWN is what keeps the following move and up events
                // coming to this listener; without them the detector could never report a fling.
                galleryEventDetector.onTouchEvent(event);
                return true;
            }
        });

        //region Bottoni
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
        cmdChiama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.loadView(15, "", "", "fromBottom", false);
            }
        });
        cmdMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmailPicker();
            }
        });
        //endregion

        lvwSedi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the ContentValues that loadCoreData put in lista, so its "id" is the
                // integer row id, passed on as text.
                ContentValues item = (ContentValues) parent.getItemAtPosition(position);
                String idSedi = item.get("id").toString();

                delegate.loadView(14, idSedi, "", "fromBottom", false);
            }
        });
    }

    //region Caricamento dati

    private void loadDatiTessera() {

        claProvider database = new claProvider(getActivity());
        claTessera iTessera = new claTessera(getContext());

        database.open();

        String[] colonne = new String[] {"idAccount", "login"};
        String condition ="";
        Cursor c = database.search(iTessera.tableName, colonne, condition);

        c.moveToFirst();
        while (c.isAfterLast() == false) {
            login = c.getString(c.getColumnIndex("login"));

            if (login.equals("True"))
                idAccount = c.getString(c.getColumnIndex("idAccount"));

            c.moveToNext();
        }

        c.close();
        database.close();
    }

    /**
     * Fills lista with the active, non-deleted rows of aziendeSedi, sorted by chiaveOrdinamento.
     * When an account is logged in, only its rows are kept. Example: idAccount "7" gives the
     * filter "deleted='False' AND actived='True' AND (idAccount=7)".
     */
    private void loadCoreData() {
        claProvider database = new claProvider(getActivity());
        claApp app = new claApp(getContext());
        claDatiApp configurazione = new claDatiApp(getContext());
        claAziendeSedi aziendeSedi = new claAziendeSedi(getContext());

        ContentValues rowValues;

        lista = new ArrayList<ContentValues>();

        // Must come before the filter is built, because it is what sets idAccount.
        loadDatiTessera();

        String condition = "";

        if (!idAccount.equals("0"))
            condition += " AND (idAccount=" + idAccount + ")";

        database.open();

        String[] colonne = new String[] {"id", "label", "indirizzo", "cap", "citta", "orariEsercizio"};
        Cursor c = database.searchOrder(aziendeSedi.tableName, colonne, "deleted='False' AND actived='True'" + condition, "chiaveOrdinamento");

        c.moveToFirst();
        while (c.isAfterLast() == false) {
            try {
                rowValues = new ContentValues();
                rowValues.put("id", c.getInt(c.getColumnIndex("id")));
                rowValues.put("label", c.getString(c.getColumnIndex("label")));
                rowValues.put("indirizzo", c.getString(c.getColumnIndex("indirizzo")));
                rowValues.put("cap", c.getString(c.getColumnIndex("cap")));
                rowValues.put("citta", c.getString(c.getColumnIndex("citta")));
                rowValues.put("orariEsercizio", c.getString(c.getColumnIndex("orariEsercizio")));
                // Each row also records which table it came from.
                rowValues.put("tableName", aziendeSedi.tableName);

                lista.add(rowValues);
            } catch (Exception ex) { }

            c.moveToNext();
        }

        c.close();
        database.close();
    }

    /**
     * Builds one full-size gallery page. The bitmap is stretched with FIT_XY, and a 40dp band at
     * 0.7 alpha is laid over the top of it, carrying the label at 20sp with margins of 8dp left
     * and 5dp top. At a density of 2.0 the band is 80 px tall.
     */
    private RelativeLayout loadGalleryElement(Bitmap immagine, String label){

        RelativeLayout rltSfondo = new RelativeLayout(getActivity());
        rltSfondo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Immagine
        ImageView imvImmagine = new ImageView(getActivity());
        imvImmagine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imvImmagine.setScaleType(ImageView.ScaleType.FIT_XY);
        imvImmagine.setImageBitmap(immagine);
        rltSfondo.addView(imvImmagine);

        // Label
        RelativeLayout rltContainer = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams lpContainer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
        lpContainer.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rltContainer.setLayoutParams(lpContainer);
        rltContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grigioScuro));
        rltContainer.setAlpha(0.7f);

        TextView lblLabel = new TextView(getActivity());
        RelativeLayout.LayoutParams lpLabel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpLabel.setMargins(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                0,
                0
        );
        lblLabel.setLayoutParams(lpLabel);
        lblLabel.setText(label);
        lblLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.biancoSporco));
        lblLabel.setTextSize(20);

        rltContainer.addView(lblLabel);
        rltSfondo.addView(rltContainer);

        return rltSfondo;
    }

    /**
     * Lists the active gallery rows and derives each image's file name from the table name and the
     * row id. Example: id 3 becomes tableName + "_immagine_3".
     */
    private void loadGallery() {
        claProvider database = new claProvider(getActivity());
        claAziendeSediGallery gallery = new claAziendeSediGallery(getContext());

        ContentValues item;

        listaGallery = new ArrayList<ContentValues>();

        database.open();

        String[] colonne = new String[] {"id, label"};
        Cursor c = database.search(gallery.tableName, colonne, "deleted='False' AND actived='True'");

        c.moveToFirst();
        while (c.isAfterLast() == false) {
            item = new ContentValues();

            item.put("nomeFile", gallery.tableName + "_immagine_" + c.getString(c.getColumnIndex("id")));
            item.put("label", c.getString(c.getColumnIndex("label")));

            listaGallery.add(item);

            c.moveToNext();
        }

        c.close();
        database.close();
    }

    //endregion

    private void openEmailPicker() {
        claProvider database = new claProvider(getActivity());
        claAccount account = new claAccount(getContext());
        claDatiApp parametri = new claDatiApp(getContext());

        String conditionAccount = "";

        String email = "";

        //region Condizioni

        if (!idAccount.equals("0"))
            conditionAccount = " AND id=" + idAccount;
        else
            conditionAccount = " AND id=" + parametri.idAccountParent;

        //endregion

        database.open();

        String[] colonne = new String[] {"email"};
        Cursor c = database.search(account.tableName, colonne, "deleted='False' AND actived='True'" + conditionAccount);

        c.moveToFirst();
        while (c.isAfterLast() == false) {
            email = c.getString(c.getColumnIndex("email"));

            c.moveToNext();
        }

        c.close();
        database.close();

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Inviato dall'App");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Salve, vi scrivo per dirvi che...");
        // The chooser lets the user pick the mail app that receives the prefilled subject and
        // body.
        startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    /**
     * The order is inflate, map, wire the listeners, then load. A new claCoreData runs each time
     * the view is created, so lista and listaGallery are rebuilt every time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sedi_elenco, container, false);

        mapControl();
        setControl();
        setListner();

        claCoreData coreData = new claCoreData();
        coreData.execute();

        return view;
    }

    /**
     * A host that does not implement scheletro fails at once, with the activity named in the
     * message.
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
     * Moves the database reads off the UI thread. Only doInBackground runs on the worker thread;
     * the pre and post steps touch views on the UI thread.
     */
    class claCoreData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The preload overlay covers the screen until onPostExecute hides it.
            rltPreload.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            loadCoreData();

            loadGallery();

            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            // If the fragment was detached while the task ran, getActivity would be null, so all
            // view work is skipped.
            if (!isAdded()) return;
            claSediElencoAdapter adapter = new claSediElencoAdapter(getActivity(), R.layout.sedi_elenco_row, lista);
            lvwSedi.setAdapter(adapter);

            claFilesystem fileSystem = new claFilesystem();

            // Adds one page per gallery row, in the order the query returned them.
            for (ContentValues item : listaGallery) {
                Bitmap bitmap = fileSystem.readBitmap(getContext(), item.get("nomeFile").toString());
                String label = item.get("label").toString();
                vfpGallery.addView(loadGalleryElement(bitmap, label));
            }

            vfpGallery.setAutoStart(true);
            // Advances one page every 4000 ms, that is every 4 seconds.
            vfpGallery.setFlipInterval(4000);
            vfpGallery.startFlipping();

            // INVISIBLE hides the overlay but keeps its space in the layout.
            rltPreload.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Flings count only when the horizontal travel is over 120 px and the horizontal speed is over
     * 200 px/s; vertical movement is ignored. Example: x from 400 to 250 (150 px) at -900 px/s
     * shows the next page with the left animations. x from 100 to 300 shows the previous page.
     */
    class claSwipeDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {

            try {
                if (start.getX() - end.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    vfpGallery.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_in));
                    vfpGallery.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_out));

                    vfpGallery.showNext();

                    return true;
                } else if  (end.getX() - start.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    vfpGallery.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_in));
                    vfpGallery.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_out));

                    vfpGallery.showPrevious();

                    return true;
                }

            } catch (Exception e) {

            }

            // Returning false leaves any gesture that is not a qualifying fling unhandled.
            return false;
        }
    }

}
