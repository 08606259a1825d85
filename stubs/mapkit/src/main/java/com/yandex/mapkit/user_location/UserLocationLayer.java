// Stand-in for Yandex MapKit (not the real SDK): keeps state, draws nothing.
package com.yandex.mapkit.user_location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.Map;

// The user's position is the newest last-known fix of the device's LocationManager.
public class UserLocationLayer {
    private final Context context;
    private final Map map;
    private boolean visible;

    public UserLocationLayer(Context context, Map map) {
        this.context = context;
        this.map = map;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // The stand-in never sets an anchor, so there is nothing to reset.
    public void resetAnchor() {
    }

    // Null while there is no known position (or no location permission).
    public CameraPosition cameraPosition() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (SecurityException e) {
            return null;
        }
        if (best == null) return null;
        CameraPosition current = map.getCameraPosition();
        return new CameraPosition(new Point(best.getLatitude(), best.getLongitude()),
                current.getZoom(), current.getAzimuth(), current.getTilt());
    }
}
