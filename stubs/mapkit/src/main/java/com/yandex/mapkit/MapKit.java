// Stand-in for Yandex MapKit (not the real SDK): keeps state, draws nothing.
package com.yandex.mapkit;

import android.content.Context;

import com.yandex.mapkit.mapview.MapWindow;
import com.yandex.mapkit.user_location.UserLocationLayer;

public class MapKit {
    private final Context context;
    private int startCount;

    MapKit(Context context) {
        this.context = context;
    }

    public void onStart() {
        startCount++;
    }

    public void onStop() {
        if (startCount > 0) startCount--;
    }

    public boolean isStarted() {
        return startCount > 0;
    }

    public UserLocationLayer createUserLocationLayer(MapWindow mapWindow) {
        return new UserLocationLayer(context, mapWindow.getMap());
    }
}
