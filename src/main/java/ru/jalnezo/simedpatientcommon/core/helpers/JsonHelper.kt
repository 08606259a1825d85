package ru.jalnezo.simedpatientcommon.core.helpers

import com.google.gson.Gson

/**
 * Gson wrapper for JSON kept in strings (action payloads, settings, app data).
 */
class JsonHelper<T> {
    private val gson = Gson()

    /**
     * Parses [json] as [type]; a null, empty or unparseable text gives null.
     */
    @Suppress("UNCHECKED_CAST")
    fun ImportFromJSON(json: String?, type: Class<*>): T? {
        if (json.isNullOrEmpty()) return null
        return try {
            gson.fromJson(json, type) as T?
        } catch (e: Exception) {
            null
        }
    }

    fun ExportToJSON(value: T): String = gson.toJson(value)
}
