/*
 * Shows the detail screen of one product, chosen by the "azione" argument, which holds the product
 * id. A background AsyncTask reads the product row, the store link, whether the product has
 * attachments and its photos from the local database. It also collects the image entries in lista
 * and registers each one with caching. Back on the UI thread it builds the swipeable ViewFlipper
 * gallery, fills the texts, hides empty parts, wires the buttons and picks either the default or
 * the custom button bar. The call order is onAttach, which sets delegate, then onCreateView, which
 * maps the widgets and starts the task. Listeners are attached only after loading, and all
 * navigation goes through the scheletro host.
 */
package com.lorvivik.itessera.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claProdotti;
import com.lorvivik.itessera.model.claProdottiAllegati;
import com.lorvivik.itessera.model.claProdottiFoto;
import com.lorvivik.itessera.network.claFilesystem;
import com.lorvivik.itessera.service.caching;
import com.lorvivik.itessera.service.scheletro;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every field below is filled either by mapControl or by the background loaders, and is read on
 * the UI thread in onPostExecute and the click listeners.
 */
public class claProdottiDettaglio extends Fragment {

    /**
     * Root view inflated in onCreateView; mapControl looks every widget up in it, so it must be
     * set before mapControl runs.
     */
    View view;
    /**
     * Minimum horizontal travel in pixels for a fling to turn the gallery page.
     */
    private final static int SWIPE_MIN_DISTANCE = 120;
    /**
     * Minimum horizontal fling speed in pixels per second; both this and the distance must be
     * exceeded.
     */
    private final static int SWIPE_THRESHOLD_VELOCITY = 200;

    // Elementi layout
    ProgressBar pbrPreload;
    FloatingActionButton cmdTorna;
    FloatingActionButton cmdCondividi;
    ViewFlipper vfpGallery;
    TextView txtLabel;
    LinearLayout lltData;
    TextView txtData;
    LinearLayout lltPrezzo;
    TextView lblIndicazionePrezzo;
    TextView txtPrezzo;
    TextView txtDettagli;
    Button cmdAllegati;
    Button cmdChiama;
    Button cmdMail;
    Button cmdVideo;

    // LinearLayout
    LinearLayout lltConsolleDefault;
    LinearLayout lltConsollePersonalizzata;

    // Pulsanti consolle personalizzata
    LinearLayout lltPulsante1;
    LinearLayout lltPulsante2;
    LinearLayout lltPulsante3;
    LinearLayout lltPulsante4;

    TextView lblPulsante1;
    TextView lblPulsante2;
    TextView lblPulsante3;
    TextView lblPulsante4;

    Button cmdPulsante1;
    Button cmdPulsante2;
    Button cmdPulsante3;
    Button cmdPulsante4;

    // Variabili controller
    ContentValues values;
    /**
     * Gallery entries, each holding "nomeFile" and "link". The product thumbnail is added first by
     * loadCoreData, then the photos by loadGallery, so this order is the order of the gallery
     * pages.
     */
    List<ContentValues> lista = new ArrayList<>();
    /**
     * Copied from values in onPostExecute and handed to view code 5 by the video button.
     */
    String urlVideo;
    /**
     * Share text built in loadCoreData from the product label, a string resource and the store
     * link. It stays null when no active app row exists.
     */
    String condividi;
    /**
     * Product id copied from the "azione" argument; passed on when the attachments view is opened.
     */
    String idProdotto = "0";
    /**
     * Compared with the exact string "True" in onPostExecute; it keeps "False" when the product
     * row is filtered out.
     */
    String openAllegati = "False";
    /**
     * Set when at least one active, non-deleted attachment row exists for the product.
     */
    boolean flagAllegati = false;

    // Interfaccia per lo scambio di dati con la activity
    scheletro delegate;

