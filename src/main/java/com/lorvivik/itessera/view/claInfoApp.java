/*
 * Shows a swipeable set of info pages with a row of dot indicators, plus two buttons: one returns
 * home through the host activity, the other opens a mail chooser addressed to an account's email.
 * onCreateView inflates the layout, then binds the views, sets the initial visibility and dots,
 * wires the listeners and reads the logged-in account id from the database, in that order. Fling
 * gestures on the ViewAnimator move between pages and refresh the dots. The account id read at
 * creation is shared state that the mail button later uses to pick which address to look up.
 */
package com.lorvivik.itessera.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claAccount;
import com.lorvivik.itessera.model.claDatiApp;
import com.lorvivik.itessera.model.claTessera;
import com.lorvivik.itessera.service.scheletro;

public class claInfoApp  extends Fragment
{
    /**
     * Inflated root, set in onCreateView; every findViewById in mapControl reads from it, so it
     * must be assigned first.
     */
    View view;
    scheletro delegate;
    /**
     * Receives every touch on varPagina through the touch listener registered in setListner.
     */
    private final GestureDetector galleryEventDetector = new GestureDetector(getActivity(), new gallerySwipeDetector());
    /**
     * Stays "0" unless loadDatiTessera finds a row whose login is "True"; openEmailPicker treats
     * "0" as no logged-in account.
     */
    String idAccount="0";
    /**
     * Overwritten for each row in loadDatiTessera, so it ends up holding the last row's login
     * value.
     */
    String login="False";
    ViewAnimator varPagina;
    ImageView imgInfoApp6, imgInfoApp7;
    ImageView imgPallino1,imgPallino2,imgPallino3,imgPallino4,imgPallino5,imgPallino6,imgPallino7;
    Button cmdMail,cmdHome;

    /**
     * Turns horizontal flings into page changes on varPagina, wrapping around at both ends and
     * updating the dot indicators after each change.
     */
    class gallerySwipeDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        /**
         * Gestiamo il FLING al lato
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try
            {
                // Finger moved right to left by more than 120 px at over 200 px/s horizontally
                // means advance; vertical speed is ignored.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { //SCORRE A DESTRA

                    // Animations are set before the child changes so the transition uses the
                    // left-going pair; the backward branch sets the right-going pair the same way.
                    varPagina.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_in));
                    varPagina.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_out));

                    int intPosizione=varPagina.indexOfChild(varPagina.getCurrentView());
                    String idProgetto= getContext().getString(R.string.idProgetto);
                    // Unless the project id resource is "23", only five pages are reachable: from
                    // index 4 a forward swipe wraps to 0 instead of reaching pages 5 and 6. For
                    // "23", showNext wraps past the last child on its own.
                    if ((intPosizione>3) && (!idProgetto.equals("23"))) {
                        varPagina.setDisplayedChild(0);
                    }else{
                        varPagina.showNext();
                    }
                    // The index is read again after the change so the filled dot matches the page
                    // actually shown.
                    setPaginator(varPagina.indexOfChild(varPagina.getCurrentView()));
                    return true;

                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    varPagina.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_in));
                    varPagina.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_out));

                    int intPosizione=varPagina.indexOfChild(varPagina.getCurrentView());
                    String idProgetto= getContext().getString(R.string.idProgetto);
                    // Mirrors the forward wrap: from page 0 a backward swipe jumps to index 4, the
                    // last of the five visible pages, unless the project id is "23".
                    if ((intPosizione==0) && (!idProgetto.equals("23")))
                    {
                        varPagina.setDisplayedChild(4);
                    }else
                    {
                        varPagina.showPrevious();
                    }
                    setPaginator(varPagina.indexOfChild(varPagina.getCurrentView()));
                    return true;
                }
            } catch (Exception e) {}
            // Short or slow flings, and any exception, end here with false, leaving the gesture
            // unhandled.
            return false;
        }
    }

    /**
     * Must run before any other setup, since setControl, setListner and setPaginator dereference
     * these fields.
     */
    private void mapControl()
    {
        varPagina=(ViewAnimator)view.findViewById(R.id.varPagina);
        imgInfoApp6=(ImageView)view.findViewById(R.id.imgInfoApp6);
        imgInfoApp7=(ImageView)view.findViewById(R.id.imgInfoApp7);
        imgPallino1=(ImageView)view.findViewById(R.id.imgPallino1);
        imgPallino2=(ImageView)view.findViewById(R.id.imgPallino2);
        imgPallino3=(ImageView)view.findViewById(R.id.imgPallino3);
        imgPallino4=(ImageView)view.findViewById(R.id.imgPallino4);
        imgPallino5=(ImageView)view.findViewById(R.id.imgPallino5);
        imgPallino6=(ImageView)view.findViewById(R.id.imgPallino6);
        imgPallino7=(ImageView)view.findViewById(R.id.imgPallino7);
        cmdMail=(Button)view.findViewById(R.id.cmdMail);
        cmdHome=(Button)view.findViewById(R.id.cmdHome);
    }

