/*
 * Shows the detail screen for one content record from the local database, chosen by the "azione"
 * argument, and lets the user open its attachments. onCreateView binds the views, hides every
 * panel, wires the listeners and starts claCoreData; its background step fills lista (and
 * listaAllegati for list and grid layouts), and its UI step shows one panel picked by the record's
 * layout code. Attachment taps go through setLayoutAllegato, which either shows the attachment in
 * this fragment's own panels (setting indietro so the back button closes it first), hands a URL to
 * another app, or starts claDownloadFile to fetch a PDF and open it through FileProvider. All
 * navigation away from the screen goes through the host activity, which must implement scheletro.
 */
package com.lorvivik.itessera.view;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claContenuti;
import com.lorvivik.itessera.model.claContenutiAllegati;
import com.lorvivik.itessera.network.claFilesystem;
import com.lorvivik.itessera.service.caching;
import com.lorvivik.itessera.service.scheletro;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class claContenutiDettagli extends Fragment {
   /**
    * Root of the inflated layout; mapControl looks up every view id in it, so it must be set
    * before any other setup step runs.
    */
   View view;
   /**
    * Host activity cast in onAttach; every call to go back, go home or open another view goes
    * through it.
    */
   scheletro delegate;

   /**
    * The attachment list is used for layout "4" and the grid for layout "5"; both feed tapped rows
    * to setLayoutAllegato.
    */
   ListView lvwElencoAllegati;
   GridView gvwElencoAllegati;

   ScrollView svwDescrizione;
   ImageView imgGallery;
   TextView lblLabel;
   TextView lblSottotitolo;
   TextView lblDescrizione;

   RelativeLayout rltSingolaFoto;
   ImageView imgSingolaFoto;

   RelativeLayout rltWeb;
   WebView wvwWeb;

   RelativeLayout rltElencoAllegati;
   ImageView imgElencoGallery;
   TextView lblSottotitoloElenco;

   Button cmdTorna;
   Button cmdChiama;
   Button cmdMail;
   Button cmdHome;

   LinearLayout lltConsolleDefault;
   LinearLayout lltConsollePersonalizzata;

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

   /**
    * rltDownload is visible only while claDownloadFile runs; rltPreload is the general loading
    * overlay shown during the core load, web page loads and attachment taps.
    */
   RelativeLayout rltDownload;
   RelativeLayout rltPreload;

   /**
    * Filled by loadCoreData on the background thread and read by onPostExecute and the button
    * listeners on the UI thread. If the query finds no row, the map stays empty and the screen goes
    * back.
    */
   ContentValues lista = new ContentValues();
   /**
    * Built only by loadAllegati, so it stays null unless the record's layout is "4" or "5", which
    * are also the only onPostExecute branches that read it.
    */
   List<ContentValues> listaAllegati;

   /**
    * Layout code of the main record as text, set in the background step and used by onPostExecute
    * to pick which panel to show.
    */
   String layout_2 = "0";
   /**
    * True while an attachment is shown over the content by setLayoutAllegato (codes "0" to "3");
    * cmdTorna reads it to close that view instead of leaving the screen.
    */
   boolean indietro = false;

   /**
    * Binds every view field from view; setControl and setListner dereference these fields, so this
    * must run first.
    */
   private void mapControl() {
      svwDescrizione      = (ScrollView) view.findViewById(R.id.svwDescrizione);
      rltSingolaFoto      = (RelativeLayout) view.findViewById(R.id.rltSingolaFoto);
      rltWeb              = (RelativeLayout) view.findViewById(R.id.rltWeb);
      rltElencoAllegati   = (RelativeLayout) view.findViewById(R.id.rltElencoAllegati);
      rltPreload          = (RelativeLayout) view.findViewById(R.id.rltPreload);
      imgGallery          = (ImageView) view.findViewById(R.id.imgGallery);
      lblLabel            = (TextView) view.findViewById(R.id.lblLabel);
      lblSottotitolo      = (TextView) view.findViewById(R.id.lblSottotitolo);
      lblDescrizione      = (TextView) view.findViewById(R.id.lblDescrizione);
      imgSingolaFoto      = (ImageView) view.findViewById(R.id.imgSingolaFoto);
      imgElencoGallery    = (ImageView) view.findViewById(R.id.imgElencoGallery);
      lblSottotitoloElenco= (TextView) view.findViewById(R.id.lblSottotitoloElenco);
      lvwElencoAllegati   = (ListView) view.findViewById(R.id.lvwElencoAllegati);
      gvwElencoAllegati   = (GridView) view.findViewById(R.id.gvwElencoAllegati);
      rltDownload         = (RelativeLayout) view.findViewById(R.id.rltDownload);
      wvwWeb              = (WebView) view.findViewById(R.id.wvwWeb);

      lltConsolleDefault         = (LinearLayout) view.findViewById(R.id.lltConsolleDefault);
      lltConsollePersonalizzata  = (LinearLayout) view.findViewById(R.id.lltConsollePersonalizzata);

      cmdTorna    = (Button) view.findViewById(R.id.cmdTorna);
      cmdChiama   = (Button) view.findViewById(R.id.cmdChiama);
      cmdMail     = (Button) view.findViewById(R.id.cmdMail);
      cmdHome     = (Button) view.findViewById(R.id.cmdHome);

      lltPulsante1   = (LinearLayout) view.findViewById(R.id.lltPulsante1);
      lltPulsante2   = (LinearLayout) view.findViewById(R.id.lltPulsante2);
      lltPulsante3   = (LinearLayout) view.findViewById(R.id.lltPulsante3);
      lltPulsante4   = (LinearLayout) view.findViewById(R.id.lltPulsante4);

      lblPulsante1   = (TextView) view.findViewById(R.id.lblPulsante1);
      lblPulsante2   = (TextView) view.findViewById(R.id.lblPulsante2);
      lblPulsante3   = (TextView) view.findViewById(R.id.lblPulsante3);
      lblPulsante4   = (TextView) view.findViewById(R.id.lblPulsante4);

      cmdPulsante1   = (Button) view.findViewById(R.id.cmdPulsante1);
      cmdPulsante2   = (Button) view.findViewById(R.id.cmdPulsante2);
      cmdPulsante3   = (Button) view.findViewById(R.id.cmdPulsante3);
      cmdPulsante4   = (Button) view.findViewById(R.id.cmdPulsante4);
   }

   /**
    * Hides all panels and overlays so nothing shows until onPostExecute picks one, and enables
    * JavaScript for the WebView that layout "3" and web attachments load into.
    */
   private void setControl() {
      svwDescrizione.setVisibility(View.INVISIBLE);
      rltSingolaFoto.setVisibility(View.INVISIBLE);
      rltWeb.setVisibility(View.INVISIBLE);
      rltElencoAllegati.setVisibility(View.INVISIBLE);
      lvwElencoAllegati.setVisibility(View.INVISIBLE);
      gvwElencoAllegati.setVisibility(View.INVISIBLE);
      rltPreload.setVisibility(View.INVISIBLE);
      rltDownload.setVisibility(View.INVISIBLE);

      WebSettings webSettings = wvwWeb.getSettings();
      webSettings.setJavaScriptEnabled(true);
   }

   /**
    * Wires the buttons, the WebView page callbacks and the attachment list and grid; all handlers
    * read the shared fields lista, indietro and delegate.
    */
   private void setListner() {

      // Two-level back: when an attachment is open, hides the three panels setLayoutAllegato can
      // show and clears the flag, leaving rltElencoAllegati (the list or grid) on screen;
      // otherwise asks the host to go back.
      cmdTorna.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            if (indietro == true) {
               svwDescrizione.setVisibility(View.INVISIBLE);
               rltSingolaFoto.setVisibility(View.INVISIBLE);
               rltWeb.setVisibility(View.INVISIBLE);

               indietro = false;
            } else {
               delegate.returnBack("toRight");
            }
         }
      });

      cmdHome.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            delegate.loadHomePage("toBottom");
         }
      });

      cmdChiama.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Asks the host for view code 15, the same code getIcona maps to the phone icon, with
            // empty action and grid arguments.
            delegate.loadView(15, "", "", "fromBottom", false);
         }
      });

      cmdMail.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            openEmailPicker();
         }
      });

      // The overlay is shown when a page starts and hidden when it finishes, so for layout "3" the
      // overlay from onPreExecute stays up until the page is loaded, since that branch of
      // onPostExecute does not hide it.
      wvwWeb.setWebViewClient(new WebViewClient() {
         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            rltPreload.setVisibility(View.VISIBLE);
         }

         @Override
         public void onPageFinished(WebView view, String url) {
            rltPreload.setVisibility(View.INVISIBLE);
         }

      });

      lvwElencoAllegati.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(android.widget.AdapterView<?> av, View arg1, int index, long arg3) {
            // Items come from the adapter built over listaAllegati, so each is one attachment's
            // ContentValues as filled by loadAllegati.
            ContentValues allegato = (ContentValues) av.getItemAtPosition(index);

            // Shown before the attachment is handled; each branch of setLayoutAllegato hides it
            // again, except a web attachment, where the WebViewClient hides it when the page
            // finishes.
            rltPreload.setVisibility(View.VISIBLE);

            setLayoutAllegato(allegato);
         }
      });

      lvwElencoAllegati.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Stops the scrolling parent from taking over the gesture so the list can scroll
            // inside it; returning false lets the list still handle taps and scrolling normally.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
         }
      });

      gvwElencoAllegati.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(android.widget.AdapterView<?> av, View arg1, int index, long arg3) {
            ContentValues allegato = (ContentValues) av.getItemAtPosition(index);
            rltPreload.setVisibility(View.VISIBLE);

            setLayoutAllegato(allegato);
         }
      });

      gvwElencoAllegati.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Same as for the list: keeps the scrolling parent from stealing the grid's scroll
            // gesture while leaving normal handling in place.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
         }
      });
   }

   /**
    * Loads the record off the UI thread and then builds the screen; it is started with no
    * arguments from onCreateView and returns "OK" or "KO".
    */
   class claCoreData extends AsyncTask<String, Void, String> {

      protected void onPreExecute() {
         super.onPreExecute();

         // Visible from here until onPostExecute hides it in the chosen branch, or until the
         // WebViewClient hides it for layout "3".
         rltPreload.setVisibility(View.VISIBLE);
      }

      @Override
      protected String doInBackground(String... strings) {
         loadCoreData();

         // This touches only fields and not views, so it can run on the background thread. If no
         // record matched, there is nothing to load.
         if (lista.size() == 0) return "KO";
         layout_2 = lista.get("layout").toString();
         // Only the list ("4") and grid ("5") layouts show attachments, so other layouts skip the
         // second query.
         if (layout_2.equals("4") || layout_2.equals("5")) {
            loadAllegati();
         }

         return "OK";
      }

      @Override
      protected void onPostExecute(String resultado) {
         // If the fragment was detached while the query ran, no view is touched, because
         // getContext and getActivity would no longer refer to a host.
         if (!isAdded()) return;
         if (lista.size() == 0) { delegate.returnBack("toRight"); return; }
         String link;
         String key;
         Bitmap thumbnail;

         // Resets the main panels before one is chosen, so a panel from any earlier state is not
         // left showing.
         svwDescrizione.setVisibility(View.INVISIBLE);
         rltSingolaFoto.setVisibility(View.INVISIBLE);
         rltWeb.setVisibility(View.INVISIBLE);
         rltElencoAllegati.setVisibility(View.INVISIBLE);

         // The exact text "False" selects the custom button bar filled by consolle_set; any other
         // value, including "True", shows the default bar.
         if (lista.get("consolleDefault").equals("False")) {
            lltConsolleDefault.setVisibility(View.INVISIBLE);
            lltConsollePersonalizzata.setVisibility(View.VISIBLE);

            consolle_set();
         } else {
            lltConsolleDefault.setVisibility(View.VISIBLE);
            lltConsollePersonalizzata.setVisibility(View.INVISIBLE);
         }

         // A layout code outside "0" to "5" matches no case, so every panel stays hidden and the
         // loading overlay stays visible.
         switch(layout_2) {
            case "1": //Solo foto fullscreen
               link = lista.get("link").toString();
               key = lista.get("key").toString();
               // Reads the image registered under this same link and key by addElement in
               // loadCoreData.
               thumbnail = caching.getInstance(getContext()).getElement(link, key);

               imgSingolaFoto.setImageBitmap(thumbnail);

               rltSingolaFoto.setVisibility(View.VISIBLE);
               rltPreload.setVisibility(View.INVISIBLE);
               break;
            // Code "0" falls through to "2": both show the image with texts, and an empty text is
            // set to GONE so its space closes up.
            case "0":
            case "2": //Foto e descrizione
               link = lista.get("link").toString();
               key = lista.get("key").toString();
               thumbnail = caching.getInstance(getContext()).getElement(link, key);

               imgGallery.setImageBitmap(thumbnail);

               if (lista.get("label").toString().equals("")) {
                  lblLabel.setVisibility(View.GONE);
               } else {
                  lblLabel.setText(lista.get("label").toString());
                  lblLabel.setVisibility(View.VISIBLE);
               }

               if (lista.get("sottotitolo").toString().equals("")) {
                  lblSottotitolo.setVisibility(View.GONE);
               } else {
                  lblSottotitolo.setText(lista.get("sottotitolo").toString());
                  lblSottotitolo.setVisibility(View.VISIBLE);
               }

               if (lista.get("descrizione").toString().equals("")) {
                  lblDescrizione.setVisibility(View.GONE);
               } else {
                  lblDescrizione.setText(lista.get("descrizione").toString());
                  lblDescrizione.setVisibility(View.VISIBLE);
               }

               svwDescrizione.setVisibility(View.VISIBLE);
               rltPreload.setVisibility(View.INVISIBLE);
               break;
            case "3": //Website
               String website = lista.get("website").toString();
               String targetFlag = lista.get("targetWebsite").toString();

               // An empty address shows an error and hides the overlay here; otherwise the overlay
               // stays until the WebViewClient's onPageFinished hides it.
               if (website.equals("")) {
                  showNotifica(getContext().getString(R.string.contenuti_dettagli_erroreLinkTitle),
                               getContext().getString(R.string.contenuti_dettagli_erroreLinkBody));

                  rltPreload.setVisibility(View.INVISIBLE);
               } else {
                  wvwWeb.loadUrl(website);

                  rltWeb.setVisibility(View.VISIBLE);
               }
               break;
            case "4": //Elenco lista
               // The list adapter wraps listaAllegati, which loadAllegati has already filled with
               // only the currently visible attachments.
               claContenutiDettagliAdapter adapter = new claContenutiDettagliAdapter(getActivity(), R.layout.contenuti_dettagli_row, listaAllegati);
               adapter.setDropDownViewResource(R.layout.contenuti_dettagli_row);
               lvwElencoAllegati.setAdapter(adapter);

               link = lista.get("link").toString();
               key = lista.get("key").toString();

               thumbnail = caching.getInstance(getContext()).getElement(link, key);

               imgElencoGallery.setImageBitmap(thumbnail);

               if (lista.get("sottotitolo").toString().equals("")) {
                  lblSottotitoloElenco.setVisibility(View.GONE);
               } else {
                  lblSottotitoloElenco.setText(lista.get("sottotitolo").toString());
                  lblSottotitoloElenco.setVisibility(View.VISIBLE);
               }

               rltElencoAllegati.setVisibility(View.VISIBLE);
               lvwElencoAllegati.setVisibility(View.VISIBLE);

               rltPreload.setVisibility(View.INVISIBLE);

               // With openAllegati set to "True", the first attachment opens at once, so for
               // example a single PDF attachment starts downloading without a tap; the isEmpty
               // check keeps get(0) from failing when no attachment is currently visible.
               if (lista.get("openAllegati").toString().equals("True") && !listaAllegati.isEmpty()) {
                  ContentValues riga = listaAllegati.get(0);

                  setLayoutAllegato(riga);
               }
               break;
            case "5": //Elenco griglia
               // Grid variant of case "4", with the same header handling and the same automatic
               // opening of the first attachment.
               claContenutiDettagliAdapterGrid adaptergrid = new claContenutiDettagliAdapterGrid(getActivity(), R.layout.contenuti_dettagli_gridrow, listaAllegati);
               adaptergrid.setDropDownViewResource(R.layout.contenuti_dettagli_gridrow);
               gvwElencoAllegati.setAdapter(adaptergrid);

               link = lista.get("link").toString();
               key = lista.get("key").toString();

               thumbnail = caching.getInstance(getContext()).getElement(link, key);

               imgElencoGallery.setImageBitmap(thumbnail);

               if (lista.get("sottotitolo").toString().equals("")) {
                  lblSottotitoloElenco.setVisibility(View.GONE);
               } else {
                  lblSottotitoloElenco.setText(lista.get("sottotitolo").toString());
                  lblSottotitoloElenco.setVisibility(View.VISIBLE);
               }

               rltElencoAllegati.setVisibility(View.VISIBLE);
               gvwElencoAllegati.setVisibility(View.VISIBLE);

               rltPreload.setVisibility(View.INVISIBLE);

               if (lista.get("openAllegati").toString().equals("True") && !listaAllegati.isEmpty()) {
                  ContentValues riga = listaAllegati.get(0);

                  setLayoutAllegato(riga);
               }
               break;

         }
      }
   }

   /**
    * Runs on the background thread: queries the content table for the active, non-deleted row
    * whose id equals the "azione" argument and copies its columns into lista, along with the image
    * link, cache key and table name.
    */
   private void loadCoreData() {
      claProvider dbHelper = new claProvider(getActivity());
      // The model is built here only for its tableName, which names the queried table and prefixes
      // the cache key.
      claContenuti clsModel = new claContenuti(getContext(), "0");
      String idContenuto = this.getArguments().getString("azione");

      dbHelper.open();
      Cursor cursor = dbHelper.search(clsModel.tableName, new String[] {"id",
                                                                        "layout",
                                                                        "label",
                                                                        "sottotitolo",
                                                                        "descrizione",
                                                                        "website",
                                                                        "targetWebsite",
                                                                        "openAllegati",
                                                                        "consolleDefault",
                                                                        "gallery",
                                                                        "label1",
                                                                        "idDestinazione1",
                                                                        "azione1",
                                                                        "flagGrid1",
                                                                        "label2",
                                                                        "idDestinazione2",
                                                                        "azione2",
                                                                        "flagGrid2",
                                                                        "label3",
                                                                        "idDestinazione3",
                                                                        "azione3",
                                                                        "flagGrid3",
                                                                        "label4",
                                                                        "idDestinazione4",
                                                                        "azione4",
                                                                        "flagGrid4"},
                                                                        "deleted='False' AND actived='True' AND id=" + idContenuto);

      // Every key is overwritten on each row, so if several rows matched, lista would end up
      // holding the last one; with no row the loop does not run and lista stays empty.
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {

         lista.put("id", cursor.getInt(cursor.getColumnIndex("id")));
         lista.put("layout", cursor.getString(cursor.getColumnIndex("layout")));
         lista.put("label", cursor.getString(cursor.getColumnIndex("label")));
         lista.put("sottotitolo", cursor.getString(cursor.getColumnIndex("sottotitolo")));
         lista.put("descrizione", cursor.getString(cursor.getColumnIndex("descrizione")));
         lista.put("website", cursor.getString(cursor.getColumnIndex("website")));
         lista.put("targetWebsite", cursor.getString(cursor.getColumnIndex("targetWebsite")));
         lista.put("openAllegati", cursor.getString(cursor.getColumnIndex("openAllegati")));
         lista.put("consolleDefault", cursor.getString(cursor.getColumnIndex("consolleDefault")));

         lista.put("label1", cursor.getString(cursor.getColumnIndex("label1")));
         lista.put("idDestinazione1", cursor.getString(cursor.getColumnIndex("idDestinazione1")));
         lista.put("azione1", cursor.getString(cursor.getColumnIndex("azione1")));
         lista.put("flagGrid1", cursor.getString(cursor.getColumnIndex("flagGrid1")));
         lista.put("label2", cursor.getString(cursor.getColumnIndex("label2")));
         lista.put("idDestinazione2", cursor.getString(cursor.getColumnIndex("idDestinazione2")));
         lista.put("azione2", cursor.getString(cursor.getColumnIndex("azione2")));
         lista.put("flagGrid2", cursor.getString(cursor.getColumnIndex("flagGrid2")));
         lista.put("label3", cursor.getString(cursor.getColumnIndex("label3")));
         lista.put("idDestinazione3", cursor.getString(cursor.getColumnIndex("idDestinazione3")));
         lista.put("azione3", cursor.getString(cursor.getColumnIndex("azione3")));
         lista.put("flagGrid3", cursor.getString(cursor.getColumnIndex("flagGrid3")));
         lista.put("label4", cursor.getString(cursor.getColumnIndex("label4")));
         lista.put("idDestinazione4", cursor.getString(cursor.getColumnIndex("idDestinazione4")));
         lista.put("azione4", cursor.getString(cursor.getColumnIndex("azione4")));
         lista.put("flagGrid4", cursor.getString(cursor.getColumnIndex("flagGrid4")));

         String media = cursor.getString(cursor.getColumnIndex("gallery"));
         // Key is table name, gallery value and id joined by underscores; for table T, gallery
         // "a.jpg" and id 7 it is "T_a.jpg_7".
         String key = clsModel.tableName + "_" + cursor.getString(cursor.getColumnIndex("gallery")) + "_" + cursor.getString(cursor.getColumnIndex("id"));

         // Registers the image with the cache now, so onPostExecute can later fetch it with
         // getElement using the same link and key.
         caching.getInstance(getContext()).addElement(media, key);

         lista.put("link", media);
         lista.put("key", key);

         lista.put("tableName", clsModel.tableName);

         cursor.moveToNext();
      }
      // Cursor and database are closed only after the loop has copied everything into lista.
      cursor.close();
      dbHelper.close();
   }

   /**
    * Builds a new listaAllegati on each call from the attachment rows whose idContenuto equals the
    * "azione" argument, keeping only those whose visibility window contains the current time.
    */
   private void loadAllegati() {
      claProvider dbHelper = new claProvider(getActivity());
      claContenutiAllegati clsModel = new claContenutiAllegati(getContext(), "0");
      listaAllegati = new ArrayList<ContentValues>();
      ContentValues allegato = null;
      String idContenuto = this.getArguments().getString("azione");

      dbHelper.open();
      Cursor cursor = dbHelper.search(clsModel.tableName, new String[] {"id",
                                                                        "layout",
                                                                        "label",
                                                                        "sottotitolo",
                                                                        "descrizione",
                                                                        "website",
                                                                        "media",
                                                                        "idFiles",
                                                                        "allegato",
                                                                        "visibileDal",
                                                                        "visibileAl"},
                                                                        "deleted='False' AND actived='True' AND idContenuto=" + idContenuto);

      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {

         // Any exception for a row, such as a missing date or one that does not match the pattern,
         // is swallowed and that row is skipped without stopping the loop.
         try {
            allegato = new ContentValues();

            // Dates are read in the pattern "yyyy-MM-dd HH:mm:ss" in the device's default time
            // zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dtDal = formatter.parse(cursor.getString(cursor.getColumnIndex("visibileDal")));
            Date dtTo = formatter.parse(cursor.getString(cursor.getColumnIndex("visibileAl")));
            Date dtNow = new Date();

            // Both comparisons are strict, so an attachment whose start or end equals the current
            // instant is left out.
            if (dtDal.before(dtNow) && dtTo.after(dtNow)){
               allegato.put("id", cursor.getInt(cursor.getColumnIndex("id")));
               allegato.put("layout", cursor.getString(cursor.getColumnIndex("layout")));
               allegato.put("label", cursor.getString(cursor.getColumnIndex("label")));
               allegato.put("sottotitolo", cursor.getString(cursor.getColumnIndex("sottotitolo")));
               allegato.put("descrizione", cursor.getString(cursor.getColumnIndex("descrizione")));
               allegato.put("website", cursor.getString(cursor.getColumnIndex("website")));
               allegato.put("media", cursor.getString(cursor.getColumnIndex("media")));
               allegato.put("idFiles", cursor.getString(cursor.getColumnIndex("idFiles")));
               allegato.put("allegato", cursor.getString(cursor.getColumnIndex("allegato")));

               allegato.put("tableName", clsModel.tableName);

               String media = cursor.getString(cursor.getColumnIndex("media"));
               // Same key scheme as loadCoreData but with the media value: table T, media "b.png",
               // id 3 gives "T_b.png_3".
               String key = clsModel.tableName + "_" + cursor.getString(cursor.getColumnIndex("media")) + "_" + cursor.getString(cursor.getColumnIndex("id"));

               caching.getInstance(getContext()).addElement(media, key);

               allegato.put("link", media);
               allegato.put("key", key);

               // Only rows inside their window reach the list, so its size can be smaller than the
               // query result.
               listaAllegati.add(allegato);
            }
         } catch (Exception error) {}

         cursor.moveToNext();
      }
      cursor.close();
      dbHelper.close();
   }

   /**
    * Maps a destination code to its button icon; several codes share an icon (6 and 7, 8 and 9, 15
    * and 27), and any unlisted code returns 0, which makes setBackgroundResource remove the
    * button's background.
    */
   private int getIcona(int azione) {

      int icona = 0;

      switch(azione) {
         case 2: icona = R.drawable.home; break;
         case 5: icona = R.drawable.mondo; break;
         case 6: icona = R.drawable.carrello; break;
         case 7: icona = R.drawable.carrello; break;
         case 8: icona = R.drawable.raccoglitori; break;
         case 9: icona = R.drawable.raccoglitori; break;
         case 10: icona = R.drawable.card; break;
         case 11: icona = R.drawable.movimenti; break;
         case 13: icona = R.drawable.maps; break;
         case 15: icona = R.drawable.telefono; break;
         case 17: icona = R.drawable.busta; break;
         case 19: icona = R.drawable.preventivo; break;
         case 20: icona = R.drawable.banconote; break;
         case 22: icona = R.drawable.info; break;
         case 23: icona = R.drawable.qr; break;
         case 25: icona = R.drawable.mondo; break;
         case 26: icona = R.drawable.banconote; break;
         case 27: icona = R.drawable.telefono; break;
         case 28: icona = R.drawable.busta; break;
         case 29: icona = R.drawable.youtube; break;
      }

      return icona;
   }

   /**
    * Fills the four custom button slots from lista: an idDestinazione of "0" hides the slot with
    * GONE, otherwise the slot shows its label and the icon from getIcona, and a tap asks the host
    * to load that destination with its action and grid flag.
    */
   private void consolle_set() {
      if (lista.get("idDestinazione1").toString().equals("0")) {
         lltPulsante1.setVisibility(View.GONE);
      } else {
         lltPulsante1.setVisibility(View.VISIBLE);
         lblPulsante1.setText(lista.get("label1").toString());
         cmdPulsante1.setBackgroundResource(getIcona(Integer.parseInt(lista.get("idDestinazione1").toString())));

         cmdPulsante1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Values are read from lista at tap time, so the tap uses whatever the map holds
               // when the button is pressed.
               delegate.loadView(Integer.parseInt(lista.get("idDestinazione1").toString()), lista.get("azione1").toString(), lista.get("flagGrid1").toString(), "fromRight", false);
            }
         });
      }

      if (lista.get("idDestinazione2").toString().equals("0")) {
         lltPulsante2.setVisibility(View.GONE);
      } else {
         lltPulsante2.setVisibility(View.VISIBLE);
         lblPulsante2.setText(lista.get("label2").toString());
         cmdPulsante2.setBackgroundResource(getIcona(Integer.parseInt(lista.get("idDestinazione2").toString())));

         cmdPulsante2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               delegate.loadView(Integer.parseInt(lista.get("idDestinazione2").toString()), lista.get("azione2").toString(), lista.get("flagGrid2").toString(), "fromRight", false);
            }
         });
      }

      if (lista.get("idDestinazione3").toString().equals("0")) {
         lltPulsante3.setVisibility(View.GONE);
      } else {
         lltPulsante3.setVisibility(View.VISIBLE);
         lblPulsante3.setText(lista.get("label3").toString());
         cmdPulsante3.setBackgroundResource(getIcona(Integer.parseInt(lista.get("idDestinazione3").toString())));

         cmdPulsante3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               delegate.loadView(Integer.parseInt(lista.get("idDestinazione3").toString()), lista.get("azione3").toString(), lista.get("flagGrid3").toString(), "fromRight", false);
            }
         });
      }

      if (lista.get("idDestinazione4").toString().equals("0")) {
         lltPulsante4.setVisibility(View.GONE);
      } else {
         lltPulsante4.setVisibility(View.VISIBLE);
         lblPulsante4.setText(lista.get("label4").toString());
         cmdPulsante4.setBackgroundResource(getIcona(Integer.parseInt(lista.get("idDestinazione4").toString())));

         cmdPulsante4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               delegate.loadView(Integer.parseInt(lista.get("idDestinazione4").toString()), lista.get("azione4").toString(), lista.get("flagGrid4").toString(), "fromRight", false);
            }
         });
      }
   }

   /**
    * Shows one attachment according to its own layout code; it calls toString on every field up
    * front, so the row must carry all these keys, as rows built by loadAllegati do.
    */
   private void setLayoutAllegato(ContentValues riga) {
      String id = riga.get("id").toString();
      String layout = riga.get("layout").toString();
      String label = riga.get("label").toString();
      String sottotitolo = riga.get("sottotitolo").toString();
      String descrizione = riga.get("descrizione").toString();
      String website = riga.get("website").toString();
      String allegato = riga.get("allegato").toString();
      String idFiles = riga.get("idFiles").toString();
      // Local file name for a PDF attachment: table T with idFiles "42" gives "T_allegato_42.pdf",
      // so attachments sharing an idFiles reuse the same downloaded file.
      String allegatoFileName = riga.get("tableName").toString() + "_allegato_" + idFiles + ".pdf";

      String link = riga.get("link").toString();
      String key = riga.get("key").toString();

      Bitmap thumbnail;

      // Codes "0" to "3" show the attachment in this fragment and set indietro, "4" and "5" hand
      // the website URL to another app, and "6" downloads and opens a PDF; any other code does
      // nothing and leaves the overlay visible.
      switch(layout) {
         // Unlike case "2", this shows the texts even when empty, so labels left GONE by an
         // earlier view are shown again.
         case "0": //Solo foto
            thumbnail = caching.getInstance(getContext()).getElement(link, key);

            imgGallery.setImageBitmap(thumbnail);

            lblLabel.setText(label);
            lblSottotitolo.setText(sottotitolo);
            lblDescrizione.setText(descrizione);
            lblLabel.setVisibility(View.VISIBLE);
            lblSottotitolo.setVisibility(View.VISIBLE);
            lblDescrizione.setVisibility(View.VISIBLE);

            svwDescrizione.setVisibility(View.VISIBLE);
            indietro = true;
            rltPreload.setVisibility(View.INVISIBLE);
            break;
         // Uses the full-screen image panel; setting indietro lets the back button close it before
         // leaving the screen.
         case "1": //Solo foto full screen
            thumbnail = caching.getInstance(getContext()).getElement(link, key);

            imgSingolaFoto.setImageBitmap(thumbnail);

            rltSingolaFoto.setVisibility(View.VISIBLE);
            indietro = true;
            rltPreload.setVisibility(View.INVISIBLE);
            break;
         case "2": //Solo foto + descrizione
            thumbnail = caching.getInstance(getContext()).getElement(link, key);

            imgGallery.setImageBitmap(thumbnail);

            if (label.equals("")) {
               lblLabel.setVisibility(View.GONE);
            } else {
               lblLabel.setVisibility(View.VISIBLE);
               lblLabel.setText(label);
            }

            if (sottotitolo.equals("")) {
               lblSottotitolo.setVisibility(View.GONE);
            } else {
               lblSottotitolo.setVisibility(View.VISIBLE);
               lblSottotitolo.setText(sottotitolo);
            }

            if (descrizione.equals("")) {
               lblDescrizione.setVisibility(View.GONE);
            } else {
               lblDescrizione.setVisibility(View.VISIBLE);
               lblDescrizione.setText(descrizione);
            }

            svwDescrizione.setVisibility(View.VISIBLE);
            indietro = true;
            rltPreload.setVisibility(View.INVISIBLE);
            break;
         case "3": //Website

            // An empty website shows an error and leaves indietro false, so the back button still
            // leaves the screen.
            if (website.equals("")) {
               showNotifica(getContext().getString(R.string.contenuti_dettagli_erroreLinkTitle),
                            getContext().getString(R.string.contenuti_dettagli_erroreLinkBody));

               rltPreload.setVisibility(View.INVISIBLE);
            } else {
               wvwWeb.loadUrl(website);

               indietro = true;

               rltWeb.setVisibility(View.VISIBLE);
            }

            break;
         case "4": //Apertura diretta di un link esterno
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(website));
            // If no installed app can handle the URL (or it is empty), startActivity throws
            // ActivityNotFoundException, and the user is told no app can open it.
            try {
               startActivity(i);
            } catch (ActivityNotFoundException e) {
               showNotifica(getContext().getString(R.string.contenuti_dettagli_erroreStartActivityTitle),
                            getContext().getString(R.string.contenuti_dettagli_erroreStartActivityBody));
            }

            rltPreload.setVisibility(View.INVISIBLE);
            break;
         case "5": //Apertura file da scaricare
            // Handled exactly as case "4": the website URL goes to whatever app handles
            // ACTION_VIEW, with the same error dialog if none can.
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(website));
            try {
               startActivity(i);
            } catch (ActivityNotFoundException e) {
               showNotifica(getContext().getString(R.string.contenuti_dettagli_erroreStartActivityTitle),
                            getContext().getString(R.string.contenuti_dettagli_erroreStartActivityBody));
            }

            rltPreload.setVisibility(View.INVISIBLE);
            break;
         // The download goes to internal storage, so it needs no storage permission. The overlay
         // is hidden, because the download has its own rltDownload indicator.
         case "6": //Pdf
            try {
               // Argument order must match claDownloadFile.doInBackground: the URL to fetch first,
               // then the local file name.
               String [] params = new String[2];
               params[0] = allegato;
               params[1] = allegatoFileName;

               claDownloadFile asyncDownload = new claDownloadFile();
               asyncDownload.execute(params);

               rltPreload.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
               showNotifica(getContext().getString(R.string.contenuti_dettagli_erroreStorageTitle),
                            getContext().getString(R.string.contenuti_dettagli_erroreStorageBody));
            }

            break;
      }
   }

   /**
    * Asks for both storage permissions together if either is missing, with request code 100; the
    * request does not block the rest of onCreateView.
    */
   private void requestPermission(){
      if ((ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ||
            (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
         ActivityCompat.requestPermissions(getActivity(), new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 100);
      }
   }

   /**
    * Opens the downloaded PDF from the downloadAllegati folder under the app's files directory,
    * exposing it as a content URI through FileProvider with the authority from R.string.provider.
    */
   private void openFile(String nomeCartella, String nomeFile) {
      File extDownload = new File(getActivity().getFilesDir(), "downloadAllegati");
      File pdf = new File(extDownload, nomeFile);
      Uri fileUri = FileProvider.getUriForFile(getContext(), getActivity().getString(R.string.provider), pdf);

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(
            fileUri,
            "application/pdf");

      // The read grant lets the receiving viewer open the content URI; NO_HISTORY keeps the viewer
      // out of the back stack once the user leaves it.
      intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
      intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );

      // No matching viewer shows the error dialog with the exception message; any other exception
      // from startActivity shows a dialog offering to open a store page for a PDF reader.
      try {
         startActivity(intent);
      } catch (ActivityNotFoundException e) {
         e.printStackTrace();

         showNotifica(getContext().getString(R.string.contenuti_dettagli_erroreStartActivityTitle),
                      getContext().getString(R.string.contenuti_dettagli_erroreStartActivityBody) + " " + e.getMessage().toString());
      } catch(Exception error) {
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setTitle("Non ho trovato un app in grado di leggere il file!");
         builder.setMessage("Vuoi provare a cercare un app sullo store di Google?");
         builder.setPositiveButton("Si, grazie", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialo, int id) {
               Intent intent = new Intent(Intent.ACTION_VIEW);
               intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
               startActivity(intent);
            }
         });

         builder.setNegativeButton("No, lascia stare", null);
         builder.create().show();
      }
   }

   /**
    * Downloads one PDF into the app's files directory unless a non-empty copy is already there,
    * then opens it; the file name it returns tells onPostExecute which file to check.
    */
   class claDownloadFile extends AsyncTask<String, Void, String> {
      protected void onPreExecute() {
         super.onPreExecute();

         // Shows the download indicator, which onPostExecute hides whether or not the download
         // worked.
         rltDownload.setVisibility(View.VISIBLE);
      }

      @Override
      protected String doInBackground(String... params) {
         String link = params[0];
         String nomeFile = params[1];
         File file;

         try {
            String extStorageDirectory = Environment.getExternalStorageDirectory().toString();

            // The folder in use is downloadAllegati under the app's files directory, the same path
            // onPostExecute and openFile rebuild from the file name.
            File extDownload = new File(extStorageDirectory, "downloadAllegati");
            extDownload = new File(getActivity().getFilesDir(), "downloadAllegati");
            extDownload.mkdir();

            file = new File(extDownload, nomeFile);

            // A non-empty existing file is reused without a network call; a zero-length file, such
            // as one created here before a download that wrote nothing, is fetched again.
            if (!file.exists() || file.length() == 0) {
               file.createNewFile();

               claFilesystem.fileDownload(link, file);
            }
         } catch (IOException e) {
            // This runs on the background thread, so the dialog is shown on the UI thread. Either
            // way the method still returns the name, and onPostExecute reports that the file is
            // missing.
            getActivity().runOnUiThread(new Runnable() {
               public void run() {
                  showNotifica(getContext().getString(R.string.contenuti_dettagli_erroreCreazioneTitle),
                               getContext().getString(R.string.contenuti_dettagli_erroreCreazioneBody));
               }
            });
         }
         // The name is returned on success and on failure alike; onPostExecute decides the outcome
         // by checking the file itself.
         return nomeFile;
      }

      @Override
      protected void onPostExecute(String nomeFile) {
         // Skips the UI work if the fragment was detached while the download ran, since
         // getActivity and getContext would no longer refer to a host.
         if (!isAdded()) return;
         String nomeCartella = Environment.getExternalStorageDirectory().toString();
         File extDownload = new File(nomeCartella, "downloadAllegati");
         extDownload = new File(getActivity().getFilesDir(), "downloadAllegati");

         File pdf = new File(extDownload, nomeFile);
         // Success means the file exists and is not empty; otherwise a connection error is shown
         // instead of opening it.
         if (pdf.exists() && pdf.length() > 0) {
            openFile("downloadAllegati", nomeFile);
         } else {
            showNotifica(getContext().getString(R.string.contenuti_dettagli_erroreConnessioneTitle),
                         getContext().getString(R.string.contenuti_dettagli_erroreConnessioneBody));
         }

         rltDownload.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Shows a dialog with the given title and message and a single close button that just dismisses
    * it.
    */
   public void showNotifica(String strTitle, String strMessage) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setTitle(strTitle);
      builder.setMessage(strMessage);
      builder.setNegativeButton(getResources().getString(R.string.notifiche_cmdChiudi), null);
      builder.create().show();
   }

   /**
    * Reads the app's contact address from the active, non-deleted app row (the last row wins if
    * several match, an empty string if none) and opens a chooser for sending an email to it with a
    * fixed subject and body.
    */
   private void openEmailPicker() {
      claProvider dbHelper = new claProvider(getActivity());
      claApp clsModel = new claApp(getContext());

      String mail = "";

      dbHelper.open();

      Cursor cursor = dbHelper.search(clsModel.tableName, new String[] {"mail"}, "deleted='False' AND actived='True'");

      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
         mail = cursor.getString(cursor.getColumnIndex("mail"));

         cursor.moveToNext();
      }
      cursor.close();
      dbHelper.close();

      Intent Email = new Intent(Intent.ACTION_SEND);

      Email.setType("text/html");
      Email.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
      Email.putExtra(Intent.EXTRA_SUBJECT, "Inviato dall'App");
      Email.putExtra(Intent.EXTRA_TEXT, "Salve, vi scrivo per dirvi che...");

      // The chooser lets the user pick any app that handles ACTION_SEND for "text/html".
      startActivity(Intent.createChooser(Email, "Send Email"));
   }

   /**
    * Order matters: views are bound, then hidden, then given listeners, and only then does the
    * load task start, since its callbacks use all of them; each new view starts a fresh load.
    */
   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      view = inflater.inflate(R.layout.contenuti_dettagli, container, false);

      mapControl();
      setControl();
      setListner();

      requestPermission();

      new claCoreData().execute();

      return view;
   }

   /**
    * Fails fast with a ClassCastException naming the host if the activity does not implement
    * scheletro, since every navigation call goes through delegate.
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