    /**
     * Binds every widget field to the inflated layout; it must run after view is set and before
     * any other method touches a widget.
     */
    private void mapControl() {

        pbrPreload = (ProgressBar) view.findViewById(R.id.pbrPreload);
        cmdTorna = (FloatingActionButton) view.findViewById(R.id.cmdTorna);
        cmdCondividi = (FloatingActionButton) view.findViewById(R.id.cmdCondividi);
        vfpGallery = (ViewFlipper) view.findViewById(R.id.vfpGallery);
        txtLabel = (TextView) view.findViewById(R.id.txtLabel);
        lltData = (LinearLayout) view.findViewById(R.id.lltData);
        txtData = (TextView) view.findViewById(R.id.txtData);
        lltPrezzo = (LinearLayout) view.findViewById(R.id.lltPrezzo);
        lblIndicazionePrezzo = (TextView) view.findViewById(R.id.lblIndicazionePrezzo);
        txtPrezzo = (TextView) view.findViewById(R.id.txtPrezzo);
        txtDettagli = (TextView) view.findViewById(R.id.txtDettagli);
        cmdAllegati = (Button) view.findViewById(R.id.cmdAllegati);
        cmdChiama = (Button) view.findViewById(R.id.cmdChiama);
        cmdMail = (Button) view.findViewById(R.id.cmdMail);
        cmdVideo = (Button) view.findViewById(R.id.cmdVideo);

        lltConsolleDefault = (LinearLayout) view.findViewById(R.id.lltConsolleDefault);
        lltConsollePersonalizzata = (LinearLayout) view.findViewById(R.id.lltConsollePersonalizzata);

        lltPulsante1 = (LinearLayout) view.findViewById(R.id.lltPulsante1);
        lltPulsante2 = (LinearLayout) view.findViewById(R.id.lltPulsante2);
        lltPulsante3 = (LinearLayout) view.findViewById(R.id.lltPulsante3);
        lltPulsante4 = (LinearLayout) view.findViewById(R.id.lltPulsante4);

        lblPulsante1 = (TextView) view.findViewById(R.id.lblPulsante1);
        lblPulsante2 = (TextView) view.findViewById(R.id.lblPulsante2);
        lblPulsante3 = (TextView) view.findViewById(R.id.lblPulsante3);
        lblPulsante4 = (TextView) view.findViewById(R.id.lblPulsante4);

        cmdPulsante1 = (Button) view.findViewById(R.id.cmdPulsante1);
        cmdPulsante2 = (Button) view.findViewById(R.id.cmdPulsante2);
        cmdPulsante3 = (Button) view.findViewById(R.id.cmdPulsante3);
        cmdPulsante4 = (Button) view.findViewById(R.id.cmdPulsante4);

    }

