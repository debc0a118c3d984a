/*
 * Tests the report flow from the map menu through the period dialog to ReportActivity, trip replay
 * in DrawTrip, the notification calls of the service and the text of one trip row. The configure
 * helper logs in, opens the map, picks vehicle 1 and opens the report dialog, storing the map
 * activity in main, which report later reads for the started intent; so configure must run before
 * report. Expected times are built with utc, because the app sends every period boundary as a UTC
 * text. Replay tests log in first and then build DrawTrip by hand, either fully started or only
 * created.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.privalio.gpstracking.Model.Notification;
import com.privalio.gpstracking.Model.Report.Trip;
import com.privalio.gpstracking.Model.SetNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends Fixture {
    /**
     * Set by each configure call and read by report, so one test can run configure several times
     * and each report reads the newest map activity.
     */
    private MainActivity main;

    /** Opens the map, picks vehicle 1, and opens the report dialog from the menu. */
    private ReportConfigure configure() throws Exception {
        main = openMap();
        GoogleMap map = mainMap(main);
        waitFor(() -> map.getMarkers().size() == 4);
        map.clickMarker(vehicle(map, 1));
        shadowOf(main).clickMenuItem(R.id.action_report);
        // The dialog is added to the framework fragment manager under the tag Report_Configure,
        // and shows up only after the menu click has been processed.
        waitFor(() -> main.getFragmentManager().findFragmentByTag("Report_Configure") != null);
        return (ReportConfigure) main.getFragmentManager().findFragmentByTag("Report_Configure");
    }

    /** Checks a period's radio button and presses the dialog's button; returns the report's intent. */
    private Intent report(ReportConfigure configure, int radio) {
        configure.getView().findViewById(radio).performClick();
        // Pressing the dialog's button starts the report activity on main, whose intent report
        // returns.
        configure.getView().findViewById(R.id.button1).performClick();
        return nextStarted(main);
    }

    /**
     * The quotes make T and Z literal, so the pattern only yields a UTC-looking text when the
     * format's zone is set to UTC, as utc does.
     */
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final long HOUR = 3600000;

    private static void idle(int seconds) {
        // Advancing the main looper's clock runs any timed steps that fall due, such as replay
        // steps; zero seconds runs only what is pending now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * SimpleDateFormat uses the device zone by default, so the zone is set to UTC before
     * formatting.
     */
    private static String utc(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    @Test
    public void todayReportShowsSummaryAndTripsAndOpensReplay() throws Exception {
        Intent intent = report(configure(), R.id.radio_today);
        long now = System.currentTimeMillis();
        // Vehicle 1 was picked on the map, so its id travels in the intent as text.
        assertEquals("1", intent.getStringExtra("deviceId"));
        // The date part comes from now minus one day, while the time of day is fixed by the
        // pattern itself.
        assertEquals(utc("yyyy-MM-dd'T'18:29:00'Z'", now - 86400000), intent.getStringExtra("start"));
        assertEquals(utc("yyyy-MM-dd'T'18:29:59'Z'", now), intent.getStringExtra("end"));

        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        ListView trips = (ListView) report.findViewById(R.id.txtReportView);
        // Both the trip list and the summary arrive from the network, so the test waits until both
        // are filled.
        waitFor(() -> trips.getAdapter() != null && text(report, R.id.deviceName).length() > 0);
        assertEquals("Carro Centro", text(report, R.id.deviceName));
        assertEquals("33.34 Km/h", text(report, R.id.txtAvgSpeed));
        assertEquals("77.78 Km/h", text(report, R.id.txtMaxSpeed));
        assertEquals("21 Km", text(report, R.id.txtDistance));
        assertEquals("2hs 30Min", text(report, R.id.txtEngineHr));
        assertTrue(trips.getAdapter().getCount() >= 1);

        // The full view replays the whole period, so it passes on the report's own start time.
        report.findViewById(R.id.full_view).performClick();
        Intent full = nextStarted(report);
        assertEquals("Carro Centro", full.getStringExtra("name"));
        assertEquals(intent.getStringExtra("start"), full.getStringExtra("startTimeMap"));

        Trip first = (Trip) trips.getAdapter().getItem(0);
        trips.performItemClick(null, 0, 0);
        // Tapping a trip row instead opens the replay from that trip's start time, formatted as a
        // UTC ISO text.
        assertEquals(utc(ISO, first.getStartTime().getTime()), nextStarted(report).getStringExtra("startTimeMap"));
    }

    @Test
    public void yesterdayAndPickedPeriodsSendUtcRanges() throws Exception {
        ReportConfigure configure = configure();
        Intent yesterday = report(configure, R.id.radio_yesterday);
        long now = System.currentTimeMillis();
        // For yesterday each boundary is shifted one day further back: the start by 172 800 000 ms
        // (two days) and the end by one day.
        assertEquals(utc("yyyy-MM-dd'T'18:29:00'Z'", now - 172800000), yesterday.getStringExtra("start"));
        assertEquals(utc("yyyy-MM-dd'T'18:29:59'Z'", now - 86400000), yesterday.getStringExtra("end"));

        // A fresh login, map and dialog are used for each period, so no choice carries over from
        // the previous one.
        configure = configure();
        configure.getView().findViewById(R.id.radio_custom).performClick();
        pick(configure, R.id.startDate, R.id.startTime, 12, 30);
        pick(configure, R.id.txtEndDate, R.id.endTimetxt, 18, 5);
        Intent picked = report(configure, R.id.radio_custom);
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The picked local date and time are parsed in the device zone and then written as UTC,
        // the same conversion the dialog is expected to make.
        assertEquals(utc(ISO, local.parse("2026-12-10 12:30").getTime()), picked.getStringExtra("start"));
        assertEquals(utc(ISO, local.parse("2026-12-10 18:05").getTime()), picked.getStringExtra("end"));

        configure = configure();
        configure.getView().findViewById(R.id.radio_custom).performClick();
        // Passing 0 as the date button skips the date dialog, so the picked times fall on the
        // current date.
        pick(configure, 0, R.id.startTime, 9, 15); // times alone keep today's date
        pick(configure, 0, R.id.endTimetxt, 10, 20);
        picked = report(configure, R.id.radio_custom);
        String today = new SimpleDateFormat("yyyy-MM-dd ").format(new Date());
        assertEquals(utc(ISO, local.parse(today + "09:15").getTime()), picked.getStringExtra("start"));
        assertEquals(utc(ISO, local.parse(today + "10:20").getTime()), picked.getStringExtra("end"));
    }

    /** Picks 10 December 2026 (unless dateButton is 0) and the time, in the dialogs that the buttons open. */
    private static void pick(ReportConfigure configure, int dateButton, int timeButton, int hour, int minute) {
        if (dateButton != 0) {
            configure.getView().findViewById(dateButton).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePickerDialog months start at 0, so 11 selects December; the date is always 10
            // December 2026.
            date.updateDate(2026, 11, 10);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling after each confirm lets the dialog's callback reach the form before the next
            // button is pressed.
            idle(0);
        }
        configure.getView().findViewById(timeButton).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Logs in and opens trip replay for vehicle 1 in the period, up to its creation. */
    private ActivityController<DrawTrip> replayCreated(long from, long to) throws Exception {
        logIn("demo123");
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The replay needs the logged-in user, which is set asynchronously after the login button
        // is pressed.
        waitFor(() -> app.getCurrentUser() != null);
        Intent intent = new Intent().putExtra("device_Id", "1").putExtra("name", "Carro Centro")
                .putExtra("startTimeMap", utc(ISO, from)).putExtra("endTimeMap", utc(ISO, to));
        // Only create runs here, so a test can press play before the activity is started and
        // before its map exists.
        return Robolectric.buildActivity(DrawTrip.class, intent).create();
    }

    private DrawTrip replay(long from, long to) throws Exception {
        return replayCreated(from, to).start().postCreate(null).resume().visible().get();
    }

    private static Marker replayMarker(GoogleMap map) {
        for (Marker marker : map.getMarkers()) {
            // The moving replay marker is found by its speed snippet, which sets it apart from the
            // start, end and event markers.
            if (marker.getSnippet() != null && marker.getSnippet().startsWith("Velocidade: ")) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void tripReplayDrawsRouteEventsStopsAndPlaysUntilPaused() throws Exception {
        long now = System.currentTimeMillis();
        DrawTrip trip = replay(now - 7 * HOUR, now - HOUR);
        GoogleMap map = map(trip.getSupportFragmentManager(), R.id.mapView1);
        // Seven markers: the start and end points, the four event markers listed below and the
        // moving replay marker.
        waitFor(() -> map.getMarkers().size() == 7);
        // The route has 11 points, so index 10 is its last one.
        assertEquals(11, map.getPolylines().get(0).getPoints().size());
        List<String> texts = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            texts.add(marker.getTitle() + "|" + (marker.getSnippet() == null ? "" : marker.getSnippet().split("\n")[0]));
        }
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Ponto de Partida|", "Ponto de Chegada|",
                "Carro Centro|Evento: Ignição Ligada", "Carro Centro|Evento: Alarme overspeed",
                "Carro Centro|Evento: Ignição Desligada", "Carro Centro|Evento: Veículo Parado")));

        Marker moving = replayMarker(map);
        assertEquals("Carro Centro", ((TextView) moving.getInfoWindow().findViewById(R.id.title)).getText().toString());
        // Thirty seconds of looper time is enough for the replay to step through all 11 points.
        idle(30);
        assertEquals("Velocidade: 0.0 km/h", moving.getSnippet().split("\\n")[0]); // the route's last point
        LatLng end = map.getPolylines().get(0).getPoints().get(10);
        assertEquals(end.latitude, moving.getPosition().latitude, 1e-9);
        assertEquals(end.longitude, moving.getPosition().longitude, 1e-9);

        // Each step builds a new info window, so an unchanged window shows that no step ran in
        // between.
        View shown = moving.getInfoWindow(); // each step shows a new info window
        trip.findViewById(R.id.play).performClick(); // pause
        trip.findViewById(R.id.play).performClick(); // play
        // Pausing again before the looper runs keeps the pending step from moving the marker.
        trip.findViewById(R.id.play).performClick(); // pause before the step runs
        idle(30);
        assertSame(shown, moving.getInfoWindow());
        // Pressing play once the replay has reached the end starts it again from the first point,
        // so a new window appears and it ends on the last point again.
        trip.findViewById(R.id.play).performClick(); // play after the end replays from the start
        idle(30);
        assertNotSame(shown, moving.getInfoWindow());
        assertEquals("Velocidade: 0.0 km/h", moving.getSnippet().split("\\n")[0]);
    }

    @Test
    public void playTappedBeforeTheRouteArrivesWaitsForIt() throws Exception {
        long now = System.currentTimeMillis();
        DrawTrip trip = replayCreated(now - 7 * HOUR, now - HOUR).get();
        // The first tap pauses and the second plays, both before the map or route exist; the
        // replay must hold that request and start once the route arrives.
        trip.findViewById(R.id.play).performClick(); // pause
        trip.findViewById(R.id.play).performClick(); // play, before the map and the route are there
        GoogleMap map = map(trip.getSupportFragmentManager(), R.id.mapView1);
        waitFor(() -> replayMarker(map) != null);
        idle(30);
        assertEquals("Velocidade: 0.0 km/h", replayMarker(map).getSnippet().split("\\n")[0]);
    }

    @Test
    public void emptyPeriodSaysNoDataAndCloses() throws Exception {
        long now = System.currentTimeMillis();
        // The period from 30 to 29 days ago returns no positions, so the replay shows a no-data
        // toast and finishes.
        DrawTrip trip = replay(now - 30 * 24 * HOUR, now - 29 * 24 * HOUR);
        waitFor(trip::isFinishing);
        assertEquals("Sem Dados...!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationCallsReturnWhatServerKeeps() throws Exception {
        logIn("demo123");
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The service exists only after login completes, so the test waits for it before calling
        // the server directly.
        waitFor(() -> app.getService() != null);
        // The calls run synchronously, and the reply body is the notification as the server stored
        // it.
        SetNotification set = app.getService().setNotification(1, "alarm", 1, false).execute().body();
        assertEquals("alarm", set.getType());
        assertFalse(set.isWeb());
        List<Notification> kept = app.getService().getNotification().execute().body();
        // Two notifications are expected back, the first with id 1.
        assertEquals(2, kept.size());
        assertEquals(1, kept.get(0).getId());
        assertFalse(kept.get(0).isWeb());
    }

    @Test
    public void tripRowConvertsKnotsMetresAndMilliseconds() {
        // The trip fields are set directly in the server's units: times and duration in
        // milliseconds, distance in metres, speeds in knots.
        Trip trip = new Trip();
        trip.setStartTime(new Date(0));
        trip.setEndTime(new Date(3660000));
        trip.setDistance(1999);
        trip.setAverageSpeed(20);
        trip.setMaxSpeed(7);
        trip.setDuration(3660000);
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        View row = new ReportAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(trip)))
                .getView(0, null, parent);
        // 3 660 000 ms is 1 h 1 min; 20 knots times 1.852 is 37.04 km/h; 7 knots is 12.964, shown
        // as 12.96; 1999 m shows as 1 Km, so kilometres are cut off rather than rounded.
        assertEquals("Duração :1hs 1Min - Velocidade média : 37.04 Km/h - Velocidade máxima : 12.96 Km/h - Distância : 1 Km",
                ((TextView) row.findViewById(R.id.txtDistance)).getText().toString());
        // The start address is looked up later, so a new row shows the loading text in its place.
        assertEquals("Carregando...", ((TextView) row.findViewById(R.id.txtStartAddress)).getText().toString());
    }
}
