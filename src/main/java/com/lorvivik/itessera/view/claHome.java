/*
 * Builds a home screen with three database-driven parts: a sliding image gallery at the top, a
 * grid of image buttons (the "consolle") in a scroll view, and a footer banner. The rows come from
 * claApp, claAppGallery and claAppConsolle tables, and each bitmap is loaded from claFilesystem by
 * a name made of the table name, a tag and the row id. onCreateView fills the gallery and footer
 * at once and posts setLayout and setConsolle, because those two need the view's real width. Taps
 * on a slide's "see more" box or a grid button call delegate.loadView on the host activity, and
 * onAttach refuses any activity that does not implement scheletro. Flings on the gallery reach
 * gallerySwipeDetector through a GestureDetector to change slides by hand.
 */
package com.lorvivik.itessera.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorvivik.itessera.R;
import com.lorvivik.itessera.database.claProvider;
import com.lorvivik.itessera.model.claApp;
import com.lorvivik.itessera.model.claAppConsolle;
import com.lorvivik.itessera.model.claAppGallery;
import com.lorvivik.itessera.network.claFilesystem;
import com.lorvivik.itessera.service.scheletro;

public class claHome extends Fragment {
    /**
     * Root of the inflated home layout; setLayout reads its width, and setConsolle reads the
     * measured width of a child inside it.
     */
    View view;
    ViewFlipper vfpGallery;
    ScrollView svwConsolle;
    ImageView imgFooter;
    ProgressBar pbrPreload;

    /**
     * Host activity cast in onAttach; every click listener in this fragment navigates through it.
     */
    scheletro delegate;

    /**
     * Receives every touch on the gallery from the listener set in setGallery, and passes fling
     * gestures to gallerySwipeDetector.
     */
    private final GestureDetector galleryEventDetector = new GestureDetector(getActivity(), new gallerySwipeDetector());

    /**
     * Must run before setGallery and setFooter, which use vfpGallery and imgFooter; onCreateView
     * calls it first.
     */
    private void mapControl() {
        vfpGallery = (ViewFlipper) view.findViewById(R.id.vfpGallery);
        svwConsolle = (ScrollView) view.findViewById(R.id.svwConsolle);
        imgFooter = (ImageView) view.findViewById(R.id.imgFooter);
        pbrPreload = (ProgressBar) view.findViewById(R.id.pbrPreload);
    }

