/*
 * Hosts the app's main screen: a side drawer, a notifications button that shows the unread count,
 * and a container where one fragment per destination is swapped in. loadView maps a numeric
 * destination id to a new fragment through getFragment and passes azione and flagGrid to it as
 * arguments. Before each new screen it pushes the previous one onto percorso, so returnBack and
 * the back key can rebuild it later; loadHomePage clears that history. The static fields publish
 * the lifecycle state and the live instance. Notification extras on the launching or a new intent
 * are shown as a dialog whose details button loads the destination they carry.
 */
package com.lorvivik.itessera.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claAppNotifiche;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.service.scheletro;

import java.util.ArrayList;

/**
 * Activity principale: menu laterale, intestazione con le notifiche e un contenitore
 * in cui si alternano i fragment delle destinazioni.
 */
public class claScheletro extends AppCompatActivity implements scheletro {

    /**
     * Set only by the lifecycle methods below: isRunning from onCreate to onDestroy, isVisible
     * from onResume to onPause.
     */
    public static boolean isRunning, isVisible;
    /**
     * Points to the most recently created instance and is cleared in onDestroy.
     */
    public static claScheletro staticAccess;

    DrawerLayout drawer;
    Button cmdNotifiche;

    // Schermata corrente (null = home) e percorso per tornare indietro: {id, azione, flagGrid}
    String[] corrente;
    /**
     * Stack of earlier screens, using the same three-string layout as corrente; the last element
     * is the top. Home is never stored here.
     */
    ArrayList<String[]> percorso = new ArrayList<String[]>();

    /**
     * Each call builds a new fragment. Several ids share one class, for example 5, 25 and 29 all
     * give claWeb. Any id not listed returns null, and loadView then does nothing. Id 2, the home
     * page, is handled in loadView and never reaches this method.
     */
    private Fragment getFragment(int id) {
        switch (id) {
            case 5: case 25: case 29: return new claWeb();
            case 6: return new claProdottiElenco();
            case 7: return new claProdottiDettaglio();
            case 8: return new claContenutiElenco();
            case 9: return new claContenutiDettagli();
            // Id 10 reads the database on every call, so it gives the card when some card is
            // logged in and the login form otherwise; id 101 always gives the card.
            case 10: return isLogin() ? new claCard() : new claCardLogin();
            case 11: return new claCardMovimenti();
            case 12: return new claSediElenco();
            case 13: return new claMaps();
            case 14: return new claSediDettaglio();
            case 15: case 27: return new claCall();
            case 16: return new claNotifiche();
            case 17: case 28: return new claMail();
            case 18: return new claProdottiAllegatiElenco();
            case 19: return new claPreventivo();
            case 20: case 26: return new claListaRegalo();
            case 21: return new claCardProfilo();
            case 22: return new claInfoApp();
            case 23: return new claQRReader();
            case 101: return new claCard();
        }
        return null;
    }

    /**
     * True when at least one row of the card table has login 'True'.
     */
    private boolean isLogin() {
        claProvider provider = new claProvider(this);
        provider.open();
        Cursor cursor = provider.search(new claTessera(this).tableName, new String[]{"idTessera"}, "login='True'");
        boolean login = cursor.getCount() > 0;
        cursor.close();
        provider.close();
        return login;
    }

