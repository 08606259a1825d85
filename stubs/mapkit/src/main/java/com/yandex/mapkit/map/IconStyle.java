// Stand-in for Yandex MapKit (not the real SDK): keeps state, draws nothing.
package com.yandex.mapkit.map;

// Nothing is drawn, so the scale is not kept.
public class IconStyle {
    public IconStyle setScale(Float scale) {
        return this;
    }
}
