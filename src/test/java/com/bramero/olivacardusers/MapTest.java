/*
 * Opens MainActivity on the map row and checks the markers, the info panel under them and where
 * the camera starts. openMap signs in, gets the map fragment's GoogleMap through getMapAsync and
 * waits for all seven markers. Each test therefore starts from a drawn map, with the activity, map
 * screen and map kept in the fields.
 */
package com.bramero.olivacardusers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bramero.olivacardusers.activities.DetailActiviy;
import com.bramero.olivacardusers.activities.MainActivity;
import com.bramero.olivacardusers.fragments.ShowMapFragment;
import com.bramero.olivacardusers.utils.DataService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MapTest extends AppTestCase {

    private MainActivity main;
    private ShowMapFragment mapScreen;
    /**
     * A one-element array lets the getMapAsync lambda store the map, since a lambda can only write
     * through an effectively final reference.
     */
    private final GoogleMap[] map = new GoogleMap[1];

    private void openMap(String centerMerchant) throws Exception {
        signIn("OC1001", "olivaolive1");
        // A null centerMerchant opens the map with no merchant chosen and the panel hidden.
        Intent intent = new Intent().putExtra("fragmentNumber", 1).putExtra("centerMerchant", centerMerchant);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        mapScreen = (ShowMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment mapView = mapScreen.getChildFragmentManager().findFragmentById(R.id.map);
        ((SupportMapFragment) mapView).getMapAsync(googleMap -> map[0] = googleMap);
        // six merchants with seven addresses
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 7);
        assertEquals(6, DataService.getInstance().getMerchantsDao().countOf());
    }

    @Test
    public void markerTapFillsThePanelThatOpensTheDetail() throws Exception {
        openMap(null);
        View panel = main.findViewById(R.id.map_info);
        assertEquals(View.GONE, panel.getVisibility());
        Marker marker = map[0].getMarkers().get(0);
        // The fragment's listener is called directly with the first marker, which belongs to m1 as
        // the panel tap later shows.
        mapScreen.onMarkerClick(marker);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Forn de la Plaça", ((TextView) main.findViewById(R.id.info_title)).getText().toString());
        assertEquals("120", ((TextView) main.findViewById(R.id.info_subTitle)).getText().toString());
        assertEquals(R.drawable.marker_eatery_selected, marker.getIconResource());
        // Selecting another marker gives the previous one its plain icon back.
        mapScreen.onMarkerClick(map[0].getMarkers().get(1));
        assertEquals(R.drawable.marker_eatery, marker.getIconResource());

        panel.performClick();
        assertEquals(DetailActiviy.class.getName(), started(main).getComponent().getClassName());
        assertEquals("m1", DataService.getCurrentMerchant().merchant_id);
    }

    @Test
    public void merchantAskedForIsCentred() throws Exception {
        openMap("m2");
        // With m2 asked for, the camera target equals 41.4701, 2.0799 within 1e-9, and the panel
        // is filled without any tap.
        assertEquals(41.4701, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(2.0799, map[0].getCameraPosition().target.longitude, 1e-9);
        assertEquals("Fruites Rosa", ((TextView) main.findViewById(R.id.info_title)).getText().toString());
    }

    @Test
    public void aLocationKnownBeforeTheMapIsReadyOpensIt() throws Exception {
        // Permission and a GPS fix stamped with the current time are set before openMap, so the
        // location is known when the map becomes ready; the test passes if openMap's waits still
        // complete.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.4722);
        here.setLongitude(2.0861);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        openMap(null);
    }
}
