// Stand-in for Yandex MapKit (not the real SDK): keeps state, draws nothing.
package com.yandex.runtime.image;

import android.content.Context;

public class ImageProvider {
    private final int resourceId;

    private ImageProvider(int resourceId) {
        this.resourceId = resourceId;
    }

    public static ImageProvider fromResource(Context context, int resourceId) {
        return new ImageProvider(resourceId);
    }

    public int getResourceId() {
        return resourceId;
    }
}
