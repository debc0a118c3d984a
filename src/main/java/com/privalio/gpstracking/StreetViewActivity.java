/*
 * Adds a street-view fragment in code, waits for its panorama, then moves the panorama to the
 * coordinates passed in the starting intent.
 */
package com.privalio.gpstracking;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

/** A street-view panorama at the "latitude" and "longitude" string extras. */
public class StreetViewActivity extends AppCompatActivity implements OnStreetViewPanoramaReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SupportStreetViewPanoramaFragment fragment = new SupportStreetViewPanoramaFragment();
        // commitNow attaches the fragment before the next line asks it for the panorama.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getStreetViewPanoramaAsync(this);
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        // Both extras must be strings: a missing one gives NullPointerException and text such as
        // "abc" gives NumberFormatException, while "-23.5" becomes -23.5.
        panorama.setPosition(new LatLng(Double.parseDouble(getIntent().getStringExtra("latitude")),
                Double.parseDouble(getIntent().getStringExtra("longitude"))));
    }
}
