/*
 * Shows the logged-in card as a fragment: the front and rear images, the holder's details, a
 * scannable code and footer buttons that navigate through the host activity's scheletro delegate.
 * onCreateView maps the views, wires the listeners and starts two AsyncTasks. claCoreData reads
 * the app settings and card bitmaps, logs in off the UI thread, then fills the card with setCard
 * on the UI thread. claSincronizza downloads four data sets changed since a date kept in the
 * "appStatus" preferences. The fields idTessera, numeroTessera, labelCredito, movimenti and the
 * navigation ids are shared state, filled by the loaders and read by setCard and the button
 * listeners.
 */
package com.lorvivik.itessera.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claAppNotifiche;
import com.lorvivik.itessera.model.claContenuti;
import com.lorvivik.itessera.model.claContenutiAllegati;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.model.claTesseraMovimenti;
import com.lorvivik.itessera.network.claCardHandler;
import com.lorvivik.itessera.network.claFilesystem;
import com.lorvivik.itessera.network.claHandler;
import com.lorvivik.itessera.service.scheletro;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The host activity must implement scheletro; onAttach throws ClassCastException otherwise, and
 * every navigation call in this class goes through that delegate.
 */
public class claCard extends Fragment {
    /* Layout */
    RelativeLayout rltPreload;
    RelativeLayout rltCard;
    RelativeLayout rltFront;
    RelativeLayout rltRear;
    RelativeLayout rltFooter;
    ImageView imgFront;
    ImageView imgRear;
    TextView lblNumeroTessera;
    TextView lblNome;
    TextView lblCognome;
    TextView lblCredito;
    TextView lblAgenzia;
    ImageView imgQRCode;
    Button cmdChange;
    Button cmdInfo;
    Button cmdLogout;
    Button cmdProfilo;
    Button cmdMovimenti;
    Button cmdHome;
    Button cmdAvanti;
    LinearLayout lltMovimenti;

    /* Dati */
    Bitmap cardFront;
    Bitmap cardRear;
    /**
     * The "codice" of the logged-in card row, which switchCode encodes into the QR or Code128
     * image.
     */
    String numeroTessera = "0";
    /**
     * "0" means no logged-in card row was found, and setCard then leaves the card views untouched.
     */
    String idTessera = "0";
    /**
     * These four stay "0" until loadDatiApp runs, so the info and next buttons pass "0" if pressed
     * before loading ends.
     */
    String idInfoCard = "0";
    String flagGridInfoCard = "0";
    String idCard = "0";
    String flagGridCard = "0";
    /**
     * Caption placed before the credit value; setCard builds the text as labelCredito + ": " +
     * credito.
     */
    String labelCredito = "";
    /**
     * Compared as text with "True" in setCard to show or hide the credit label and the movements
     * list.
     */
    String movimenti = "False";


    /**
     * Tells switchCode which format it is leaving: true means the QR code is shown, so the next
     * call renders Code128.
     */
    boolean qrCodeShowed = false;
    boolean esitoLogin = false;

    scheletro delegate;
    View view;
    SharedPreferences sharedPreferences;

    /**
     * Needs the inflated view, so it must run in onCreateView after inflation and before
     * setListner, which uses these fields.
     */
    private void mapControl() {
        rltPreload = view.findViewById(R.id.rltPreload);

        rltCard = view.findViewById(R.id.rltCard);

        rltFront = view.findViewById(R.id.rltFront);
        rltRear = view.findViewById(R.id.rltRear);

        imgFront = view.findViewById(R.id.imgFront);
        imgRear = view.findViewById(R.id.imgRear);

        lblNumeroTessera = view.findViewById(R.id.lblNumeroTessera);
        lblNome = view.findViewById(R.id.lblNome);
        lblCognome = view.findViewById(R.id.lblCognome);
        lblCredito = view.findViewById(R.id.lblCredito);
        lblAgenzia= view.findViewById(R.id.lblAgenzia);

        imgQRCode = view.findViewById(R.id.imgQRCode);
        cmdChange = view.findViewById(R.id.cmdChange);

        rltFooter = view.findViewById(R.id.rltFooter);

        cmdInfo = view.findViewById(R.id.cmdInfo);
        cmdLogout = view.findViewById(R.id.cmdLogout);
        cmdProfilo = view.findViewById(R.id.cmdProfilo);
        cmdMovimenti = view.findViewById(R.id.cmdMovimenti);
        cmdHome = view.findViewById(R.id.cmdHome);
        cmdAvanti = view.findViewById(R.id.cmdAvanti);

        lltMovimenti = view.findViewById(R.id.lltMovimenti);
    }

