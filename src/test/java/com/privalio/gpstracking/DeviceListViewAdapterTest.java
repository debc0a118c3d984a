/*
 * Checks the status line that DeviceListViewAdapter writes for one device row. The helper builds a
 * one-row adapter with a given status, a speed in knots and a fix time a given age before now,
 * then reads R.id.viewStatus.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.privalio.gpstracking.Model.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListViewAdapterTest {

    private static String status(String status, double knots, long ageMillis) {
        Device device = new Device();
        device.setName("Carro");
        device.setStatus(status);
        device.setSpeed(knots);
        // The age is measured from the current clock, so the shown seconds match only while the
        // row is built within the same second.
        device.setFixTime(new Date(System.currentTimeMillis() - ageMillis));
        List<Device> rows = new ArrayList<>(Collections.singletonList(device));
        DeviceListViewAdapter adapter = new DeviceListViewAdapter(RuntimeEnvironment.getApplication(), rows);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        return ((TextView) adapter.getView(0, null, parent).findViewById(R.id.viewStatus)).getText().toString();
    }

    @Test
    public void rowShowsStatusTextByStatusSpeedAndAge() {
        // 10 knots times 1.852 is 18.52 km/h, shown with one decimal; a 5-second-old fix at that
        // speed reads as moving.
        assertEquals("Em movimento a 18.5 km/h", status("online", 10, 5_000));
        // At 1 knot even a fresh fix reads as stopped; ages under an hour print no hours part, and
        // every text ends in a space.
        assertEquals("Parado a 0min 5seg ", status("online", 1, 5_000));
        assertEquals("Parado a 1hs 2min 0seg ", status("online", 10, 3_720_000));
        // 90 000 ms is 1 min 30 s, and at this age the same 10 knots reads as stopped.
        assertEquals("Parado a 1min 30seg ", status("online", 10, 90_000));
        assertEquals("Parado a 1hs 0min 30seg ", status("online", 10, 3_630_000));
        // 86 400 000 ms is exactly one day, which adds a day part ahead of the zero hours.
        assertEquals("Desconhecido a 1dia(s) 0hs 0min 0seg ", status("unknown", 0, 86_400_000));
        assertEquals("Desligado a 0min 30seg ", status("offline", 0, 30_000));
    }
}
