/*
 * Drives the vehicle-tracking screens end to end under Robolectric, starting each from the map
 * screen that openMap gives. Each child activity is built by hand from the Intent that nextStarted
 * reads off the map screen, since Robolectric records started activities without launching them.
 * Results travel back by hand through receiveResult. The map, list and panorama fill in through
 * posted callbacks or server replies, so each test waits on a condition before it asserts.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends Fixture {

    /**
     * Renders a row with a null convertView so the adapter inflates a fresh view, then reads that
     * row's status text.
     */
    private static String status(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.viewStatus)).getText().toString();
    }

    @Test
    public void deviceListFiltersAndSendsPickedVehicleToMap() throws Exception {
        MainActivity main = openMap();
        GoogleMap map = mainMap(main);
        waitFor(() -> map.getMarkers().size() == 4);
        shadowOf(main).clickMenuItem(R.id.action_devices);
        Intent request = nextStarted(main);
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, request).setup().get();
        ListView list = (ListView) devices.findViewById(R.id.devices_fragment); // the fragment's list takes its id
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // The status text is passed as the assertion message, so a failure shows the text that was
        // rendered.
        assertTrue(status(list, 0), status(list, 0).startsWith("Em movimento a "));
        assertTrue(status(list, 1), status(list, 1).startsWith("Desligado a 3hs 30min"));

        Toolbar toolbar = (Toolbar) devices.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().getItem(0).getActionView();
        // Submitting with true runs the search handler; a two-letter query is turned down with a
        // toast instead of filtering.
        search.setQuery("ca", true);
        assertEquals("Sua pesquisa não deve ter menos de três caracteres", ShadowToast.getTextOfLatestToast());
        // Clears toast history so the zero count below covers only the three-letter search.
        ShadowToast.reset();
        search.setQuery("cam", true);
        assertEquals(0, ShadowToast.shownToastCount());
        // Filtering "cam" leaves one of the two vehicles, and the click below picks that remaining
        // row 0.
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        assertTrue(devices.isFinishing());
        // The picked vehicle reaches the map only when the result is handed back here.
        shadowOf(main).receiveResult(request, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        assertEquals("Caminhão Norte", ((TextView) main.findViewById(R.id.device_name)).getText().toString());
        // LatLng equality compares exact doubles, and the map's animateCamera moves at once, so
        // the target must already be exactly this point.
        assertEquals(new LatLng(-23.5, -46.62), map.getCameraPosition().target);
    }

    @Test
    public void searchTypedBeforeTheListLoadsLeavesTheScreen() throws Exception {
        MainActivity main = openMap();
        waitFor(() -> mainMap(main).getMarkers().size() == 4);
        server.stop(); // the list does not load
        shadowOf(main).clickMenuItem(R.id.action_devices);
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, nextStarted(main)).setup().get();
        SearchView search = (SearchView) ((Toolbar) devices.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView();
        // With submit false, only the query text changes and no search is submitted; clearing it
        // afterwards must not build an adapter for a list that never arrived.
        search.setQuery("cam", false);
        search.setQuery("", false);
        assertNull(((ListView) devices.findViewById(R.id.devices_fragment)).getAdapter());
    }

    @Test
    public void menuAndSheetOpenTheirScreensWithTheVehicle() throws Exception {
        MainActivity main = openMap();
        GoogleMap map = mainMap(main);
        waitFor(() -> map.getMarkers().size() == 4);

        // With no marker picked yet, street view asks for a vehicle instead of starting a screen.
        main.findViewById(R.id.street_view).performClick();
        assertEquals("Selecione um Veículo", dialogTitle());
        Dialog asked = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.direction).performClick();
        // The second click must open a new dialog of its own, not leave the first one showing.
        assertNotSame(asked, ShadowDialog.getLatestDialog());
        assertEquals("Selecione um Veículo", dialogTitle());

        // GoogleMap.clickMarker runs the app's marker listener, which selects that vehicle for the
        // sheet's buttons.
        map.clickMarker(vehicle(map, 2));
        main.findViewById(R.id.street_view).performClick();
        Intent street = nextStarted(main);
        assertEquals("-23.5", street.getStringExtra("latitude"));
        StreetViewActivity streetView = Robolectric.buildActivity(StreetViewActivity.class, street).setup().get();
        // A one-element array lets the lambda store the panorama it is given.
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((SupportStreetViewPanoramaFragment) streetView.getSupportFragmentManager().getFragments().get(0))
                .getStreetViewPanoramaAsync(p -> panorama[0] = p);
        // The panorama arrives through a posted callback, and its position is set after that, so
        // both must be present.
        waitFor(() -> panorama[0] != null && panorama[0].getPosition() != null);
        assertEquals(new LatLng(-23.5, -46.62), panorama[0].getPosition());

        main.findViewById(R.id.direction).performClick();
        Intent direction = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, direction.getAction());
        // The destination parameter joins latitude and longitude with a comma.
        assertEquals("-23.5,-46.62", direction.getData().getQueryParameter("destination"));

        shadowOf(main).clickMenuItem(R.id.whatsapp);
        assertEquals("http://api.whatsapp.com/send?1=pt_BR&phone=5511900000000&text=Necessito%20de%20Suporte.",
                nextStarted(main).getDataString());

        shadowOf(main).clickMenuItem(R.id.web_view);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, nextStarted(main)).setup().get();
        // The web screen loads the test server's own URL.
        assertEquals(server.url(), shadowOf((WebView) content(web)).getLastLoadedUrl());

        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStarted(main)).setup().get();
        assertEquals("Rastreamento GPS\nVersão 1.0", ((TextView) content(about)).getText().toString());
    }
}