    private void setControl() {

    }

    /**
     * Binds the card images to flipCard and the footer buttons to the delegate's navigation. The
     * info and next buttons pass ids that loadDatiApp read from the app table.
     */
    private void setListner() {
        // Returning true consumes every touch event of a tap (down, moves, up); only its down
        // flips the card, so one tap flips it once.
        imgFront.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) flipCard();
                return true;
            }
        });

        imgRear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) flipCard();
                return true;
            }
        });

        cmdChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press flips qrCodeShowed, so repeated presses alternate QR and Code128 for
                // the same number.
                switchCode(numeroTessera);
            }
        });

        cmdInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.loadView(8, idInfoCard, flagGridInfoCard, "fromRight", false);
            }
        });

        cmdLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogout();
            }
        });

        cmdProfilo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.loadView(21, "", "", "fromRight", false);
            }
        });

        cmdMovimenti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.loadView(11, "", "", "fromRight", false);
            }
        });

        cmdHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.loadHomePage("toBottom");
            }
        });

        cmdAvanti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.loadView(8, idCard, flagGridCard, "fromRight", false);
            }
        });
    }

    /**
     * Reads the app row that is not deleted and is active, keeping its navigation ids, credit
     * caption and movements flag. If several rows match, each loop pass overwrites the values, so
     * the last row wins. Image keys are the table name, a marker and the row id; for id 3 the
     * front key is tableName + "_cardFront_3". It runs on the background thread and touches no
     * views.
     */
    private void loadDatiApp() {
        claProvider provider = new claProvider(getActivity());
        claApp app = new claApp(getContext());
        claFilesystem filesystem = new claFilesystem();

        String sPkCF = "";
        String sPkCR = "";

        /* Avvio la connessione sqlLite */
        provider.open();

        String[] columns = new String[] {
                "id",
                "cardFront",
                "cardRear",
                "idDocumenti",
                "idOfferte",
                "idInfoCard",
                "flagGridInfoCard",
                "idCard",
                "flagGridCard",
                "labelCredito",
                "movimenti",
        };

        // Flags are stored as the text 'True'/'False', so they are compared as strings.
        String where = "deleted='False' AND actived='True'";


        Cursor cursor = provider.search(app.tableName, columns, where);

        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and the
        // fields keep their defaults.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            sPkCF = app.tableName + "_cardFront_" + cursor.getString(cursor.getColumnIndex("id"));
            sPkCR = app.tableName + "_cardRear_" + cursor.getString(cursor.getColumnIndex("id"));
            idInfoCard = cursor.getString(cursor.getColumnIndex("idInfoCard"));
            flagGridInfoCard = cursor.getString(cursor.getColumnIndex("flagGridInfoCard"));
            idCard = cursor.getString(cursor.getColumnIndex("idCard"));
            flagGridCard = cursor.getString(cursor.getColumnIndex("flagGridCard"));
            labelCredito = cursor.getString(cursor.getColumnIndex("labelCredito"));
            movimenti = cursor.getString(cursor.getColumnIndex("movimenti"));

            cursor.moveToNext();
        }

        cursor.close();
        provider.close();

        // The bitmaps are read after the database is closed; the two keys come from the last row
        // the loop visited.
        cardFront = filesystem.readBitmap(getContext(), sPkCF);
        cardRear = filesystem.readBitmap(getContext(), sPkCR);
    }

    /**
     * Called from doInBackground, so the network login in claCardHandler runs off the UI thread.
     */
    private void doLogin() {
        String sCodice = "";
        String sPin = "";

        claProvider provider = new claProvider(getActivity());
        claTessera tessera = new claTessera(getContext());

        /* Avvio la connessione sqlLite */
        provider.open();

        String[] columns = new String[]{
                "idTessera",
                "pin",
                "codice",
                "login",
                "actived",
        };

        String where = "";

        Cursor cursor = provider.search(tessera.tableName, columns, where);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (cursor.getString(cursor.getColumnIndex("login")).equals("True")) {
                idTessera = cursor.getString(cursor.getColumnIndex("idTessera"));
                sCodice = cursor.getString(cursor.getColumnIndex("codice"));
                sPin = cursor.getString(cursor.getColumnIndex("pin"));
            }

            cursor.moveToNext();
        }

        cursor.close();

        provider.close();

        claCardHandler handler = new claCardHandler();
        handler.context = getActivity();
        handler.codice = sCodice;
        handler.pin = sPin;
        try {
            // Network call; it must stay off the UI thread, which is why
            // claCoreData.doInBackground calls this method.
            esitoLogin = handler.doLogin();
        } catch (XmlPullParserException e) {
        } catch (IOException e) {

        }
    }

    /**
     * Fills the card views from the logged-in card row, so it must run on the UI thread. It also
     * needs loadDatiApp to have run first, because it uses labelCredito and movimenti. A
     * deactivated card is logged out and the user is told; a card with no name or surname sends
     * the user to the profile screen.
     */
    private void setCard() {
        claProvider provider = new claProvider(getActivity());
        claTessera tessera = new claTessera(getContext());

        String sCredito = "0";
        String sNome = "";
        String sCognome = "";
        String sActived = "False";
        String sAccount = "";

        /* Avvio la connessione sqlLite */
        provider.open();

        String[] columns = new String[]{
                "idTessera",
                "credito",
                "codice",
                "nome",
                "cognome",
                "login",
                "actived",
                "account",
        };

        String where = "";

        Cursor cursor = provider.search(tessera.tableName, columns, where);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (cursor.getString(cursor.getColumnIndex("login")).equals("True")) {
                idTessera = cursor.getString(cursor.getColumnIndex("idTessera"));
                sCredito = cursor.getString(cursor.getColumnIndex("credito"));
                numeroTessera = cursor.getString(cursor.getColumnIndex("codice"));
                sNome = cursor.getString(cursor.getColumnIndex("nome"));
                sCognome = cursor.getString(cursor.getColumnIndex("cognome"));
                sActived = cursor.getString(cursor.getColumnIndex("actived"));
                sAccount = cursor.getString(cursor.getColumnIndex("account"));
            }

            cursor.moveToNext();
        }

        cursor.close();

        provider.close();


        // idTessera stays "0" when no row has login "True", and then nothing on the card is
        // filled.
        if (!idTessera.equals("0")) {
            if (sActived.equals("True")) {
                // Resetting to false makes switchCode's toggle take its QR branch: false selects
                // QR 512x512 and sets the flag to true, so the card always opens showing the QR
                // code.
                qrCodeShowed = false;

                switchCode(numeroTessera);
                lblNumeroTessera.setText(getResources().getString(R.string.card_lblNumeroiTessera) + " " + numeroTessera);
                lblNome.setText(sNome);
                lblCognome.setText(sCognome);
                // For example, labelCredito "Punti" and credito "120" give "Punti: 120".
                lblCredito.setText(labelCredito + ": " + sCredito);
                lblAgenzia.setText(sAccount);
                if (movimenti.equals("True")) {
                    lblCredito.setVisibility(View.VISIBLE);
                    lltMovimenti.setVisibility(View.VISIBLE);
                } else {
                    lblCredito.setVisibility(View.GONE);
                    lltMovimenti.setVisibility(View.GONE);
                }

                //Se non ho i dati anagrafici
                if (sNome.isEmpty() || sCognome.isEmpty()) {
                    delegate.loadView(21, "", "", "fromRight", true);
                }
            } else {
                // doLogout navigates away before the dialog is built; the dialog uses this
                // fragment's activity.
                doLogout();

                showNotifica(getResources().getString(R.string.cardLogin_erroreTitle), getResources().getString(R.string.card_disactived));
            }
        }
    }

    /**
     * Builds a new animation for each tap. When the front is GONE (the rear is showing), reverse
     * swaps the two views and the direction, so the rear rotates out. The animation runs on the
     * rltCard container and switches the children's visibility at its midpoint.
     */
    private void flipCard() {
        claCardAnimation animation = new claCardAnimation(rltFront, rltRear);
        if (rltFront.getVisibility() == View.GONE)
        {
            animation.reverse();
        }
        rltCard.startAnimation(animation);
    }

    /**
     * Finds the logged-in row's idTessera, sets its login to "False", reloads the delegate's
     * notifications and navigates to screen 10 from the bottom. The id must be numeric text, or
     * Long.parseLong throws NumberFormatException.
     */
    private void doLogout() {
        claTessera tessera = new claTessera(getContext());
        claProvider provider = new claProvider(getActivity());
        ContentValues populate = new ContentValues();

        String id = "0";

        /* Avvio la connessione sqlLite */
        provider.open();

        String[] columns = new String[]{
                "idTessera",
                "login",
        };

        String where = "";

        Cursor cursor = provider.search(tessera.tableName, columns, where);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (cursor.getString(cursor.getColumnIndex("login")).equals("True")) {
                id = cursor.getString(cursor.getColumnIndex("idTessera"));
            }

            cursor.moveToNext();
        }
        cursor.close();

        if (!id.isEmpty()) {
            populate.put("login", "False");
            provider.editTessera(tessera.tableName, populate, Long.parseLong(id));
            provider.close();
        }

        delegate.realoadNotifiche();

        delegate.loadView(10, "", "", "fromBottom", true);
    }

    /**
     * Toggles qrCodeShowed and renders value either as a 512x512 QR code or as a 600x300 Code128
     * barcode. The BitMatrix is copied pixel by pixel into an RGB_565 bitmap, black where a bit is
     * set and white elsewhere. If encoding throws WriterException, the image view keeps its old
     * bitmap although the flag has already flipped.
     */
    private void switchCode(String value) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

        BarcodeFormat codeFormat = BarcodeFormat.QR_CODE;
        int codeWidth = 512;
        int codeHeight = 512;

        if (qrCodeShowed) {
            codeFormat = BarcodeFormat.CODE_128;
            codeWidth = 600;
            codeHeight = 300;
            qrCodeShowed = false;
        } else {
            codeFormat = BarcodeFormat.QR_CODE;
            codeWidth = 512;
            codeHeight = 512;
            qrCodeShowed = true;
        }
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(value, codeFormat, codeWidth, codeHeight);
            // The bitmap is sized from the matrix the encoder returned, not from the requested
            // width and height.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    bmp.setPixel(i, j, bitMatrix.get(i,j) ? Color.BLACK:  Color.WHITE);
                }
            }

            imgQRCode.setImageBitmap(bmp);
        } catch (WriterException e) {
        }
    }

    /**
     * Single close button with a null listener, which just dismisses the dialog.
     */
    private void showNotifica(String titolo, String testo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(titolo);
        builder.setMessage(testo);
        builder.setNegativeButton(getResources().getString(R.string.mail_cmdChiudi), null);

        builder.create().show();
    }

    /**
     * Calls claHandler.sincronizza for four data sets in a fixed order: contents, attachments,
     * notifications and card movements. Each call uses the same card id and the same since-date.
     * An IOException or XmlPullParserException stops the remaining calls and returns an error text
     * instead of "ok".
     */
    private class claSincronizza extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                claHandler handler = new claHandler();

                // Read fresh from the database with the login='True' query, not from the field,
                // which claCoreData may not have filled yet.
                String idTessera = getIdTessera();
                claContenuti contenutoTessera = new claContenuti(getContext(), idTessera);

                handler.sincronizza(
                        getActivity(),
                        contenutoTessera.endPoint + getLastUpdate(),
                        contenutoTessera.tableName,
                        contenutoTessera.tagDocument,
                        contenutoTessera.tagRecord,
                        contenutoTessera.tagImages);

                claContenutiAllegati allegatoTessera = new claContenutiAllegati(getContext(), idTessera);
                handler.sincronizza(
                        getActivity(),
                        allegatoTessera.endPoint + getLastUpdate(),
                        allegatoTessera.tableName,
                        allegatoTessera.tagDocument,
                        allegatoTessera.tagRecord,
                        allegatoTessera.tagImages);

                claAppNotifiche notificheTessera = new claAppNotifiche(getContext(), idTessera);
                handler.sincronizza(
                        getActivity(),
                        notificheTessera.endPoint + getLastUpdate(),
                        notificheTessera.tableName,
                        notificheTessera.tagDocument,
                        notificheTessera.tagRecord,
                        notificheTessera.tagImages);

                claTesseraMovimenti movimentiTessera = new claTesseraMovimenti(idTessera);
                handler.sincronizza(
                        getActivity(),
                        movimentiTessera.endPoint + getLastUpdate(),
                        movimentiTessera.tableName,
                        movimentiTessera.tagDocument,
                        movimentiTessera.tagRecord,
                        movimentiTessera.tagImages);

                // Returns a status or error text; onPostExecute stores a new last-update date only
                // after "ok", so a failed sync asks for the same period again next time.
                return "ok";
            } catch (IOException e) {
                return getResources().getString(R.string.errore_connessioneAssente);
            } catch (XmlPullParserException e) {
                return getResources().getString(R.string.errore_webService);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("ok")) setLastUpdate();
            // Notifications are reloaded whether or not the sync succeeded.
            delegate.realoadNotifiche();
        }

    }

    /**
     * Returns the idTessera of the logged-in card row; "0" when no row is logged in.
     */
    private String getIdTessera() {
        claProvider provider = new claProvider(getActivity());
        claTessera tessera = new claTessera(getContext());

        String id = "0";

        /* Avvio la connessione sqlLite */
        provider.open();

        String[] columns = new String[]{
                "idTessera",
        };

        // The login filter runs in SQL here, while the other readers scan all rows; if several
        // rows match, the last one read wins.
        String where = "login='True'";

        Cursor cursor = provider.search(tessera.tableName, columns, where);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            id = cursor.getString(cursor.getColumnIndex("idTessera"));

            cursor.moveToNext();
        }

        cursor.close();
        provider.close();

        return id;
    }

    /**
     * Returns the date of the last successful sync as dd-MM-yyyy, or "01-01-1900" when none was
     * stored, so the first sync asks for everything since then.
     */
    private String getLastUpdate() {
        String sReturn = sharedPreferences.getString("lastUpdateCard", "");

        if (sReturn.isEmpty() || sReturn.equals("")) {
            sReturn = "01-01-1900";
        }

        return sReturn;
    }

    /**
     * Stores today's date with day precision, using the pattern getLastUpdate expects. commit
     * writes synchronously on the calling thread, which here is the UI thread in onPostExecute.
     */
    private void setLastUpdate() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lastUpdateCard", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        editor.commit();
    }

    /**
     * Shows the preload overlay, loads app data and logs in on a background thread, then builds
     * the card on the UI thread.
     */
    class claCoreData extends AsyncTask<String, Void, String> {
        /**
         * Hides the footer buttons during loading; onPostExecute makes them visible again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            rltFooter.setVisibility(View.INVISIBLE);
            rltPreload.setVisibility(View.VISIBLE);
        }

        /**
         * Both steps query the database, and doLogin also uses the network, so they stay off the
         * UI thread; the returned "OK" is not checked.
         */
        @Override
        protected String doInBackground(String... strings) {
            // Caricamento dati
            loadDatiApp();

            // Effettuo il login
            doLogin();

            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            // A screen left meanwhile has no activity to build the card with.
            if (!isAdded()) return;

            // setCard below reads labelCredito and movimenti, which loadDatiApp has filled by the
            // time this runs.
            imgFront.setImageBitmap(cardFront);
            imgRear.setImageBitmap(cardRear);

            //Composizione dati
            setCard();

            rltFooter.setVisibility(View.VISIBLE);
            rltPreload.setVisibility(View.INVISIBLE);
        }

    }

    // Metodi Base
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because mapControl looks up the children through it.
        view = inflater.inflate(R.layout.card, container, false);

        // The same preferences hold "lastUpdateCard"; they must be set before claSincronizza reads
        // them.
        sharedPreferences = getActivity().getSharedPreferences("appStatus", Context.MODE_PRIVATE);

        mapControl();

        setControl();

        setListner();

        // Caricamento dati e verifica funzionalità
        new claCoreData().execute();

        // Sincronizza
        new claSincronizza().execute();

        // Both tasks are started before the view is returned, so the card shows the preload
        // overlay until claCoreData finishes.
        return view;
    }

    /**
     * Stores the host activity as the delegate before the view exists, so listeners and tasks can
     * use it; a host that does not implement scheletro fails here with a ClassCastException.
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
