// Stand-in for Yandex MapKit (not the real SDK): keeps state, draws nothing.
package com.yandex.mapkit;

import android.content.Context;

import com.yandex.mapkit.mapview.MapWindow;
import com.yandex.mapkit.user_location.UserLocationLayer;

public class MapKit {
    private final Context context;

    MapKit(Context context) {
        this.context = context;
    }

    // Nothing is rendered or fetched, so there is nothing to start or stop.
    public void onStart() {
    }

    public void onStop() {
    }

    public UserLocationLayer createUserLocationLayer(MapWindow mapWindow) {
        return new UserLocationLayer(context, mapWindow.getMap());
    }
}
