/*
 * Shows the attachments of one product in a list and opens a chosen one as a PDF. On creation the
 * fragment finds its views, wires the buttons and row clicks, asks for storage permissions and
 * starts claCoreData. That task reads the active, undeleted attachment rows of the product named
 * by the "azione" argument into the shared field lista, then gives the list to the row adapter.
 * Tapping a row starts claDownloadFile, which saves the attachment in a fixed folder on external
 * storage, or reuses a non-empty file already there, and then opens it in a PDF viewer or shows a
 * connection error. Navigation goes through the host activity, which must implement scheletro.
 */
package com.lorvivik.itessera.view;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claProdottiAllegati;
import com.lorvivik.itessera.network.claFilesystem;
import com.lorvivik.itessera.service.scheletro;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class claProdottiAllegatiElenco extends Fragment {

  /**
   * Host activity, set in onAttach; the two buttons use it for back and home navigation.
   */
  scheletro delegate;
  View view;
  ListView lvwProdottiAllegati;
  TextView txtEmpty;
  ProgressBar pbrPreload;
  Button cmdTorna, cmdHome;
  /**
   * Filled by loadCoreData on the background thread and read by claCoreData.onPostExecute after
   * that; each row holds id, label, allegato and tableName.
   */
  List<ContentValues> lista;

  /**
   * Looks up children of the inflated view, so it must run after inflation in onCreateView and
   * before setControl and setListner, which use these fields.
   */
  private void mapControl() {
    lvwProdottiAllegati = (ListView)view.findViewById(R.id.lvwProdottiAllegati);
    txtEmpty = (TextView)view.findViewById(R.id.txtEmpty);
    pbrPreload = (ProgressBar)view.findViewById(R.id.pbrPreload);

    cmdTorna = (Button)view.findViewById(R.id.cmdTorna);
    cmdHome = (Button)view.findViewById(R.id.cmdHome);
  }
  private void setControl() {
    lvwProdottiAllegati.setEmptyView(txtEmpty);

    // setEmptyView has already made the empty text visible because no adapter is set yet, so it is
    // hidden again here; setAdapter later recomputes its visibility.
    txtEmpty.setVisibility(View.INVISIBLE);
  }
  private void setListner() {
    cmdTorna.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {delegate.returnBack("toRight");}
    });
    cmdHome.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {delegate.loadHomePage("toBottom");}
    });

    lvwProdottiAllegati.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        ContentValues cv = (ContentValues) parent.getItemAtPosition(position);
        // The name depends only on table name and row id: for table X and id 12 it is
        // "X_allegatoProdotto_12.pdf". A second tap on the same row therefore finds the saved file
        // and skips the download.
        String nomeFile = cv.get("tableName").toString() + "_allegatoProdotto_" + cv.get("id").toString() + ".pdf";
        // Argument order matters: claDownloadFile reads the URL from the first parameter and the
        // file name from the second.
        new claDownloadFile().execute(cv.get("allegato").toString(), nomeFile);
      }
    });
  }


  //CORE
  private void loadCoreData() {
    // Runs on the background thread from claCoreData.doInBackground and rebuilds lista from
    // scratch on each call.
    claProvider provider = new claProvider(getActivity());
    claProdottiAllegati prodottiAllegati = new claProdottiAllegati(getContext());

    lista = new ArrayList<ContentValues> ();

    // The product id is appended unquoted to the filter, so the argument must hold a bare number.
    String azione = getArguments().getString("azione");
    provider.open();
    // deleted and actived are compared as the strings 'False' and 'True', not as numbers.
    Cursor cursor = provider.search(prodottiAllegati.tableName, new String[]{"id", "label", "allegato"}, "deleted='False' AND actived='True' AND idProdotto=" + azione);
    // On an empty result moveToFirst fails and isAfterLast is true, so the loop never runs and
    // lista stays empty, which lets the list show txtEmpty.
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      ContentValues cv = new ContentValues();
      cv.put("id", cursor.getInt(cursor.getColumnIndex("id")));
      cv.put("label", cursor.getString(cursor.getColumnIndex("label")));
      cv.put("allegato", cursor.getString(cursor.getColumnIndex("allegato")));
      // The table name is copied into every row so the click handler can build the file name from
      // the row alone.
      cv.put("tableName", prodottiAllegati.tableName);
      lista.add(cv);
      cursor.moveToNext();
    }
    cursor.close();
    provider.close();
  }
  private void openFile(String cartella, String fileName) {
    // The path is built from the same root and folder as claDownloadFile uses, so cartella must be
    // the folder the file was saved into.
    File file = new File(Environment.getExternalStorageDirectory() + "/" + cartella + "/" + fileName);
    // A file:// URI handed to another app throws on Android 7 and later, so the file goes through
    // the FileProvider with a read grant.
    Uri path  = FileProvider.getUriForFile(getContext(), getString(R.string.provider), file);

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(path, "application/pdf");
    // The read grant lets the viewer app open the content URI without any storage permission of
    // its own.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
      alertDialogBuilder.setTitle("Non ho trovato un app in grado di leggere il file!");
      alertDialogBuilder.setMessage("Vuoi provare a cercare un app sullo store di Google?");
      alertDialogBuilder.setPositiveButton("Si, grazie", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse("market://details?id=" + "com.adobe.reader"));
          startActivity(intent);
        }
      });
      alertDialogBuilder.setNegativeButton("No, lascia stare", null);
      AlertDialog alert = alertDialogBuilder.create();
      alert.show();
    }
  }

  private void requestPermission() {
    // Both permissions are requested together when either one is missing, with request code 100.
    // The request is asynchronous, and onCreateView goes on without waiting for the answer.
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
  }
  /**
   * Dialog with a title, a message and a single close button; claDownloadFile uses it to report a
   * failed download.
   */
  public void showNotifica(String titolo, String testo) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
    alertDialogBuilder.setTitle(titolo);
    alertDialogBuilder.setMessage(testo);
    alertDialogBuilder.setNegativeButton(getResources().getString(R.string.notifiche_cmdChiudi), null);
    AlertDialog alert = alertDialogBuilder.create();
    alert.show();
  }
  /**
   * Shows the progress bar, runs loadCoreData off the UI thread, then binds lista on the UI
   * thread; the returned "OK" is not used.
   */
  class claCoreData extends AsyncTask<String, Void, String> {
    protected void onPreExecute() {
      super.onPreExecute();
      pbrPreload.setVisibility(View.VISIBLE);
    }
    protected String doInBackground(String... params) {
      loadCoreData();
      return "OK";
    }
    protected void onPostExecute(String result) {
      // If the fragment was detached during the load, getActivity can return null, so the adapter
      // is not built.
      if (!isAdded()) return;
      claProdottiAllegatiAdapter adapter = new claProdottiAllegatiAdapter(getActivity(), R.layout.prodotti_allegati_row, lista);
      lvwProdottiAllegati.setAdapter(adapter);

      // The empty view was bound in setControl: setAdapter shows it when the list has no rows
      // and hides it otherwise.
      pbrPreload.setVisibility(View.INVISIBLE);
    }
  }
  /**
   * Takes a URL and a file name, returns the file name, and judges success from the file on disk
   * rather than from any result of the download.
   */
  class claDownloadFile extends AsyncTask<String, Void, String> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      pbrPreload.setVisibility(View.VISIBLE);
    }
    @Override
    protected String doInBackground(String... params) {
      String urlAddress = params[0];
      String fileName   = params[1];

      try {
        String root = Environment.getExternalStorageDirectory().toString();
        File cartellaPadre = new File(root, "downloadAllegati");
        // mkdir returns false when the folder already exists; the result is not needed because the
        // folder only has to be present.
        cartellaPadre.mkdir();

        File file = new File(cartellaPadre, fileName);
        // A missing file is downloaded. A zero-length file left by an earlier failed attempt is
        // downloaded again. A non-empty file is reused as it is.
        if (!file.exists() || file.length() == 0) {
          file.createNewFile();

          claFilesystem.fileDownload(urlAddress, file);
        }
      } catch (IOException ignored) {}

      return fileName;
    }
    @Override
    protected void onPostExecute(String fileName) {
      if (!isAdded()) return;
      String root = Environment.getExternalStorageDirectory().toString();
      File cartellaPadre = new File(root, "downloadAllegati");
      File file = new File(cartellaPadre, fileName);

      // A file that was created but received no bytes has length 0, so it leads to the error
      // dialog, and the next tap on that row retries the download.
      if (file.exists() && file.length() > 0)
        openFile("downloadAllegati", fileName);
      else
        showNotifica(getContext().getString(R.string.contenuti_dettagli_erroreConnessioneTitle), getContext().getString(R.string.contenuti_dettagli_erroreConnessioneBody));

      // The progress bar is hidden on both the success and the error path.
      pbrPreload.setVisibility(View.INVISIBLE);
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout is inflated first because mapControl, setControl and setListner all work on view;
    // then permissions are requested and the first load starts.
    view = inflater.inflate(R.layout.prodotti_allegati, container, false);

    mapControl();
    setControl();
    setListner();

    requestPermission();

    new claCoreData().execute();

    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The host is cast here so that the listeners can call it. A host that does not implement
      // scheletro fails at attach time with a message naming it.
      delegate = (scheletro) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " devi implementare l'interfaccia scheletro!");
    }
  }
}
