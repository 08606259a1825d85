// Stand-in for Yandex MapKit (not the real SDK): keeps state, draws nothing.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface MapObjectTapListener {
    // Returns true when the tap is handled.
    boolean onMapObjectTap(MapObject mapObject, Point point);
}
