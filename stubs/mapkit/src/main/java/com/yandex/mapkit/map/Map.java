// Stand-in for Yandex MapKit (not the real SDK): keeps state, draws nothing.
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private final MapObjectCollection mapObjects = new MapObjectCollection();
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final List<InputListener> inputListeners = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new Point(0.0, 0.0), 0f, 0f, 0f);
    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    // Moves at once; listeners get one finished update.
    public void move(CameraPosition position) {
        cameraPosition = position;
        notifyCamera(CameraUpdateReason.APPLICATION, true);
    }

    // Like the real SDK the animated move ends later on the main thread: listeners get an
    // unfinished update, then the camera jumps to the target with a finished one.
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            notifyCamera(CameraUpdateReason.APPLICATION, false);
            cameraPosition = position;
            notifyCamera(CameraUpdateReason.APPLICATION, true);
            if (callback != null) callback.onMoveFinished(true);
        });
    }

    private void notifyCamera(CameraUpdateReason reason, boolean finished) {
        for (CameraListener listener : new ArrayList<>(cameraListeners)) {
            listener.onCameraPositionChanged(this, cameraPosition, reason, finished);
        }
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public void addInputListener(InputListener listener) {
        inputListeners.add(listener);
    }

    // A tap goes to the placemarks at the point first; if none handles it, to the input listeners.
    // MapView's touch calls it: nothing is rendered, so a touch lands on the camera's target.
    public void tap(Point point) {
        for (PlacemarkMapObject placemark : new ArrayList<>(mapObjects.placemarks)) {
            Point p = placemark.geometry;
            if (p.getLatitude() == point.getLatitude() && p.getLongitude() == point.getLongitude()
                    && placemark.tap(point)) return;
        }
        for (InputListener listener : new ArrayList<>(inputListeners)) listener.onMapTap(this, point);
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }
}
