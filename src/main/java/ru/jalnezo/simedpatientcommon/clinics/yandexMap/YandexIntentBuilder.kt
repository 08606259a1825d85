package ru.jalnezo.simedpatientcommon.clinics.yandexMap

import android.content.Intent
import android.net.Uri
import com.yandex.mapkit.geometry.Point

/**
 * Intents that open a point in the Yandex Maps app. The package is set, so starting one throws
 * ActivityNotFoundException when the app is not installed.
 */
class YandexIntentBuilder(private val point: Point) {

    /** A route from the user's position to the point. */
    fun getIntentRoute(): Intent =
        build("yandexmaps://maps.yandex.ru/?rtext=~${point.latitude},${point.longitude}&rtt=auto")

    /** The map centred on the point with a pin on it. */
    fun getIntentPoint(): Intent =
        build("yandexmaps://maps.yandex.ru/?pt=${point.longitude},${point.latitude}&z=16&l=map")

    private fun build(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(YANDEX_MAPS_PACKAGE)

    companion object {
        const val YANDEX_MAPS_PACKAGE = "ru.yandex.yandexmaps"
    }
}