    /**
     * The transition name picks the enter and exit animations. Any other string, such as the ""
     * used at startup, applies no custom animation. transition must not be null, because equals is
     * called on it.
     */
    private void showFragment(Fragment fragment, String transition) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (transition.equals("fromRight")) transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
        else if (transition.equals("toRight")) transaction.setCustomAnimations(R.anim.right_in, R.anim.right_out);
        else if (transition.equals("fromBottom")) transaction.setCustomAnimations(R.anim.bottom_in, 0);
        else if (transition.equals("toBottom")) transaction.setCustomAnimations(0, R.anim.bottom_out);
        // replace removes the previous fragment and nothing is added to the fragment back stack,
        // so screen history exists only in percorso.
        transaction.replace(R.id.container, fragment).commit();
    }

    /**
     * The entry becomes corrente, so the next loadView can push it and returnBack can rebuild the
     * same screen from it.
     */
    private void open(Fragment fragment, String[] voce, String transition) {
        Bundle args = new Bundle();
        args.putString("azione", voce[1]);
        args.putString("flagGrid", voce[2]);
        fragment.setArguments(args);
        corrente = voce;
        showFragment(fragment, transition);
    }

    @Override
    public void loadView(int idDestinazione, String azione, String flagGrid, String transition, boolean azzeraPercorso) {
        // Destination 2 means home. It clears the history and ignores azione, flagGrid and the
        // requested transition.
        if (idDestinazione == 2) {
            loadHomePage("toBottom");
            return;
        }
        Fragment fragment = getFragment(idDestinazione);
        if (fragment == null) return;
        // Example: from home, loadView(6) pushes nothing because corrente is null. A later
        // loadView(7, ..., false) pushes {"6", azione, flagGrid}, and back then rebuilds screen 6.
        // With azzeraPercorso set to true the history is dropped instead.
        if (azzeraPercorso) percorso.clear();
        else if (corrente != null) percorso.add(corrente);
        // Null azione and flagGrid are stored as "", so fragments never receive null arguments.
        open(fragment, new String[]{String.valueOf(idDestinazione), azione == null ? "" : azione, flagGrid == null ? "" : flagGrid}, transition);
    }

    @Override
    public void loadHomePage(String transition) {
        percorso.clear();
        corrente = null;
        showFragment(new claHome(), transition);
    }

    @Override
    public void realoadNotifiche() {
        claProvider provider = new claProvider(this);
        provider.open();
        // Counts notifications that are not deleted, are active, and whose read value is not 'SI'.
        // ifnull makes a NULL read count as unread, because NULL <> 'SI' would evaluate to NULL
        // and leave the row out.
        Cursor cursor = provider.search(new claAppNotifiche(this, "0").tableName, new String[]{"id"}, "deleted='False' AND actived='True' AND ifnull(read,'')<>'SI'");
        cmdNotifiche.setText(getString(R.string.scheletro_cmdNotifiche) + " (" + cursor.getCount() + ")");
        cursor.close();
        provider.close();
    }

    @Override
    public void returnBack(String transition) {
        // With an empty history the app goes back to home. Otherwise the top entry is popped and
        // its screen is built again as a new fragment from the stored id and arguments. The screen
        // being left is not stored.
        if (percorso.isEmpty()) loadHomePage(transition);
        else {
            String[] voce = percorso.remove(percorso.size() - 1);
            open(getFragment(Integer.parseInt(voce[0])), voce, transition);
        }
    }

    /**
     * The details button appears only for a positive destination id. Tapping it keeps the history,
     * so back returns to the screen that was under the dialog.
     */
    public void showNotifica(String title, String body, final int idDestinazione, final String azione) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(body);
        alert.setNegativeButton(getString(R.string.notifiche_cmdChiudi), null);
        if (idDestinazione > 0) {
            alert.setPositiveButton(getString(R.string.notifiche_cmdDettagli), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadView(idDestinazione, azione, "", "fromBottom", false);
                }
            });
        }
        alert.create().show();
    }

    private void showExtra(Intent intent) {
        String title = intent.getStringExtra("title");
        // Only intents that carry a title are treated as notifications.
        if (title != null) {
            int idDestinazione = 0;
            try {
                // parseInt throws NumberFormatException for both null and "", so a missing or
                // empty id stays 0 and the dialog has no details button. For example, "7" gives 7.
                idDestinazione = Integer.parseInt(intent.getStringExtra("idDestinazione"));
            } catch (NumberFormatException e) {
                // no numeric destination: the dialog has no details button
            }
            showNotifica(title, intent.getStringExtra("body"), idDestinazione, intent.getStringExtra("azione"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheletro);
        // The views are looked up before realoadNotifiche writes to cmdNotifiche. Home is loaded
        // before showExtra, so a details tap opens its destination over an empty history.
        isRunning = true;
        staticAccess = this;
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        cmdNotifiche = (Button) findViewById(R.id.cmdNotifiche);
        findViewById(R.id.cmdMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(GravityCompat.START);
            }
        });
        cmdNotifiche.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Destination 16 opens over the current screen, which is pushed onto the history.
                loadView(16, "", "", "fromBottom", false);
            }
        });
        realoadNotifiche();
        loadHomePage("");
        showExtra(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification delivered to an existing instance shows its dialog without rebuilding the
        // current screen.
        showExtra(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
        staticAccess = null;
    }

    @Override
    public void onBackPressed() {
        // The back key closes the drawer first. On home, where corrente is null, it uses the
        // default behaviour. On any other screen it goes back one step with a slide to the right.
        if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
        else if (corrente == null) super.onBackPressed();
        else returnBack("toRight");
    }
}
