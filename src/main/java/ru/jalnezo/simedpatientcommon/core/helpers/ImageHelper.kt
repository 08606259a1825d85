package ru.jalnezo.simedpatientcommon.core.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Conversions between bitmaps, PNG bytes and Base64 text as sent to and from the server.
 */
object ImageHelper {
    /** Throws when the text is not Base64 or the bytes are not an image. */
    @JvmStatic
    fun Base64ToBitmap(base64: String): Bitmap {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    @JvmStatic
    fun BitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    @JvmStatic
    fun BytesToBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @JvmStatic
    fun ImageToBase64(bitmap: Bitmap): String = BytesToBase64(BitmapToByteArray(bitmap))
}
