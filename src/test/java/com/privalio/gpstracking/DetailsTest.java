/*
 * Robolectric tests of the device details screen. Each test opens the map through the shared
 * fixture, waits for the markers and opens the details for device 2. It then checks the texts, the
 * stopping of the refresh timer, or the send-command dialog against the commands the fixture's
 * server records. The last test feeds displayPos and displayInfo hand-made JSON to pin the rules
 * from course to compass point and from attributes to texts. controller and details are kept in
 * fields so that stopRefresh can close the screen after each test.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends Fixture {
    /**
     * Set by openDetails; a test uses it to drive the lifecycle through to destroy.
     */
    private ActivityController<DevicesInfoActivity> controller;
    private DevicesInfoActivity details;

    @After
    public void stopRefresh() {
        shadowOf(details).clickMenuItem(android.R.id.home); // Up stops the 10-second refresh
    }

    /** Opens the map, picks the vehicle and presses the sheet's details button. */
    private DevicesInfoActivity openDetails(long deviceId) throws Exception {
        MainActivity main = openMap();
        GoogleMap map = mainMap(main);
        // Four markers mean the fixture's vehicles have reached the map, so one can be clicked.
        waitFor(() -> map.getMarkers().size() == 4);
        map.clickMarker(vehicle(map, deviceId));
        main.findViewById(R.id.device_info).performClick();
        // Robolectric records a started intent without launching it, so the test builds the
        // activity from that intent itself.
        controller = Robolectric.buildActivity(DevicesInfoActivity.class, nextStarted(main)).setup();
        details = controller.get();
        // The non-empty address is the wait for the screen's data to arrive before anything is
        // asserted.
        waitFor(() -> text(details, R.id.txtAddress).length() > 0);
        return details;
    }

    @Test
    public void detailsShowDeviceAndPositionAndUpStops() throws Exception {
        openDetails(2);
        assertEquals("Caminhão Norte", text(details, R.id.deviceName));
        assertEquals("TK103", text(details, R.id.txtDeviceModel));
        assertEquals("offline", text(details, R.id.txtDeviceStatus));
        assertEquals("+55 11 91234-0002", text(details, R.id.txtSimNumber));
        assertEquals("OFF", text(details, R.id.txtIgnition));
        // The expected texts keep the two spaces the screen puts after the comma.
        assertEquals("Não está carregando,  50%", text(details, R.id.chargeStatus));
        assertEquals("0", text(details, R.id.satStatus));
        assertEquals("98.00 km", text(details, R.id.txtOdometer));
        assertEquals("-23.50000", text(details, R.id.txtLat));
        assertEquals("-46.62000", text(details, R.id.txtLng));
        assertEquals("S", text(details, R.id.txtDirection));
        assertEquals("Av. Cruzeiro do Sul, 1800 - Santana, São Paulo", text(details, R.id.txtAddress));
        assertEquals(View.VISIBLE, details.findViewById(R.id.send_command).getVisibility());

        shadowOf(details).clickMenuItem(android.R.id.home);
        assertTrue(details.isFinishing());
    }

    @Test
    public void backStopsTheRefresh() throws Exception {
        openDetails(2);
        details.onBackPressed();
        // Takes the screen through pause, stop and destroy after back, as the system would.
        controller.pause().stop().destroy();
        Field timer = DevicesInfoActivity.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // java.util.Timer throws IllegalStateException from schedule once it has been cancelled,
        // so only a cancelled timer lets the test pass.
        try {
            ((Timer) timer.get(details)).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the refresh timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void commandDialogWaitsForTypesAndMayCloseBeforeThey() throws Exception {
        openDetails(2);
        details.findViewById(R.id.send_command).performClick();
        details.getFragmentManager().executePendingTransactions(); // shown; its types are not back yet
        SendDeviceCommand dialog = (SendDeviceCommand) details.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag");
        // A click before the types arrive must send nothing.
        dialog.getView().findViewById(R.id.button_send).performClick();
        dialog.dismiss();
        details.getFragmentManager().executePendingTransactions();
        // Lets the late answer with the command types arrive after the dialog is gone; no command
        // may reach the server.
        settle();
        assertEquals(0, server.commands().size());
    }

    @Test
    public void sendCommandListsTypesAndSendsCustomText() throws Exception {
        openDetails(2);
        details.findViewById(R.id.send_command).performClick();
        waitFor(() -> details.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag") != null);
        SendDeviceCommand dialog = (SendDeviceCommand) details.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag");
        Spinner spinner = (Spinner) dialog.getView().findViewById(R.id.commands);
        // The spinner fills only after the command types come back.
        waitFor(() -> spinner.getAdapter() != null && spinner.getSelectedView() != null);
        assertEquals("Comando personalizado", spinner.getAdapter().getItem(0).toString());
        assertEquals("Bloquear motor", spinner.getAdapter().getItem(1).toString());
        EditText custom = (EditText) dialog.getView().findViewById(R.id.custom_command);
        assertEquals(View.VISIBLE, custom.getVisibility());

        custom.setText("setparam 1");
        dialog.getView().findViewById(R.id.button_send).performClick();
        // Waiting for the confirmation toast fixes the order of the two commands on the server.
        waitFor(() -> "Comando enviado".equals(ShadowToast.getTextOfLatestToast()));
        spinner.setSelection(1);
        // Choosing a type other than custom hides the free-text field.
        waitFor(() -> custom.getVisibility() == View.GONE);
        dialog.getView().findViewById(R.id.button_send).performClick();
        waitFor(() -> server.commands().size() == 2);

        List<JsonNode> sent = server.commands();
        assertEquals(2, sent.get(0).path("deviceId").asLong());
        assertEquals("custom", sent.get(0).path("type").asText());
        assertEquals("setparam 1", sent.get(0).path("attributes").path("data").asText());
        assertEquals("engineStop", sent.get(1).path("type").asText());
        // path() gives a missing node, not null, when the key is absent, so this checks that no
        // "data" was sent at all.
        assertTrue(sent.get(1).path("attributes").path("data").isMissingNode());
    }

    private static Position position(double course, String attributes) throws Exception {
        // Only course and attributes are set; position(105, "{}") parses
        // {"course":105.0,"attributes":{}}, and every other field keeps its default.
        return new ObjectMapper().readValue("{\"course\":" + course + ",\"attributes\":" + attributes + "}", Position.class);
    }

    @Test
    public void courseGivesCompassPointAndAttributesGiveTexts() throws Exception {
        openDetails(2);
        // The pairs pin the sector edges: N covers 345 up to 15, NE 15 up to 75 and E 75 up to
        // 105. SE, S, SW, W and NW follow in sectors ending at 165, 195, 255, 285 and 345.
        double[] courses = {0, 14.9, 15, 74.9, 75, 105, 165, 195, 255, 285, 344.9, 345};
        String[] points = {"N", "N", "NE", "NE", "E", "SE", "S", "SW", "W", "NW", "NW", "N"};
        for (int i = 0; i < courses.length; i++) {
            details.displayPos(position(courses[i], "{}"));
            assertEquals("course " + courses[i], points[i], text(details, R.id.txtDirection));
        }
        // With the empty attributes of the last displayPos, ignition shows as not connected and
        // the battery level is hidden.
        assertEquals("Não Conectado", text(details, R.id.txtIgnition));
        assertEquals(View.GONE, details.findViewById(R.id.batteryLevel).getVisibility());

        // Battery 6 reads "Carregada" and 2 reads "Baixa"; without a battery value the level text
        // is "Sem Dados".
        details.displayPos(position(0, "{\"ignition\":true,\"charge\":true,\"battery\":6}"));
        assertEquals("ON", text(details, R.id.txtIgnition));
        assertEquals("Carregando,  Carregada", text(details, R.id.chargeStatus));
        // Ignition given as the string "true" still reads OFF; only a JSON boolean true gives ON.
        details.displayPos(position(0, "{\"ignition\":\"true\",\"charge\":false,\"battery\":2}"));
        assertEquals("OFF", text(details, R.id.txtIgnition));
        assertEquals("Não está carregando,  Baixa", text(details, R.id.chargeStatus));
        details.displayPos(position(0, "{\"charge\":true}"));
        assertEquals("Carregando,  Sem Dados", text(details, R.id.chargeStatus));

        details.displayInfo(new ObjectMapper().readValue("{\"id\":2,\"name\":\"Caminhão Norte\"}", Device.class)); // never reported
        // That JSON has no lastUpdate, so the field stays null and the text is empty.
        assertEquals("", text(details, R.id.txtLastUpdate));
    }
}
