/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services and
 * cannot run here. It keeps what the app gives it so that a run can read what the map shows.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

/** The view that shows a map; the app only declares a field of this type. */
public class MapView extends FrameLayout {
    public MapView(Context context) {
        super(context);
    }
}
