// Stand-in for Yandex MapKit (not the real SDK): keeps state, draws nothing.
package com.yandex.mapkit.map;

public enum CameraUpdateReason { APPLICATION }
