package ru.jalnezo.simedpatientcommon

import android.util.Log

/**
 * Logging shared by Kotlin and Java code; the methods are JVM-static.
 */
object SLogger {
    @JvmStatic
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String?) {
        Log.e(tag, message ?: "")
    }
}
