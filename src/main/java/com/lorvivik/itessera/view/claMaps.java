/*
 * Shows an event location on a MapView, where the 'azione' argument carries latitude, longitude
 * and title separated by '%'. The fragment forwards its lifecycle calls to the MapView. An
 * AsyncTask with no background work requests the map in onPostExecute, so onMapReady stores the
 * GoogleMap and calls setMap to place a marker and zoom in. The Maps button calls setMap again to
 * re-center on the same point.
 */
package com.lorvivik.itessera.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorvivik.itessera.R;
import com.lorvivik.itessera.service.scheletro;

public class claMaps extends Fragment implements OnMapReadyCallback {

    scheletro delegate;
    View view;
    Button cmdTorna, cmdMaps, cmdHome;
    MapView mvwMaps;
    ProgressBar pbrPreload;
    GoogleMap mappa;
    /**
     * Kept from onCreateView because setControl passes it to MapView.onCreate, which has to run
     * before the map is requested.
     */
    Bundle savedInstanceState;

    private void mapControl(){
        mvwMaps = (MapView) view.findViewById(R.id.mvwMaps);
        pbrPreload = (ProgressBar) view.findViewById(R.id.pbrPreload);
        cmdTorna = (Button) view.findViewById(R.id.cmdTorna);
        cmdMaps = (Button) view.findViewById(R.id.cmdMaps);
        cmdHome = (Button) view.findViewById(R.id.cmdHome);
    }

    private void setControl(){
        mvwMaps.onCreate(savedInstanceState);

    }

    private void setListner(){
        cmdTorna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.returnBack("toRight");
            }
        });
        cmdMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMap();
            }
        });
        cmdHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.loadHomePage("toBottom");
            }
        });
    }

    private void setMap(){
        // Expects an 'azione' string argument; a null Bundle or a null value would throw here.
        String msgRicevuto = getArguments().getString("azione");
        String evento = "";
        String[] parametri;
        double latitudine = 0, longitudine = 0;
        // Example: "45,46%9,19%Fiera" becomes 45.46, 9.19 titled Fiera, because commas are swapped
        // for dots before parsing; fewer than three parts leave the position at 0,0 with an empty
        // title, and a non-numeric part makes parseDouble throw.
        if (!msgRicevuto.isEmpty()){
            parametri = msgRicevuto.split("%");
            if (parametri.length>2) {
                latitudine = Double.parseDouble(parametri[0].replace(",", "."));
                longitudine = Double.parseDouble(parametri[1].replace(",", "."));
                evento = parametri[2];
            }
        }

        LatLng posizione =  new LatLng(latitudine, longitudine);
        // Called on every cmdMaps tap as well as when the map is ready, so each tap adds another
        // marker; a tap before the map is ready does nothing, as onMapReady then sets the marker.
        if (mappa == null) return;
        mappa.addMarker(new MarkerOptions().position(posizione).title(evento));
        // Zoom level 18 is a close-up view; higher numbers zoom further in.
        mappa.animateCamera(CameraUpdateFactory.newLatLngZoom(posizione, 18));
    }

    // DELEGATE
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.maps, container, false);
        this.savedInstanceState = savedInstanceState;

        mapControl();
        setControl();
        setListner();
        claCoreData myTask = new claCoreData();
        myTask.execute();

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
    // FINE DELEGATE

    // COMPLEMENTARI PER MAPPA
    @Override
    public void onResume() {
        super.onResume();
        // MapView needs each of these lifecycle callbacks forwarded to stay in step with the
        // fragment; pause and destroy are passed on before the superclass call.
        mvwMaps.onResume();
    }

    @Override
    public void onPause() {
        mvwMaps.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mvwMaps.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mvwMaps.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored so that later taps on the Maps button can add markers.
        mappa = googleMap;
        setMap();
    }
    // FINE COMPLEMENTARI PER MAPPA

    // CLASSI
    // CARICA MAPPA
    // classe che avvia il preload, richiede la mappa e poi blocca il preload
    class claCoreData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbrPreload.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onPostExecute(String esitoOperation) {
            // The background step does nothing, so this only defers getMapAsync until after
            // onCreateView has returned; the result arrives in onMapReady.
            mvwMaps.getMapAsync(claMaps.this);
            pbrPreload.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            return "OK";
        }

    }
    // FINE CARICA MAPPA
    // FINE CLASSI
}
