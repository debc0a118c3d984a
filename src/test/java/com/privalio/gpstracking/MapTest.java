/*
 * Drives the app end to end against the stub tracking server: log in through the form, open the
 * map, then check markers, the bottom sheet, camera tracking, map layers, logout, the location
 * permission, connectivity dialogs and the push token. Each test gets a fresh server from
 * Fixture's setup, and Fixture's teardown clears the broadcast receivers the activities
 * registered. Most tests first wait for four markers, so the vehicles are loaded before anything
 * is read. Rendering runs in native graphics mode, so marker icons are real bitmaps whose pixels
 * can be compared.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.privalio.gpstracking.Model.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends Fixture {

    @Test
    public void loginOpensMapWithEachVehicleInItsStatusColour() throws Exception {
        MainActivity activity = openMap();
        GoogleMap map = mainMap(activity);
        waitFor(() -> map.getMarkers().size() == 4);
        // (45, 45) is the centre of the 90-pixel vehicle icon, where the status colour is drawn.
        int moving = vehicle(map, 1).getIcon().getBitmap().getPixel(45, 45);
        int offline = vehicle(map, 2).getIcon().getBitmap().getPixel(45, 45);
        assertEquals(Color.rgb(46, 160, 67), moving);
        assertEquals(Color.rgb(210, 50, 50), offline);
        // A successful login stores the authenticated flag that lets the launcher skip the form
        // next time.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("authenticated", false));
    }

    @Test
    public void launcherShowsLoginFormUntilAuthenticated() {
        // With fresh preferences nothing is marked authenticated, so the launcher hands over to
        // the login form and closes itself.
        MainActivity launcher = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void wrongPasswordOrEmptyFieldStaysOnForm() throws Exception {
        LoginActivity login = logIn("wrong");
        // The server's refusal arrives asynchronously, so the test waits for the toast instead of
        // reading it at once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Falha no login: verifique o servidor, o e-mail e a senha", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(login));

        // With an empty password the form rejects the input itself, so its toast is there
        // immediately and no request is made.
        login = logIn("");
        assertEquals("Preencha o servidor, o e-mail e a senha", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void markerTapFillsSheetAndMapTapHidesIt() throws Exception {
        MainActivity activity = openMap();
        GoogleMap map = mainMap(activity);
        waitFor(() -> map.getMarkers().size() == 4);
        BottomSheetBehavior sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));

        // Vehicle 2 is the offline vehicle from the first test.
        map.clickMarker(vehicle(map, 2));
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals("Caminhão Norte", text(activity, R.id.device_name));
        // Only the start is compared, since the seconds depend on when the test runs; the full
        // text is the failure message.
        assertTrue(text(activity, R.id.status), text(activity, R.id.status).startsWith("Desligado a 3hs 30min"));
        assertEquals("Av. Cruzeiro do Sul, 1800 - Santana, São Paulo", text(activity, R.id.address));
        // Tapping a marker also moves the camera onto that vehicle's position.
        assertEquals(new LatLng(-23.5, -46.62), map.getCameraPosition().target);

        // A tap anywhere on the map, away from markers, hides the sheet again.
        map.clickMap(new LatLng(0, 0));
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);

        activity.findViewById(R.id.reset_map).performClick();
        assertEquals("Mostrando todos os veículos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackedVehicleFollowsItsNewestPosition() throws Exception {
        MainActivity activity = openMap();
        GoogleMap map = mainMap(activity);
        waitFor(() -> map.getMarkers().size() == 4);
        map.clickMarker(vehicle(map, 1));
        // After the tap the camera keeps following the vehicle as live positions arrive, so it
        // ends on the last one the live feed sends.
        waitFor(() -> new LatLng(-23.5588, -46.6503).equals(map.getCameraPosition().target)); // the last live position
        assertEquals("Em movimento a 46.3 km/h", text(activity, R.id.status));
    }

    @Test
    public void onlineVehicleIsStoppedFromAMinuteAfterItsFixHoweverManyHours() throws Exception {
        serveChanged(data -> {
            // Removing the live data leaves the edited fix times as the newest positions, so the
            // colours depend only on fix age.
            data.remove("live");
            ((ObjectNode) data.path("positions").get(11)).put("fixTime", "2026-12-17T14:58:30Z"); // car: 1 min 30 s
            ((ObjectNode) data.path("devices").get(1)).put("status", "online");
            ((ObjectNode) data.path("positions").get(12)).put("fixTime", "2026-12-17T12:59:30Z").put("speed", 20); // truck: 2 h 30 s
        });
        MainActivity activity = openMap();
        GoogleMap map = mainMap(activity);
        waitFor(() -> map.getMarkers().size() == 4);
        // Both icons must be the stopped colour, showing that a fix older than a minute wins over
        // speed whether it is minutes or hours old.
        int stopped = Color.rgb(240, 170, 30);
        assertEquals(stopped, vehicle(map, 1).getIcon().getBitmap().getPixel(45, 45));
        assertEquals(stopped, vehicle(map, 2).getIcon().getBitmap().getPixel(45, 45));
        map.clickMarker(vehicle(map, 1));
        assertTrue(text(activity, R.id.status), text(activity, R.id.status).startsWith("Parado a 1min"));
        map.clickMarker(vehicle(map, 2));
        assertTrue(text(activity, R.id.status), text(activity, R.id.status).startsWith("Parado a 2hs 0min"));

        shadowOf(activity).clickMenuItem(R.id.action_devices);
        // The menu item only starts DevicesActivity, so the test builds that activity from the
        // intent it left.
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, nextStarted(activity)).setup().get();
        ListView list = (ListView) devices.findViewById(R.id.devices_fragment);
        waitFor(() -> list.getAdapter() != null);
        // The list shows the static image of each vehicle, matching the stopped state on the map.
        assertEquals(R.drawable.marker_car_static, ((Device) list.getAdapter().getItem(0)).getImageId());
        assertEquals(R.drawable.marker_truck_static, ((Device) list.getAdapter().getItem(1)).getImageId());
    }

    @Test
    public void togglesSwitchTrafficAndSatellite() throws Exception {
        MainActivity activity = openMap();
        GoogleMap map = mainMap(activity);
        // Each button flips its layer, so one round of taps turns traffic and satellite on and a
        // second round turns them back off.
        activity.findViewById(R.id.layer_traffic).performClick();
        activity.findViewById(R.id.map_layer).performClick();
        assertTrue(map.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        activity.findViewById(R.id.layer_traffic).performClick();
        activity.findViewById(R.id.map_layer).performClick();
        assertFalse(map.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void logoutClearsPasswordAndReturnsToForm() throws Exception {
        MainActivity activity = openMap();
        waitFor(() -> mainMap(activity).getMarkers().size() == 4);
        // The dialog shown before logout is kept so it can be checked that logout raises no new
        // one.
        Dialog shown = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        // Waiting lets the closed live feed report back; had it been taken as a lost connection, a
        // new dialog would now be the latest.
        settle(); // closing the live feed is no lost connection
        assertSame(shown, ShadowDialog.getLatestDialog());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Logout removes the stored password and clears the authenticated flag, so the launcher
        // asks for the form again.
        assertNull(preferences.getString("password", null));
        assertFalse(preferences.getBoolean("authenticated", true));
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The application also drops its service object, so no later call can reuse the old
        // session.
        assertNull(((MainApplication) activity.getApplication()).getService());
    }

    @Test
    public void logoutBeforeTheLiveFeedOpensReturnsToForm() throws Exception {
        Intent map = mapIntent();
        // Stopping the server after login keeps the vehicles from loading, so logout runs while
        // the live feed was never opened.
        server.stop(); // the vehicles do not load, so the live feed does not open
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, map).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void locationPermissionIsAskedUnlessGranted() throws Exception {
        MainActivity asking = openMap();
        GoogleMap map = mainMap(asking);
        // Without the permission, opening the map asks for fine location and leaves the
        // my-location layer off.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(map.isMyLocationEnabled());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After granting, a second login opens a map that enables my-location at once and asks for
        // nothing.
        MainActivity granted = openMap();
        GoogleMap grantedMap = mainMap(granted);
        assertTrue(grantedMap.isMyLocationEnabled());
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void connectivityLossShowsRetryDialogAndReturnReconnects() throws Exception {
        MainActivity activity = openMap();
        waitFor(() -> mainMap(activity).getMarkers().size() == 4);
        // A connectivity broadcast flagged as having no connectivity makes the map activity show
        // its lost-connection dialog.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Conexão perdida", dialogTitle());
        Dialog lost = ShadowDialog.getLatestDialog();

        // A connected Wi-Fi network in the next broadcast counts as the connection coming back.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        waitFor(() -> "Internet Conectada".equals(ShadowToast.getTextOfLatestToast()));
        // Reconnecting dismisses the same dialog instance that the loss opened.
        assertFalse(lost.isShowing());
    }

    @Test
    public void mapStartSavesPushTokenInUserOnServer() throws Exception {
        openMap();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is written into the user's notificationTokens attribute on the server, and the
        // update keeps the user's password unchanged.
        waitFor(() -> token.equals(server.user(1).path("attributes").path("notificationTokens").asText()));
        assertEquals("demo123", server.user(1).path("password").asText());

        // With the server stopped, a new token sent by local broadcast fails to save, and the
        // failure is reported in a toast.
        server.stop();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(MapFragment.EVENT_TOKEN).putExtra(MapFragment.KEY_TOKEN, "another"));
        waitFor(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
