/*
 * Shows a WebView that loads the URL given under the "azione" argument, with JavaScript enabled
 * and a progress bar visible while each page loads. onAttach keeps the activity as the scheletro
 * delegate. onCreateView inflates and maps the views, enables JavaScript, installs the listeners,
 * reads the logged-in account from the card table and then starts loading the page. The buttons
 * send back, home and call actions through the delegate and build an email to the chosen account's
 * address. The pause, resume and destroy overrides carry the fragment's lifecycle over to the
 * WebView.
 */
package com.lorvivik.itessera.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claAccount;
import com.lorvivik.itessera.model.claDatiApp;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.service.scheletro;

public class claWeb extends Fragment {

    View view;
    scheletro delegate;

    Button cmdTorna;
    Button cmdMail;
    Button cmdChiama;
    Button cmdHome;

    WebView wvwWeb;
    ProgressBar pbrPreload;

    /**
     * "0" means no card row marked as logged in, so openEmailPicker uses idAccountParent instead.
     */
    String idAccount = "0";
    String login = "False";

    private void mapControl() {
        wvwWeb = (WebView) view.findViewById(R.id.wvwWeb);
        pbrPreload = (ProgressBar) view.findViewById(R.id.pbrPreload);

        cmdTorna = (Button) view.findViewById(R.id.cmdTorna);
        cmdMail = (Button) view.findViewById(R.id.cmdMail);
        cmdChiama = (Button) view.findViewById(R.id.cmdChiama);
        cmdHome = (Button) view.findViewById(R.id.cmdHome);
    }

    private void setControl() {
        wvwWeb.getSettings().setJavaScriptEnabled(true);
    }

    private void setListner() {
        // Once a WebViewClient is set, links open inside this WebView rather than in an external
        // browser, and these callbacks toggle the progress bar for each page.
        wvwWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pbrPreload.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pbrPreload.setVisibility(View.INVISIBLE);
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
    }

    /**
     * Requires fragment arguments that contain "azione"; the value is loaded as a URL exactly as
     * given.
     */
    private void loadWebsite() {
        //region Parametri
        String targetSito = getArguments().getString("azione");
        //endregion

        wvwWeb.loadUrl(targetSito);
    }

    /**
     * Same scan as in claSediElenco.
     */
    private void loadDatiTessera() {

        claProvider database = new claProvider(getActivity());
        claTessera iTessera = new claTessera(getContext());

        database.open();

        String[] colonne = new String[] {"idAccount", "login"};
        String condition ="";
        Cursor c = database.search(iTessera.tableName, colonne, condition);

        c.moveToFirst();
        while (c.isAfterLast() == false) {
            // login ends with the last row's value, while idAccount changes only on rows whose
            // login is "True".
            login = c.getString(c.getColumnIndex("login"));

            if (login.equals("True"))
                idAccount = c.getString(c.getColumnIndex("idAccount"));

            c.moveToNext();
        }

        c.close();
        database.close();
    }

    /**
     * Runs on the UI thread from the Mail button. It relies on idAccount having been set by
     * loadDatiTessera in onCreateView, and uses the last matching row's email, or an empty string
     * when no row matches.
     */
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
        startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.web, container, false);

        mapControl();

        setControl();

        setListner();

        // Runs synchronously before loadWebsite, so idAccount is already set before any button can
        // be pressed.
        loadDatiTessera();

        loadWebsite();

        return view;
    }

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
     * pauseTimers pauses JavaScript timers for every WebView in the process, so onResume has to
     * call resumeTimers to restart them.
     */
    @Override
    public void onPause() {
        super.onPause();
        wvwWeb.onPause();
        wvwWeb.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        wvwWeb.resumeTimers();
        wvwWeb.onResume();
    }

    /**
     * Releases the WebView's resources before the fragment finishes tearing down; the field is
     * then cleared so nothing uses the destroyed view.
     */
    @Override
    public void onDestroy() {
        wvwWeb.destroy();
        wvwWeb = null;
        super.onDestroy();
    }
}
