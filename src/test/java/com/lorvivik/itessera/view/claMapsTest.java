/*
 * Robolectric tests of the map screen: the azione "lat%lng%title" becomes one marker, with the
 * camera on it at zoom 18, including when the map button is tapped before the map is ready.
 */
package com.lorvivik.itessera.view;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorvivik.itessera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubstart.StartApp;

@RunWith(RobolectricTestRunner.class)
public class claMapsTest {

    @Test
    public void markerAndCameraOnTheGivenPlace() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        // The azione holds latitude, longitude and title, split by '%'.
        GoogleMap mappa = ((claMaps) claScheletroTest.open(activity, 13, "45,46%9,19%Evento")).mappa;
        assertEquals(1, mappa.markers.size());
        MarkerOptions marker = mappa.markers.get(0);
        assertEquals("Evento", marker.title);
        assertEquals(45.46, marker.position.latitude, 1e-9);
        assertEquals(9.19, marker.position.longitude, 1e-9);
        assertEquals(marker.position, mappa.target);
        assertEquals(18, mappa.zoom, 0);
    }

    @Test
    public void mapButtonBeforeTheMapIsReady() throws Exception {
        claScheletro activity = (claScheletro) StartApp.launch(null);
        activity.loadView(13, "45,46%9,19%Evento", "", "fromRight", true);
        // Running only the pending transactions builds the screen without idling, so the map is
        // not ready yet when the button is tapped.
        activity.getSupportFragmentManager().executePendingTransactions();
        claMaps maps = (claMaps) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        maps.getView().findViewById(R.id.cmdMaps).performClick();
        claScheletroTest.shown(activity);
        // Once shown returns, the map has exactly one marker, so the early tap neither failed nor
        // added a second.
        assertEquals(1, maps.mappa.markers.size());
    }
}
