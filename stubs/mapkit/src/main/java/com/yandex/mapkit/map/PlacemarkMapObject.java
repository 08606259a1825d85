// Stand-in for Yandex MapKit (not the real SDK): keeps state, draws nothing.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public class PlacemarkMapObject extends MapObject {
    final Point geometry;

    PlacemarkMapObject(Point geometry) {
        this.geometry = geometry;
    }
}
