/*
 * Stores a "hidden forever" flag for each banner in the private "banners" preferences file, keyed
 * by the constant's name.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import android.content.Context

private const val BANNERS_PREFERENCES = "banners"

/**
 * Баннеры главной страницы. Скрытие "навсегда" хранится в SharedPreferences под именем баннера.
 */
enum class BannerType {
    /**
     * The preference key is the constant's name, so renaming a constant loses its stored flag.
     */
    Taxation,
    DMS,
    IdentityDoc;

    fun isBannerGloballyHidden(context: Context): Boolean =
        context.getSharedPreferences(BANNERS_PREFERENCES, Context.MODE_PRIVATE).getBoolean(name, false)

    /**
     * Only ever writes true, and nothing here clears the flag. apply() saves in the background.
     */
    fun setBannerGloballyHidden(context: Context) {
        context.getSharedPreferences(BANNERS_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(name, true).apply()
    }
}
