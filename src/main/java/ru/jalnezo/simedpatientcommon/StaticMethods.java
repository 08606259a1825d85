/*
 * Turns a Base64 image string into a Bitmap. The two wrapper overloads first treat a null, empty
 * or "-1" string as having no photo, and then fall back to a given Bitmap or to a drawable
 * resource.
 */
package ru.jalnezo.simedpatientcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class StaticMethods {
    public static Bitmap getLogo(Bitmap defBitmap, String photo) {
        if (photo != null && !photo.isEmpty() && !photo.equals("-1"))
            return getLogo(photo);
        return defBitmap;
    }

    public static Bitmap getLogo(String photo) {
        Bitmap result = null;

        if (photo != null) {
            String logoString = photo;

            // отбрасываем префикс data URI, если он есть
            if (photo.contains(",")) {
                String[] imageSplit = photo.split(",");
                logoString = imageSplit[1];
            }

            byte[] decodedString = Base64.decode(logoString, Base64.DEFAULT);

            // Is null when the decoded bytes are not an image that BitmapFactory can read.
            result = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            return result;
        }
        return result;
    }

    public static Bitmap getLogo(Context context, int default_res, String photo) {
        if (photo != null && !photo.isEmpty() && !photo.equals("-1"))
            return getLogo(photo);
        return BitmapFactory.decodeResource(context.getResources(), default_res);
    }
}
