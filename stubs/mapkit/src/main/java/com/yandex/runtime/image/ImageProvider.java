// Stand-in for Yandex MapKit (not the real SDK): keeps state, draws nothing.
package com.yandex.runtime.image;

import android.content.Context;

// Nothing is drawn, so no image is loaded.
public class ImageProvider {
    public static ImageProvider fromResource(Context context, int resourceId) {
        return new ImageProvider();
    }
}
