// Stand-in for Yandex MapKit (not the real SDK): keeps state, draws nothing.
package com.yandex.mapkit;

// The stand-in's camera jumps at once, so the animation's kind and length are not kept.
public class Animation {
    public enum Type { SMOOTH }

    public Animation(Type type, float duration) {
    }
}
