/*
 * Lists the products under one parent, given by the "azione" argument, filtered by a category
 * spinner, a search box, the logged-in card's account and category, and a visibility window around
 * the current time. onCreateView fills the spinner on the UI thread and then starts a background
 * load. Each load reads the card table into fields, builds a SQL filter, keeps the rows visible
 * now, registers their thumbnails with the caching singleton, and binds a new adapter. Listeners
 * are attached only after the first load finishes. After that, every category pick and every
 * search edit starts another load, and row taps open other views through the scheletro host.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claCategorie;
import com.lorvivik.itessera.model.claDatiApp;
import com.lorvivik.itessera.model.claProdotti;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.service.caching;
import com.lorvivik.itessera.service.scheletro;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class claProdottiElenco extends Fragment {

  scheletro delegate;
  View view;
  TextView txtCerca, txtEmpty;
  ListView lvwProdotti;
  ProgressBar pbrPreload;
  RelativeLayout rltProgressBar;
  Spinner ddlCategorie;
  Button cmdCall, cmdHome;
  List<ContentValues> lista;

  /**
   * 0 means no category filter and matches the id of the placeholder row that loadCategorie puts
   * first.
   */
  int idCategoria = 0;
  /**
   * Stays true until the first load completes, so setListner runs exactly once.
   */
  boolean firstStart = true;
  /**
   * Defaults for no logged-in card. loadDatiTessera replaces idAccount and idTesseraCategoria only
   * for a row whose login is "True", so otherwise they keep their earlier values.
   */
  String login = "False", idAccount = "0", idTesseraCategoria = "0";


  private void mapControl() {
    txtCerca = (TextView)view.findViewById(R.id.txtCerca);
    lvwProdotti = (ListView)view.findViewById(R.id.lvwProdotti);
    txtEmpty = (TextView)view.findViewById(R.id.txtEmpty);
    pbrPreload = (ProgressBar)view.findViewById(R.id.pbrPreload);
    rltProgressBar = (RelativeLayout)view.findViewById(R.id.rltProgressBar);

    cmdCall = (Button)view.findViewById(R.id.cmdCall);
    cmdHome = (Button)view.findViewById(R.id.cmdHome);
    ddlCategorie = (Spinner)view.findViewById(R.id.ddlCategorie);
  }
  private void setControl() {
    lvwProdotti.setEmptyView(txtEmpty);

    // setEmptyView already showed the empty text because no adapter is set yet; it stays hidden
    // until setAdapter recomputes the empty state.
    txtEmpty.setVisibility(View.INVISIBLE);
  }
  private void setListner() {
    cmdCall.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {delegate.loadView(15, "", "", "fromBottom", false);}
    });
    cmdHome.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {delegate.loadHomePage("toBottom");}
    });

    ddlCategorie.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ContentValues categoria = (ContentValues) parent.getItemAtPosition(position);

        // Picking the placeholder sets idCategoria back to 0, which removes the category filter
        // from the next load.
        idCategoria = Integer.parseInt(categoria.get("id").toString());

        new claCoreData().execute();
      }
      @Override
      public  void onNothingSelected(AdapterView<?> parent) {}
    });

    lvwProdotti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        ContentValues cv = (ContentValues) parent.getItemAtPosition(position);
        // The product id is passed as the first string argument, and the host opens its view 7 for
        // that product.
        delegate.loadView(7, cv.get("id").toString(), "", "fromBottom", false);
      }
    });

    txtCerca.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      // Each change to the search text starts a new load; loads run one after another.
      public void afterTextChanged(Editable s) {
        new claCoreData().execute();
      }
    });
  }


  //CORE
  private void loadCategorie() {
    // Runs on the UI thread from onCreateView, before the first load, so the spinner is filled
    // before any product query.
    claProvider provider = new claProvider(getActivity());
    claApp app = new claApp(getContext());
    claCategorie categorie = new claCategorie(getContext());

    // A local list, separate from the lista field that holds the products.
    List<ContentValues> lista = new ArrayList<ContentValues> ();

    String azione = getArguments().getString("azione");
    provider.open();
    Cursor cursor = provider.search(categorie.tableName, new String[]{"id", "label"}, "deleted='False' AND actived='True' AND idParent=" + azione);

    // The placeholder row is added first, so position 0 means all categories.
    ContentValues cv = new ContentValues();
    cv.put("id", 0);
    cv.put("label", getResources().getString(R.string.prodotti_elenco_ddlCategorie_default));
    cv.put("tableName", categorie.tableName);
    lista.add(cv);

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      cv = new ContentValues();
      cv.put("id", cursor.getInt(cursor.getColumnIndex("id")));
      cv.put("label", cursor.getString(cursor.getColumnIndex("label")));
      cv.put("tableName", categorie.tableName);
      lista.add(cv);
      cursor.moveToNext();
    }
    cursor.close();
    provider.close();

    claProdottiCategorieAdapter adapter = new claProdottiCategorieAdapter(getActivity(), R.layout.prodotti_elenco_spinner_row, lista);
    // Same layout as the constructor's, which is also what the adapter's getDropDownView inflates.
    adapter.setDropDownViewResource(R.layout.prodotti_elenco_spinner_row);
    ddlCategorie.setAdapter(adapter);
  }
  /**
   * Scans every card row; when several rows have login "True", the last one read sets idAccount
   * and idTesseraCategoria.
   */
  private void loadDatiTessera() {
    claProvider provider = new claProvider(getActivity());
    claTessera tessera = new claTessera(getContext());

    provider.open();
    Cursor cursor = provider.search(tessera.tableName, new String[]{"idAccount", "login", "idCategoria"}, "");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      login = cursor.getString(cursor.getColumnIndex("login"));

      if (login.equals("True")) {
        idAccount = cursor.getString(cursor.getColumnIndex("idAccount"));
        idTesseraCategoria = cursor.getString(cursor.getColumnIndex("idCategoria"));
      }

      cursor.moveToNext();
    }
    cursor.close();
    provider.close();
  }
  private void loadCoreData() {
    claProvider provider = new claProvider(getActivity());
    claApp app = new claApp(getContext());
    claDatiApp datiApp = new claDatiApp(getContext());
    claProdotti prodotti = new claProdotti(getContext());

    lista = new ArrayList<ContentValues> ();

    String azione = getArguments().getString("azione");
    // Must run before the filter is built, because the account and card-category conditions read
    // the fields it sets.
    loadDatiTessera();

    String condizioni = "";
    // For example, idCategoria 5 and azione "3" give " AND idCategoria=5 AND idParent=3";
    // idCategoria 0 gives only " AND idParent=3".
    if (idCategoria > 0)
      condizioni += " AND idCategoria=" + idCategoria + " AND idParent=" + azione;
    else
      condizioni += " AND idParent=" + azione;

    // With a logged-in account, the account's own products, the parent account's and the global
    // account's are included; without one, only the parent account's.
    if (!idAccount.equals("0"))
      condizioni += " AND (idAccount=" + idAccount + " OR idAccount=" + datiApp.idAccountParent + " OR idAccount=" + datiApp.idAccountGlobale + ")";
    else
      condizioni += " AND idAccount=" + datiApp.idAccountParent;

    // A card with no category (0) sees only products with idTesseraCategoria 0. A card in category
    // 4 sees products in category 4 or 0.
    if (idTesseraCategoria.equals("0"))
      condizioni += " AND idTesseraCategoria=0";
    else
      condizioni += " AND (idTesseraCategoria=" + idTesseraCategoria + " OR idTesseraCategoria=0)";

    // Reserved products are left out when no account is logged in. With azione "3", no filters set
    // and no account, the tail reads " AND idParent=3 AND idAccount=P AND idTesseraCategoria=0 AND
    // flagRiservato='False'", where P is datiApp.idAccountParent.
    if (idAccount.equals("0"))
      condizioni += " AND flagRiservato='False'";

    // quote the search text so it stays inside the SQL literal
    String cerca = txtCerca.getText().toString().replace("'", "''");

    provider.open();
    // Keeps products whose label contains the search text, sorted by chiaveOrdinamento.
    Cursor cursor = provider.searchOrder(prodotti.tableName, new String[]{"id", "label", "sottotitolo", "descrizione", "indicazionePrezzo", "prezzo", "utilizzoDal", "utilizzoAl", "visibileDal", "visibileAl", "miniatura"}, "deleted='False' AND actived='True' AND label like '%" + cerca + "%'" + condizioni, "chiaveOrdinamento");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      try {
        ContentValues cv = new ContentValues();

        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        Date dateDAL = sdf.parse(cursor.getString(cursor.getColumnIndex("visibileDal")));
        Date dateAL  = sdf.parse(cursor.getString(cursor.getColumnIndex("visibileAl")));
        Date currentDate = new Date();

        // Both bounds are exclusive: a row whose visibility starts or ends exactly at the current
        // instant is not listed.
        if (dateDAL.before(currentDate) && dateAL.after(currentDate)) {
          cv.put("id", cursor.getInt(cursor.getColumnIndex("id")));
          cv.put("label", cursor.getString(cursor.getColumnIndex("label")));
          cv.put("sottotitolo", cursor.getString(cursor.getColumnIndex("sottotitolo")));
          cv.put("descrizione", cursor.getString(cursor.getColumnIndex("descrizione")));
          cv.put("indicazionePrezzo", cursor.getString(cursor.getColumnIndex("indicazionePrezzo")));
          cv.put("prezzo", cursor.getString(cursor.getColumnIndex("prezzo")));
          // Display text built from the raw stored usage dates, without reformatting.
          cv.put("data", "dal " + cursor.getString(cursor.getColumnIndex("utilizzoDal")) + " al " + cursor.getString(cursor.getColumnIndex("utilizzoAl")));
          cv.put("tableName", prodotti.tableName);
          cv.put("miniatura", cursor.getString(cursor.getColumnIndex("miniatura")));

          String miniatura = cursor.getString(cursor.getColumnIndex("miniatura"));
          // The key joins table name, thumbnail value and id with underscores, and is stored in
          // the row and used to register the thumbnail with the cache.
          String chiave = prodotti.tableName + "_" + cursor.getString(cursor.getColumnIndex("miniatura")) + "_" + cursor.getString(cursor.getColumnIndex("id"));
          cv.put("key", chiave);
          caching.getInstance(getContext()).addElement(miniatura, chiave);

          lista.add(cv);
        }
      } catch (Exception e) {

      }
      cursor.moveToNext();
    }
    cursor.close();
    provider.close();
  }


  class claCoreData extends AsyncTask<String, Void, String> {
    // the list this load built; a later load builds a new one
    List<ContentValues> risultato;

    protected void onPreExecute() {
      super.onPreExecute();
      // The whole progress overlay is shown, not just the bar, while this load runs.
      rltProgressBar.setVisibility(View.VISIBLE);
    }
    protected String doInBackground(String... params) {
      loadCoreData();
      // Captured on the background thread right after this load finished, so onPostExecute binds
      // these rows even if another load later replaces the field.
      risultato = lista;
      return "OK";
    }
    protected void onPostExecute(String result) {
      if (!isAdded()) return;
      claProdottiElencoAdapter adapter = new claProdottiElencoAdapter(getActivity(), R.layout.prodotti_elenco_row, risultato);
      lvwProdotti.setAdapter(adapter);

      // Until this runs, spinner picks and search edits start no load; it is guarded so that later
      // loads do not add duplicate listeners.
      if (firstStart) {
        setListner();
        firstStart = false;
      }

      rltProgressBar.setVisibility(View.INVISIBLE);
    }
  }



  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.prodotti_elenco, container, false);

    mapControl();
    setControl();

    loadCategorie();
    // The first load runs with idCategoria 0 and the search box's current text.
    new claCoreData().execute();

    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // A host that does not implement scheletro fails here at attach time, with a message naming
      // the context.
      delegate = (scheletro) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " devi implementare l'interfaccia scheletro!");
    }
  }
}
