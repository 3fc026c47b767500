package com.lorvivik.itessera.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.zxing.ResultPoint;
import com.lorvivik.itessera.R;
import com.lorvivik.itessera.service.scheletro;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * Fragment that scans a single QR code and hands its text to the host activity through scheletro.
 */
public class claQRReader extends Fragment {
    View view;

    CaptureManager captureManager;
    DecoratedBarcodeView dbvScanner;

    Button cmdChiudi;
    Button cmdTorna;
    Button cmdFlash;
    Button cmdInfo;
    Button cmdHome;

    LinearLayout lltInfoQR;

    scheletro delegate;

    /**
     * Local mirrors of torch and info box state, used by the toggle buttons.
     */
    boolean flashStatus = false;
    boolean boxInfoStatus = false;

    private void mapControl() {
        dbvScanner =  (DecoratedBarcodeView)view.findViewById(R.id.dbvScanner);
        lltInfoQR = (LinearLayout)view.findViewById(R.id.lltInfoQR);

        cmdChiudi = (Button)view.findViewById(R.id.cmdChiudi);
        cmdTorna = (Button)view.findViewById(R.id.cmdTorna);
        cmdFlash = (Button)view.findViewById(R.id.cmdFlash);
        cmdInfo = (Button)view.findViewById(R.id.cmdInfo);
        cmdHome = (Button)view.findViewById(R.id.cmdHome);
    }

    private void setControl() {
        dbvScanner.setStatusText("");
        lltInfoQR.setVisibility(View.INVISIBLE);

        // Mostro o meno il controllo al flash
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            cmdFlash.setVisibility(View.VISIBLE);
        } else {
            cmdFlash.setVisibility(View.INVISIBLE);
        }
    }

    private void setListner() {
        // TORNA INDIETRO
        cmdTorna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                delegate.returnBack("toRight"); /* TORNO INDIETRO */
            }
        });

        // HOME
        cmdHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Carico il menu inziale
                delegate.loadHomePage("toBottom");
            }
        });

        // FLASH
        cmdFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Se il flash è acceso lo spengo, viceversa lo accendo
                if (flashStatus == true) {
                    dbvScanner.setTorchOff();
                    flashStatus = false;
                } else {
                    dbvScanner.setTorchOn();
                    flashStatus = true;
                }
            }
        });

        // INFO QR
        cmdInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Se il box info è visibile lo nascondo, viceversa lo mostro
                if (boxInfoStatus == true) {
                    lltInfoQR.setVisibility(View.INVISIBLE);
                    boxInfoStatus = false;
                } else {
                    lltInfoQR.setVisibility(View.VISIBLE);
                    boxInfoStatus = true;
                }
            }
        });

        // CHIUDI BOX INFO
        cmdChiudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lltInfoQR.setVisibility(View.INVISIBLE);
                boxInfoStatus = false;
            }
        });
    }

    /**
     * Called once per decodeSingle; a new scan needs decodeSingle to be called again.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // LEGGIAMO IL CONTENUTO DEL QR
            String contenuto = result.getText().toString();

            if(contenuto != null){
                // PRODUCO IL SUONO DI AVVENUTA CATTURA
                MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.click_photo);
                // the player is released once the sound has played
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start(); // no need to call prepare(); create() does that for you

                // Routing depends on the text after the first "=": for "x=a-b-c" the part "a-b-c"
                // has 3 blocks and opens view 10; "x=a-b" or text with no "=" opens view 5.
                String[] parti = contenuto.split("=");
                if (parti.length > 1) {

                    // Only parti[1] is checked, so any further "=" segments are ignored.
                    String[] blocchi = parti[1].split("-");
                    if (blocchi.length > 2) {
                        /*  USER QR

                            Il QR si riconosce perchè
                            dopo il "=" ci sono almeno 3 blocchi
                            delimitati da trattini
                         */

                        delegate.loadView(10, contenuto, "", "fromRight", true);

                    } else {

                        /*  MENU QR

                            Il QR si riconosce perchè
                            dopo il "=" ci sono meno di 3 blocchi
                            delimitati da trattini
                         */

                        delegate.loadView(5, contenuto, "", "fromRight", true);
                    }
                } else {
                    // Text with no "=" at all is treated as a menu QR as well.
                    delegate.loadView(5, contenuto, "", "fromRight", true);
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    /**
     * Decodes a single code; after a result the scanner stops delivering callbacks.
     */
    private void startQRScanner() {
        dbvScanner.decodeSingle(barcodeCallback);
    }

    // NEL CASO NON IL PERMESSO PER LA CAMERA
    private void requestPermission() {

        /* VERIFICO PERMESSO CAMERA */
        int cameraPermissionStatus = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (cameraPermissionStatus != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is what a permission result handler would match; the scanner is
            // started right after without waiting for the answer.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 100);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order below matters: controls must be mapped before setControl and setListner use
        // them.
        view = inflater.inflate(R.layout.qr_reader, container, false);

        // Relazioniamo gli elementi grafici
        mapControl();

        // Inizializziamo alcuni componenti di controllo
        setControl();

        // Inizializziamo gli eventi
        setListner();

        // Richiediamo premesso camera
        requestPermission();

        // Avviamo lo scanner
        startQRScanner();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verifico che l'activity implementa scheletro
        try {
            this.delegate = (scheletro) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()+" devi implementare l'interfaccia scheletro!");
        }
    }

    @Override
    public void onResume() {
        // The camera preview must be resumed and paused together with the fragment so the camera
        // is released while it is not visible.
        dbvScanner.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        dbvScanner.pause();
        super.onPause();
    }
}