    /**
     * Reads the size settings from the claApp table and converts each from dp to pixels. If there
     * are several rows, only the last row's values remain. For example, at a density of 2.0, a
     * galleryHeight of 150 becomes 300 px.
     */
    private void setLayout() {
        int galleryHeight = 0;
        int bannerHeight = 0;
        int marginTop = 0;
        int marginBottom = 0;

        claProvider objProvider = new claProvider(getContext());
        claApp objApp = new claApp(getContext());
        Cursor rstQuery;

        objProvider.open();
        rstQuery = objProvider.search(objApp.tableName, new String[]{"id", "galleryHeight", "bannerHeight", "marginTop", "marginBottom"}, "");
        // With no rows the loop never runs, so all four values stay 0: the gallery and banner are
        // hidden and the console gets no margins.
        rstQuery.moveToFirst();
        while (rstQuery.isAfterLast() == false) {
            galleryHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rstQuery.getInt(rstQuery.getColumnIndex("galleryHeight")), getResources().getDisplayMetrics());
            bannerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rstQuery.getInt(rstQuery.getColumnIndex("bannerHeight")), getResources().getDisplayMetrics());
            marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rstQuery.getInt(rstQuery.getColumnIndex("marginTop")), getResources().getDisplayMetrics());
            marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rstQuery.getInt(rstQuery.getColumnIndex("marginBottom")), getResources().getDisplayMetrics());

            rstQuery.moveToNext();
        }
        rstQuery.close();


        objProvider.close();

        // The console's params must be RelativeLayout params; only its margins are changed, and
        // they are written back at the end.
        RelativeLayout.LayoutParams lytParams = (RelativeLayout.LayoutParams) svwConsolle.getLayoutParams();
        if (galleryHeight > 0) {
            vfpGallery.setVisibility(View.VISIBLE);
            // view.getWidth() is only nonzero after layout, which is why this method runs from the
            // posted runnable.
            RelativeLayout.LayoutParams lbParams = new RelativeLayout.LayoutParams(view.getWidth(), galleryHeight);
            vfpGallery.setLayoutParams(lbParams);
            // Pushes the console below the gallery; a 300 px gallery with a 20 px marginTop gives
            // a top margin of 320.
            lytParams.topMargin = galleryHeight + marginTop;
        } else {
            vfpGallery.setVisibility(View.INVISIBLE);
            lytParams.topMargin = marginTop;
        }
        if (bannerHeight > 0) {
            imgFooter.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams imParams = new RelativeLayout.LayoutParams(view.getWidth(), bannerHeight);
            // Pins the banner to the bottom; the console's bottom margin then reserves the
            // banner's height plus marginBottom.
            imParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imParams.bottomMargin = 0;
            imgFooter.setLayoutParams(imParams);
            lytParams.bottomMargin = bannerHeight + marginBottom;
        } else {
            imgFooter.setVisibility(View.INVISIBLE);
            lytParams.bottomMargin = marginBottom;
        }
        svwConsolle.setLayoutParams(lytParams);
    }

    /**
     * Builds one gallery slide as a RelativeLayout. The image is stretched to fill it, a 40 dp
     * caption bar sits at the top, and a 110 by 40 dp "see more" box is anchored at the bottom
     * right. The caller adds the result to the ViewFlipper.
     */
    private RelativeLayout loadGalleryElement(Bitmap bmpImmagine, String lblDidascalia, final int idDestinazione, final String azione, final String flagGrid) {
        RelativeLayout.LayoutParams prmLayout;
        View layImmagine;
        ImageView imgElement;
        TextView txtImmagine;
        TextView txtVedi;
        View layDidascalia;
        View layVedi;


        // Immagine e didascalia --------------------------------------------------------------
        layImmagine = new RelativeLayout(getActivity());
        layImmagine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        imgElement = new ImageView(getActivity());
        imgElement.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imgElement.setScaleType(ImageView.ScaleType.FIT_XY);
        imgElement.setImageBitmap(bmpImmagine);
        ((RelativeLayout) layImmagine).addView(imgElement);

        layDidascalia = new RelativeLayout(getActivity());
        prmLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
        prmLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layDidascalia.setLayoutParams(prmLayout);
        layDidascalia.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grigioScuro));
        // The caption bar shows at 0.7 alpha only when the label has text other than a single
        // space; otherwise alpha 0 hides it but keeps its space. The label must not be null, since
        // isEmpty is called on it.
        if (!(lblDidascalia.isEmpty() || lblDidascalia.equals("") || lblDidascalia.equals(" "))) {
            layDidascalia.setAlpha(0.7f);
        } else {
            layDidascalia.setAlpha(0);
        }
        ((RelativeLayout) layImmagine).addView(layDidascalia);

        txtImmagine = new TextView(getActivity());
        prmLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Insets the caption 8 dp from the left and 5 dp from the top of the bar.
        prmLayout.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 0, 0);
        txtImmagine.setLayoutParams(prmLayout);
        txtImmagine.setText(lblDidascalia);
        txtImmagine.setTextColor(ContextCompat.getColor(getActivity(), R.color.biancoSporco));
        txtImmagine.setTextSize(20);
        ((RelativeLayout) layDidascalia).addView(txtImmagine);

        // Vedi di più ---------------------------------------------------------------------
        layVedi = new RelativeLayout(getActivity());
        prmLayout = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
        prmLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        prmLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layVedi.setLayoutParams(prmLayout);
        layVedi.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grigioScuro));
        layVedi.setAlpha(0.7f);
        ((RelativeLayout) layImmagine).addView(layVedi);

        txtVedi = new TextView(getActivity());
        prmLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        prmLayout.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics())
        );
        txtVedi.setLayoutParams(prmLayout);
        txtVedi.setText(R.string.home_lblVedi);
        txtVedi.setTextColor(ContextCompat.getColor(getActivity(), R.color.biancoSporco));
        txtVedi.setTextSize(15);
        txtVedi.setGravity(Gravity.CENTER);
        txtVedi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A destination id of 0 or less makes the box do nothing, so a slide can show "see
                // more" without navigating.
                if (idDestinazione > 0) {
                    delegate.loadView(idDestinazione, azione, flagGrid, "fromBottom", true);
                }
            }
        });
        ((RelativeLayout) layVedi).addView(txtVedi);


        return (RelativeLayout) layImmagine;
    }

    private void setGallery(View layConsolle) {
        // Returning true claims every touch on the gallery; whether it flips is left to the
        // detector's fling test.
        vfpGallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                galleryEventDetector.onTouchEvent(event);
                return true;
            }
        });

        claProvider provider = new claProvider(getActivity());
        claAppGallery app = new claAppGallery(getContext());
        claFilesystem filesystem = new claFilesystem();
        Cursor rstData;
        String nomeBitmap;
        Bitmap bmpImmagine;
        String label;
        int idDestinazione;
        String azione;
        String flagGrid;

        provider.open();
        // Only rows not deleted and active are used, sorted by chiaveOrdinamento, so slides appear
        // in that column's order.
        rstData = provider.searchOrder(app.tableName, new String[]{"id, label, idDestinazione, azione, flagGrid"}, "deleted='False' AND actived='True'", "chiaveOrdinamento");
        rstData.moveToFirst();
        while (rstData.isAfterLast() == false) {
            {
                // Each slide's image file is named from the table name, "_immagine_" and the row
                // id.
                nomeBitmap = app.tableName + "_immagine_" + rstData.getString(rstData.getColumnIndex("id"));
                label = rstData.getString(rstData.getColumnIndex("label"));
                idDestinazione = rstData.getInt(rstData.getColumnIndex("idDestinazione"));
                azione = rstData.getString(rstData.getColumnIndex("azione"));
                flagGrid = rstData.getString(rstData.getColumnIndex("flagGrid"));

                bmpImmagine = filesystem.readBitmap(getContext(), nomeBitmap);

                vfpGallery.addView(loadGalleryElement(bmpImmagine, label, idDestinazione, azione, flagGrid));
            }
            rstData.moveToNext();
        }
        rstData.close();
        provider.close();


        // Automatic flipping starts only after all slides are added, and changes slide every 4000
        // ms.
        vfpGallery.setAutoStart(true);
        vfpGallery.setFlipInterval(4000);
        vfpGallery.startFlipping();
    }

    /**
     * Places each active home button with absolute margins inside rltConsolle, on a grid of 24
     * equal columns across its measured width. Widths come from column counts. Heights come from
     * rowSpan in dp, or equal the width when rowSpan is not positive.
     */
    private void setConsolle(View layConsolle) {
        claProvider provider;
        claAppConsolle app;
        claFilesystem filesystem;
        Cursor rstData;
        String nomeBitmap;
        Bitmap bmpImmagine;
        int rowIndex;
        int colIndex;
        int rowSpan;
        int colSpan;
        int previousTop = 0;
        int adjustedTop = 0;
        int adjustedLeft = 0;
        int adjustedWidth = 0;
        int adjustedHeight = 0;
        int maxRowIndex = 0;
        int prvRowSpan = 0;

        // The column width below depends on rltConsolle's measured width, so this must run after
        // layout. For example, 1080 px / 24 gives 45 px per column.
        RelativeLayout lay = (RelativeLayout) layConsolle.findViewById(R.id.rltConsolle);

        // la griglia della consolle ha 24 colonne
        float btnWidth = (float)view.findViewById(R.id.rltConsolle).getMeasuredWidth() / (float)24;

        provider = new claProvider(getActivity());
        app = new claAppConsolle(getContext());
        filesystem = new claFilesystem();
        provider.open();
        rstData = provider.search(app.tableName, new String[]{"id, rowIndex, colIndex, rowSpan, colSpan, idDestinazione, azione, flagGrid"}, "deleted='False' AND actived='True' AND home='True'");
        rstData.moveToFirst();
        while (rstData.isAfterLast() == false) {
            rowIndex = rstData.getInt(rstData.getColumnIndex("rowIndex"));
            colIndex = rstData.getInt(rstData.getColumnIndex("colIndex"));
            // rowSpan is converted to pixels here, while colSpan stays a count of columns.
            rowSpan = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rstData.getInt(rstData.getColumnIndex("rowSpan")), getResources().getDisplayMetrics());
            colSpan = rstData.getInt(rstData.getColumnIndex("colSpan"));
            final int idDestinazione = rstData.getInt(rstData.getColumnIndex("idDestinazione"));
            final String azione = rstData.getString(rstData.getColumnIndex("azione"));
            final String flagGrid = rstData.getString(rstData.getColumnIndex("flagGrid"));

            nomeBitmap = app.tableName + "_background_" + rstData.getString(rstData.getColumnIndex("id"));

            bmpImmagine = filesystem.readBitmap(getContext(), nomeBitmap);

            // The column width is truncated before multiplying. At 45 px, colIndex 4 and colSpan 6
            // give left 180 and width 270. A width of 1000 gives 41 px columns, leaving 16 px
            // unused on the right.
            adjustedLeft = (int)btnWidth * colIndex;
            adjustedWidth = (int)btnWidth * colSpan;
            // A rowSpan of 0 or less makes a square cell, with height equal to width.
            if (rowSpan <= 0) {
                adjustedHeight = adjustedWidth;
            } else {
                adjustedHeight = rowSpan;
            }

            // nuova riga: si scende dell'altezza della riga precedente
            if (maxRowIndex < rowIndex) {
                if (rowIndex > 1) {
                    previousTop = previousTop + prvRowSpan;
                    adjustedTop = previousTop;
                }
                maxRowIndex = rowIndex;
            }

            // Updated for every cell, so the next row is offset by the last cell of this row, not
            // by the tallest one.
            prvRowSpan = adjustedHeight;

            ImageButton btnCella = new ImageButton(getActivity());
            RelativeLayout.LayoutParams prmCella = new RelativeLayout.LayoutParams(adjustedWidth, adjustedHeight);
            prmCella.leftMargin = adjustedLeft;
            prmCella.topMargin = adjustedTop;
            btnCella.setLayoutParams(prmCella);
            // The bitmap is scaled to the cell's exact pixel size, so the button shows it without
            // further fitting.
            Bitmap bitmapScaled = Bitmap.createScaledBitmap(bmpImmagine, adjustedWidth, adjustedHeight, false);
            btnCella.setImageBitmap(bitmapScaled);
            btnCella.setAdjustViewBounds(false);
            btnCella.setBackgroundColor(Color.TRANSPARENT);
            btnCella.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plays the press animation, then navigates to the button's destination.
                    v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.toggle_button));

                    delegate.loadView(idDestinazione, azione, flagGrid, "fromBottom", true);
                }
            });
            lay.addView(btnCella);

            rstData.moveToNext();
        }
        rstData.close();
        provider.close();

        // The spinner is hidden only after the grid is built, which happens after the posted
        // layout pass.
        pbrPreload.setVisibility(View.INVISIBLE);
    }

    /**
     * Loops over all rows that are not deleted and keeps the footer name from the last one; only
     * that bitmap is loaded. setLayout later decides whether the banner is visible.
     */
    private void setFooter(View view) {
        claProvider provider = new claProvider(getActivity());
        claApp app = new claApp(getContext());
        claFilesystem filesystem = new claFilesystem();
        Cursor rstData;
        String nomeBitmap = "";
        Bitmap bmpImmagine;

        provider.open();
        rstData = provider.search(app.tableName, new String[]{"id"}, "deleted='False'");
        rstData.moveToFirst();
        while (rstData.isAfterLast() == false) {
            nomeBitmap = app.tableName + "_footer_" + rstData.getString(rstData.getColumnIndex("id"));
            rstData.moveToNext();
        }

        bmpImmagine = filesystem.readBitmap(getContext(), nomeBitmap);
        imgFooter.setImageBitmap(bmpImmagine);
        rstData.close();
        provider.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.home, container, false);

        // Runs after the view is attached and laid out, so the widths used by setLayout and
        // setConsolle are real. setLayout sizes the areas before the grid is built.
        view.post(new Runnable() {
            @Override
            public void run() {
                setLayout();
                setConsolle(view);
            }
        });

        // These run straight away, before the posted runnable, so the fields are set by the time
        // setLayout uses them.
        mapControl();
        setGallery(view);
        setFooter(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verifica che l'activity contenitore implementi scheletro
        try {
            // A host that does not implement scheletro fails here with a ClassCastException naming
            // the activity.
            delegate = (scheletro) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " devi implementare l'interfaccia scheletro!");
        }
    }

    /**
     * Turns horizontal flings on the gallery into a change of slide, with a slide animation in the
     * swipe's direction.
     */
    class gallerySwipeDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling must move more than 120 px horizontally and faster than 200 px/s. For
                // example, moving from x 500 to x 300 at -800 px/s shows the next slide with the
                // left animations.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // right to left swipe .. go to next
                    vfpGallery.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_in));
                    vfpGallery.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_out));
                    vfpGallery.showNext();
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // left to right swipe .. go to prev
                    vfpGallery.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_in));
                    vfpGallery.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_out));
                    vfpGallery.showPrevious();
                    return true;
                }
            } catch (Exception e) {
            }
            // Reached for short or slow flings, and also when an exception is caught above, so
            // those gestures do not change the slide.
            return false;
        }
    }
}