    /**
     * Lets the details text scroll inside its own TextView instead of growing the layout.
     */
    private void setControl() {
        txtDettagli.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Called only from onPostExecute, so the buttons react only after the data is loaded. The
     * listeners read condividi, urlVideo and idProdotto at click time, not when they are attached.
     */
    private void setListner() {

        vfpGallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch is fed to the gesture detector, and returning true consumes the
                // whole sequence. Android only sends the later move and up events to a view that
                // took the down event, so onFling can only fire because of this.
                galleryEventDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        cmdTorna.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks the host to go back, animating toward the right.
                delegate.returnBack("toRight");
            }
        });

        cmdAllegati.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens view code 18 for this product with a bottom-up animation, the same call
                // made automatically when openAllegati is "True".
                delegate.loadView(18, idProdotto, "", "fromBottom", false);
            }
        });

        cmdChiama.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delegate.loadView(15, "", "", "fromBottom", false);
            }
        });

        cmdCondividi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Standard ACTION_SEND plain-text share, shown through a chooser whose title comes
                // from resources.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, condividi);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.prodotti_dettagli_condividi)));
            }
        });

        cmdMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Builds a single string: the subject resource, then "%", then body part one, the
                // product label and body part two. For example subject "S", parts "A" and "B" and
                // label "X" give "S%AXB", which is passed to view code 17.
                String messaggio = getResources().getString(R.string.prodotti_dettagli_mailOggetto) + "%";
                messaggio += getResources().getString(R.string.prodotti_dettagli_mailMessaggio1);
                messaggio += txtLabel.getText().toString();
                messaggio += getResources().getString(R.string.prodotti_dettagli_mailMessaggio2);
                delegate.loadView(17, messaggio, "", "fromBottom", false);
            }
        });

        cmdVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens view code 5 with the product's video address.
                delegate.loadView(5, urlVideo, "", "fromBottom", false);
            }
        });
    }

    /**
     * Runs on the background thread from doInBackground. It fills values, lista, openAllegati,
     * condividi and flagAllegati from three queries on one claProvider connection, which is opened
     * here and closed at the end.
     */
    private void loadCoreData() {
        claProvider db = new claProvider(getActivity());
        claApp app = new claApp(getContext());
        claProdotti prodotti = new claProdotti(getContext());
        claProdottiAllegati allegati = new claProdottiAllegati(getContext());

        values = new ContentValues();

        // The argument is the product id and is used both as idProdotto and inside the query
        // filters.
        String azione = getArguments().getString("azione");
        idProdotto = azione;

        String label = "";

        db.open();
        // Only active, non-deleted rows with the given id are read. A missing row leaves values
        // empty, and onPostExecute then goes back.
        Cursor cursor = db.search(prodotti.tableName, new String[]{"id", "label", "sottotitolo", "indicazionePrezzo", "prezzo", "dettagli", "video", "openAllegati", "consolleDefault", "miniatura", "label1", "idDestinazione1", "azione1", "flagGrid1", "label2", "idDestinazione2", "azione2", "flagGrid2", "label3", "idDestinazione3", "azione3", "flagGrid3", "label4", "idDestinazione4", "azione4", "flagGrid4", "utilizzoDal", "utilizzoAl", "visibileDal", "visibileAl"}, "deleted='False' AND actived='True' AND id=" + azione);
        cursor.moveToFirst();

        // Each row that passes the date window overwrites values and adds its own thumbnail to
        // lista.
        while (!cursor.isAfterLast()) {

            try {

                // Both visibility dates must match this pattern. A row whose date is missing or
                // unparseable throws into the empty catch below and is simply skipped.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dataVisibileDal = formatter.parse(cursor.getString(cursor.getColumnIndex("visibileDal")));
                Date dataVisibileAl = formatter.parse(cursor.getString(cursor.getColumnIndex("visibileAl")));

                Date datacorrente = new Date();

                // Both bounds are strict. A product whose visibileDal equals the current instant,
                // or whose visibileAl has already passed, is skipped and leaves values empty.
                // onPostExecute then goes back.
                if (dataVisibileDal.before(datacorrente) && dataVisibileAl.after(datacorrente)) {
                    values.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                    values.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    values.put("sottotitolo", cursor.getString(cursor.getColumnIndex("sottotitolo")));

                    values.put("indicazionePrezzo", cursor.getString(cursor.getColumnIndex("indicazionePrezzo")));
                    values.put("prezzo", cursor.getString(cursor.getColumnIndex("prezzo")));
                    values.put("dettagli", cursor.getString(cursor.getColumnIndex("dettagli")));
                    values.put("video", cursor.getString(cursor.getColumnIndex("video")));
                    values.put("data", "dal " + cursor.getString(cursor.getColumnIndex("utilizzoDal")) + "\n" + "al " + cursor.getString(cursor.getColumnIndex("utilizzoAl")));
                    values.put("tableName", prodotti.tableName);
                    values.put("consolleDefault", cursor.getString(cursor.getColumnIndex("consolleDefault")));

                    values.put("label1", cursor.getString(cursor.getColumnIndex("label1")));
                    values.put("idDestinazione1", cursor.getString(cursor.getColumnIndex("idDestinazione1")));
                    values.put("azione1", cursor.getString(cursor.getColumnIndex("azione1")));
                    values.put("flagGrid1", cursor.getString(cursor.getColumnIndex("flagGrid1")));

                    values.put("label2", cursor.getString(cursor.getColumnIndex("label2")));
                    values.put("idDestinazione2", cursor.getString(cursor.getColumnIndex("idDestinazione2")));
                    values.put("azione2", cursor.getString(cursor.getColumnIndex("azione2")));
                    values.put("flagGrid2", cursor.getString(cursor.getColumnIndex("flagGrid2")));

                    values.put("label3", cursor.getString(cursor.getColumnIndex("label3")));
                    values.put("idDestinazione3", cursor.getString(cursor.getColumnIndex("idDestinazione3")));
                    values.put("azione3", cursor.getString(cursor.getColumnIndex("azione3")));
                    values.put("flagGrid3", cursor.getString(cursor.getColumnIndex("flagGrid3")));

                    values.put("label4", cursor.getString(cursor.getColumnIndex("label4")));
                    values.put("idDestinazione4", cursor.getString(cursor.getColumnIndex("idDestinazione4")));
                    values.put("azione4", cursor.getString(cursor.getColumnIndex("azione4")));
                    values.put("flagGrid4", cursor.getString(cursor.getColumnIndex("flagGrid4")));

                    // Thumbnail entry; the cache file name is table name, thumbnail and row id
                    // joined by "_". For example table "T", thumbnail "m.jpg" and id 7 give
                    // "T_m.jpg_7".
                    ContentValues value = new ContentValues();
                    String miniatura = cursor.getString(cursor.getColumnIndex("miniatura"));
                    String nomeFile = prodotti.tableName + "_" + cursor.getString(cursor.getColumnIndex("miniatura")) + "_" + cursor.getString(cursor.getColumnIndex("id"));
                    // Registers the remote link with the cache under that file name, so
                    // onPostExecute can later fetch the bitmap by the same pair.
                    caching.getInstance(getContext()).addElement(miniatura, nomeFile);
                    value.put("nomeFile", nomeFile);
                    value.put("link", miniatura);
                    lista.add(value);

                    openAllegati = cursor.getString(cursor.getColumnIndex("openAllegati"));

                    // Kept for the share text below; it stays "" when the row was filtered out.
                    label = cursor.getString(cursor.getColumnIndex("label"));
                }

            } catch (Exception e) {
            }

            cursor.moveToNext();

        }

        cursor.close();

        // The share text is rebuilt for every active app row, so the last row's store link wins.
        cursor = db.search(app.tableName, new String[]{"linkStore"}, "deleted='False' AND actived='True'");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            condividi = label + "\n" + getResources().getString(R.string.prodotti_dettagli_condividiTitle) + "\n" + cursor.getString(cursor.getColumnIndex("linkStore"));

            cursor.moveToNext();

        }

        cursor.close();

        // Only existence matters here: the ids are never read, just whether the cursor has a first
        // row.
        cursor = db.search(allegati.tableName, new String[]{"id"}, "deleted='False' AND actived='True' AND idProdotto=" + azione);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            flagAllegati = true;
        }

        cursor.close();

        db.close();

    }

    /**
     * Wraps one bitmap in a full-size page for the ViewFlipper. FIT_XY stretches the image to fill
     * the page without keeping its aspect ratio.
     */
    private RelativeLayout loadGalleryElement(Bitmap image) {
        RelativeLayout rltGallery = new RelativeLayout(getActivity());
        rltGallery.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView imgGallery = new ImageView(getActivity());
        imgGallery.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imgGallery.setScaleType(ImageView.ScaleType.FIT_XY);
        imgGallery.setImageBitmap(image);

        rltGallery.addView(imgGallery);

        return rltGallery;
    }

    /**
     * Appends one gallery entry per active photo of the product, after the thumbnail added by
     * loadCoreData. It uses the same "table_image_id" file-name pattern and registers each image
     * with the cache.
     */
    private void loadGallery() {
        claProvider db = new claProvider(getActivity());
        claProdottiFoto foto = new claProdottiFoto(getContext());

        String azione = getArguments().getString("azione");

        db.open();
        Cursor cursor = db.search(foto.tableName, new String[]{"id", "immagine"}, "deleted='False' AND actived='True' AND idProdotto=" + azione);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            ContentValues value = new ContentValues();
            String immagine = cursor.getString(cursor.getColumnIndex("immagine"));
            String nomeFile = foto.tableName + "_" + cursor.getString(cursor.getColumnIndex("immagine")) + "_" + cursor.getString(cursor.getColumnIndex("id"));
            value.put("nomeFile", nomeFile);
            value.put("link", immagine);

            caching.getInstance(getContext()).addElement(immagine, nomeFile);
            lista.add(value);

            cursor.moveToNext();
        }

        cursor.close();

        db.close();
    }

    /**
     * Builds the fallback image file name as app table name + "_menu_" + id of the last
     * non-deleted app row; it returns "" when there is none. It filters on deleted only, not on
     * actived, and opens the database on every call.
     */
    private String loadLogo() {
        claProvider db = new claProvider(getContext());
        claApp app = new claApp(getContext());

        String logo = "";
        db.open();
        Cursor cursor = db.search(app.tableName, new String[]{"id"}, "deleted='False'");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            logo = app.tableName + "_menu_" + cursor.getString(cursor.getColumnIndex("id"));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        return logo;
    }

    // Carica l'icona per la consolle personalizzata
    private int getIcona(int idLabel) {

        // Codes not listed in the switch, such as 18, leave 0. setBackgroundResource(0) then
        // removes the button background instead of showing an icon. Several codes share a
        // drawable, for example 6 and 7 both map to carrello.
        int resource = 0;

        switch (idLabel) {

            case 2:
                resource = R.drawable.home;
                break;
            case 5:
                resource = R.drawable.mondo;
                break;
            case 6:
                resource = R.drawable.carrello;
                break;
            case 7:
                resource = R.drawable.carrello;
                break;
            case 8:
                resource = R.drawable.raccoglitori;
                break;
            case 9:
                resource = R.drawable.raccoglitori;
                break;
            case 10:
                resource = R.drawable.card;
                break;
            case 11:
                resource = R.drawable.movimenti;
                break;
            case 13:
                resource = R.drawable.maps;
                break;
            case 15:
                resource = R.drawable.telefono;
                break;
            case 17:
                resource = R.drawable.busta;
                break;
            case 19:
                resource = R.drawable.preventivo;
                break;
            case 20:
                resource = R.drawable.banconote;
                break;
            case 22:
                resource = R.drawable.info;
                break;
            case 23:
                resource = R.drawable.qr;
                break;
            case 25:
                resource = R.drawable.mondo;
                break;
            case 26:
                resource = R.drawable.banconote;
                break;
            case 27:
                resource = R.drawable.telefono;
                break;
            case 28:
                resource = R.drawable.busta;
                break;
            case 29:
                resource = R.drawable.youtube;
                break;

        }

        return resource;
    }

    /**
     * Sets up the four custom buttons; it is called only when consolleDefault is "False". A slot
     * whose idDestinazione is "0" is hidden with GONE. Otherwise it shows its label and the icon
     * for that code, and a click opens that destination with the slot's azione and flagGrid,
     * sliding in from the right.
     */
    private void consolle_set() {

        if (values.get("idDestinazione1").toString().equals("0")) {
            lltPulsante1.setVisibility(View.GONE);
        } else {
            lltPulsante1.setVisibility(View.VISIBLE);
            lblPulsante1.setText(values.get("label1").toString());
            // idDestinazione must be a decimal integer string; parseInt throws on anything else,
            // both here and in the click listener.
            cmdPulsante1.setBackgroundResource(getIcona(Integer.parseInt(values.get("idDestinazione1").toString())));
            cmdPulsante1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    delegate.loadView(Integer.parseInt(values.get("idDestinazione1").toString()), values.get("azione1").toString(), values.get("flagGrid1").toString(), "fromRight", false);
                }
            });
        }

        if (values.get("idDestinazione2").toString().equals("0")) {
            lltPulsante2.setVisibility(View.GONE);
        } else {
            lltPulsante2.setVisibility(View.VISIBLE);
            lblPulsante2.setText(values.get("label2").toString());
            cmdPulsante2.setBackgroundResource(getIcona(Integer.parseInt(values.get("idDestinazione2").toString())));
            cmdPulsante2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    delegate.loadView(Integer.parseInt(values.get("idDestinazione2").toString()), values.get("azione2").toString(), values.get("flagGrid2").toString(), "fromRight", false);
                }
            });
        }

        if (values.get("idDestinazione3").toString().equals("0")) {
            lltPulsante3.setVisibility(View.GONE);
        } else {
            lltPulsante3.setVisibility(View.VISIBLE);
            lblPulsante3.setText(values.get("label3").toString());
            cmdPulsante3.setBackgroundResource(getIcona(Integer.parseInt(values.get("idDestinazione3").toString())));
            cmdPulsante3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    delegate.loadView(Integer.parseInt(values.get("idDestinazione3").toString()), values.get("azione3").toString(), values.get("flagGrid3").toString(), "fromRight", false);
                }
            });
        }

        if (values.get("idDestinazione4").toString().equals("0")) {
            lltPulsante4.setVisibility(View.GONE);
        } else {
            lltPulsante4.setVisibility(View.VISIBLE);
            lblPulsante4.setText(values.get("label4").toString());
            cmdPulsante4.setBackgroundResource(getIcona(Integer.parseInt(values.get("idDestinazione4").toString())));
            cmdPulsante4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    delegate.loadView(Integer.parseInt(values.get("idDestinazione4").toString()), values.get("azione4").toString(), values.get("flagGrid4").toString(), "fromRight", false);
                }
            });
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view itself.
        view = inflater.inflate(R.layout.prodotti_dettaglio, container, false);

        mapControl();

        setControl();

        // Loading starts here, but the listeners are attached only when the task finishes, so the
        // buttons do nothing until then.
        new claCoreData().execute();

        return view;
    }

    /**
     * Shared by the gallery touch listener; it turns raw touches into the onFling calls below.
     */
    private final GestureDetector galleryEventDetector = new GestureDetector(getActivity(), new claSwipeDetector());

    /**
     * Turns horizontal flings on the gallery into page changes; vertical or slow flings are
     * ignored.
     */
    class claSwipeDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {

                // Finger moved left: for example a start x of 400 and an end x of 250 give 150 >
                // 120, and with a velocity of -500 the absolute value 500 > 200 holds, so the next
                // page slides in from the right.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    vfpGallery.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_in));
                    vfpGallery.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_out));
                    vfpGallery.showNext();
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    vfpGallery.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_in));
                    vfpGallery.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_out));
                    vfpGallery.showPrevious();
                    return true;
                }
            } catch (Exception e) {
            }

            // Reached when neither direction passes both thresholds, or when the page change
            // threw.
            return false;
        }
    }

    /**
     * Loads the data off the UI thread. onPreExecute and onPostExecute run on the UI thread and
     * are the only parts that touch widgets.
     */
    class claCoreData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays visible until the last step of onPostExecute; it is not hidden
            // when the screen goes back early.
            pbrPreload.setVisibility(View.VISIBLE);
        }


        @Override
        protected String doInBackground(String... strings) {

            // Must run before loadGallery so the thumbnail is the first entry in lista and thus
            // the first gallery page.
            loadCoreData();

            loadGallery();

            return "OK";
        }

        /**
         * Runs on the UI thread once both loaders have finished. If the row was filtered out, values
         * is empty and the screen goes back.
         */
        @Override
        protected void onPostExecute(String s) {
            // The fragment may have been detached while loading; then getContext() would return
            // null and the UI work below could not run.
            if (!isAdded()) return;
            if (values.size() == 0) { delegate.returnBack("toRight"); return; }

            Bitmap bitmap;
            Bitmap bmpCaching;
            claFilesystem file = new claFilesystem();

            for (ContentValues row : lista) {

                // The bitmap is looked up by the link and file name pair used when it was
                // registered. If nothing is cached, the app logo file is read instead, so the
                // gallery always gets one page per entry.
                bmpCaching = caching.getInstance(getContext()).getElement(row.get("link").toString(), row.get("nomeFile").toString());

                if (bmpCaching == null) {
                    bitmap = file.readBitmap(getContext(), loadLogo());
                } else {
                    bitmap = bmpCaching;
                }

                vfpGallery.addView(loadGalleryElement(bitmap));
            }

            // Pages change by themselves every 4000 ms; swipes step manually as well.
            vfpGallery.setAutoStart(true);
            vfpGallery.setFlipInterval(4000);
            vfpGallery.startFlipping();

            txtLabel.setText(values.get("label").toString());
            txtData.setText(values.get("sottotitolo").toString());
            lblIndicazionePrezzo.setText(values.get("indicazionePrezzo").toString());
            txtPrezzo.setText(values.get("prezzo").toString());
            txtDettagli.setText(values.get("dettagli").toString());

            urlVideo = values.get("video").toString();

            // The price row is hidden only for this exact text. INVISIBLE keeps its space in the
            // layout, whereas GONE would not.
            if (values.get("prezzo").toString().equals("€ 0,00")) {
                lltPrezzo.setVisibility(View.INVISIBLE);
            }

            // The date row shows the subtitle, so an empty subtitle hides the whole row.
            if (values.get("sottotitolo").toString().equals("")) {
                lltData.setVisibility(View.INVISIBLE);
            }

            setListner();

            // The video button is hidden when there is no address, but it still has the listener
            // attached just above.
            if (urlVideo.isEmpty()) {
                cmdVideo.setVisibility(View.INVISIBLE);
            }

            if (flagAllegati) {
                cmdAllegati.setVisibility(View.VISIBLE);
            } else {
                cmdAllegati.setVisibility(View.INVISIBLE);
            }

            // "True" opens the attachments view right away, on top of this screen.
            if (openAllegati.equals("True")) {
                delegate.loadView(18, idProdotto, "", "fromBottom", false);
            }

            // Only "False" selects the custom bar; any other value, including "True", keeps the
            // default bar.
            if (values.get("consolleDefault").equals("False")) {
                lltConsolleDefault.setVisibility(View.INVISIBLE);
                lltConsollePersonalizzata.setVisibility(View.VISIBLE);
                consolle_set();
            } else {
                lltConsolleDefault.setVisibility(View.VISIBLE);
                lltConsollePersonalizzata.setVisibility(View.INVISIBLE);
            }

            // Hidden last, after the gallery, texts and buttons are all set up.
            pbrPreload.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * The host activity must implement scheletro. Otherwise attaching fails with a
     * ClassCastException naming the context, and every navigation call depends on this delegate.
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
