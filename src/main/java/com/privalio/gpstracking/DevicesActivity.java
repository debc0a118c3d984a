package com.privalio.gpstracking;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/** Holds the device list; a picked device goes back to the map as the result. */
public class DevicesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
