// Stand-in for Yandex MapKit (not the real SDK): keeps state, draws nothing.
package com.yandex.mapkit.mapview;

import com.yandex.mapkit.map.Map;

public class MapWindow {
    private final Map map;

    MapWindow(Map map) {
        this.map = map;
    }

    public Map getMap() {
        return map;
    }
}