    /**
     * Marks the dot of the starting page and, unless the project id is "23", hides the sixth and
     * seventh images and dots so that only five pages appear.
     */
    private void setControl()
    {
        setPaginator(varPagina.indexOfChild(varPagina.getCurrentView()));
        String idProgetto= getContext().getString(R.string.idProgetto);
        if (!idProgetto.equals("23"))
        {
            imgInfoApp6.setVisibility(View.INVISIBLE);
            imgInfoApp7.setVisibility(View.INVISIBLE);
            imgPallino6.setVisibility(View.INVISIBLE);
            imgPallino7.setVisibility(View.INVISIBLE);
        }
    }

    private void setListner()
    {
        // Returning true consumes every touch, so the detector receives the full down, move and up
        // sequence it needs to recognise a fling.
        varPagina.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // passo l'evento al rilevatore dei gesti
                galleryEventDetector.onTouchEvent(event);
                return true;
            }});
        cmdHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The host activity, cast in onAttach, performs the navigation; "toBottom" is
                // passed to it unchanged.
                delegate.loadHomePage("toBottom");
            }});
        cmdMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openEmailPicker();
            }});
    }

    /**
     * Resets all seven dots to the empty drawable, then fills the one at intPosizione; for example
     * 2 fills imgPallino3. An index outside 0..6 leaves every dot empty.
     */
    private void setPaginator(int intPosizione)
    {
        imgPallino1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_vuoto, null));
        imgPallino2.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_vuoto, null));
        imgPallino3.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_vuoto, null));
        imgPallino4.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_vuoto, null));
        imgPallino5.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_vuoto, null));
        imgPallino6.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_vuoto, null));
        imgPallino7.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_vuoto, null));
        switch (intPosizione)
        {
            case 0:
            {
                imgPallino1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_pieno, null));
                break;
            }
            case 1:
            {
                imgPallino2.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_pieno, null));
                break;
            }
            case 2:
            {
                imgPallino3.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_pieno, null));
                break;
            }
            case 3:
            {
                imgPallino4.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_pieno, null));
                break;
            }
            case 4:
            {
                imgPallino5.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_pieno, null));
                break;
            }
            case 5:
            {
                imgPallino6.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_pieno, null));
                break;
            }
            case 6:
            {
                imgPallino7.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pallino_pieno, null));
                break;
            }
        }
    }

    /**
     * Reads every row of the tessera table (the empty filter applies no condition) and keeps the
     * idAccount of the last row whose login is "True"; if none matches, idAccount keeps its
     * previous value.
     */
    private void loadDatiTessera()
    {
        //stabilisco se c'è un account con login per prendere il suo id
        claProvider cProvider = new claProvider(getActivity());
        claTessera cDati= new claTessera(getContext());
        String sql="";
        cProvider.open();
        //cerco un account loggato
        Cursor cursor= cProvider.search(cDati.tableName, new String[]{"idAccount","login"},sql);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        cursor.moveToFirst();
        while ((!cursor.isAfterLast()))
        {
            login=cursor.getString(cursor.getColumnIndex("login"));
            if(login.equals("True"))
            {
                idAccount=cursor.getString(cursor.getColumnIndex("idAccount"));
            }
            cursor.moveToNext();
        }
        cursor.close();
        cProvider.close();
    }

    /**
     * apre il cliente di posta
     */
    private void openEmailPicker()
    {
        // The address stays empty if no active, non-deleted account matches, and the intent is
        // still sent with that empty recipient.
        String email="";
        claProvider cProvider = new claProvider(getActivity());
        claAccount cDati= new claAccount(getContext());
        claDatiApp cDatiApp= new claDatiApp(getContext());
        String sql="";
        // With no logged-in account ("0") it filters on the parent account id from claDatiApp
        // instead; for example idAccount "12" yields the filter " AND id=12".
        if(idAccount.equals("0")){sql=" AND id="+cDatiApp.idAccountParent;}else{sql=" AND id="+idAccount;}
        cProvider.open();
        //cerco l'email dell'account tra quelli attivi e non eliminati
        Cursor cursor= cProvider.search(cDati.tableName, new String[]{"email"},"deleted='False' AND actived='True'"+sql);
        cursor.moveToFirst();
        // Each matching row overwrites email, so the last row wins.
        while ((!cursor.isAfterLast()))
        {
            email=cursor.getString(cursor.getColumnIndex("email"));
            cursor.moveToNext();
        }
        cursor.close();
        cProvider.close();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Inviato dall'App");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Salve, vi scrivo per dirvi che...");
        // The chooser lets the user pick a mail app, with the subject and body already filled in.
        startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        view = inflater.inflate(R.layout.info_app,container,false);
        mapControl();
        setControl();
        setListner();
        // Runs last and only sets idAccount, which is read later when cmdMail is tapped.
        loadDatiTessera();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement scheletro; otherwise attaching fails with a ClassCastException
        // that names the context.
        try {
            delegate =(scheletro)context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " devi implementare l'interfaccia scheletro!");
        }
    }
}
