/*
 * Checks the "authenticated" flag that a successful login sets; the map layout and toolbar are
 * inflated only when it is set.
 */
package com.privalio.gpstracking;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/** The launcher: the map with its menu once logged in, else the login form. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("authenticated", false)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            // Returning here keeps a finishing activity from inflating its layout.
            return;
        }
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
