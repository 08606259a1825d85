package ru.jalnezo.simedpatientcommon.core.entities

/**
 * A clinic option as sent by the server; name is a SettingType constant name.
 */
data class MobileSetting(
    val name: String,
    val value: String
)
