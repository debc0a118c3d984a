package com.privalio.gpstracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import stubs.server.TrackingServer;

/** Starts the server stand-in with the sample data, and drives the app as a user does. */
public abstract class Fixture {
    protected TrackingServer server;

    @Before
    public void startServer() throws Exception {
        server = new TrackingServer(new File("stubs/server/sample-data.json"));
        server.start(0);
    }

    /** Serves the sample data as the test changes it, in place of the plain sample. */
    protected void serveChanged(Consumer<ObjectNode> change) throws Exception {
        ObjectNode data = (ObjectNode) new ObjectMapper().readTree(new File("stubs/server/sample-data.json"));
        change.accept(data);
        File changed = File.createTempFile("sample-data", ".json");
        changed.deleteOnExit();
        new ObjectMapper().writeValue(changed, data);
        server.stop();
        server = new TrackingServer(changed);
        server.start(0);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // LocalBroadcastManager is a process-wide singleton: drop this test's receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper and its clock, as the app's own thread would, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the network answers that are on their way arrive, and runs them. */
    protected static void settle() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the login form and presses its button; returns the form. */
    protected LoginActivity logIn(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.url)).setText(server.url() + "/");
        ((EditText) login.findViewById(R.id.email)).setText("demo@exemplo.com");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** Logs in through the form; returns the intent of the activity it starts. */
    protected Intent mapIntent() throws Exception {
        final LoginActivity login = logIn("demo123");
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in through the form and opens the activity it starts. */
    protected MainActivity openMap() throws Exception {
        return Robolectric.buildActivity(MainActivity.class, mapIntent()).setup().get();
    }

    protected static MapFragment mapFragment(MainActivity activity) {
        return (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
    }

    /** The stand-in map of the main screen. */
    protected static GoogleMap mainMap(MainActivity activity) {
        return map(mapFragment(activity).getChildFragmentManager(), R.id.map);
    }

    /** The stand-in map that a SupportMapFragment holds. */
    protected static GoogleMap map(FragmentManager manager, int id) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) manager.findFragmentById(id)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The vehicle's own marker (its 90-pixel icon), not its name label. */
    protected static Marker vehicle(GoogleMap map, long deviceId) {
        for (Marker marker : map.getMarkers()) {
            if (Long.valueOf(deviceId).equals(marker.getTag()) && marker.getIcon().getBitmap().getWidth() == 90) {
                return marker;
            }
        }
        return null;
    }

    protected static void setPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).apply();
    }

    /** The view an activity shows, when it sets one view as its content. */
    protected static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
