/*
 * Builds its screen in code: one padded TextView with the app name and, after "Versão", the
 * versionName that the PackageManager reports for this package, or "?" when the lookup throws.
 */
package com.privalio.gpstracking;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** The app's name and version. */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        // Padding is given in pixels, not dp.
        about.setPadding(32, 32, 32, 32);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        about.setText(getString(R.string.app_name) + "\nVersão " + version);
        setContentView(about);
    }
}
