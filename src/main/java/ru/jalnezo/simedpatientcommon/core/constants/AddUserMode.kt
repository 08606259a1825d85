/*
 * Converts integer add-user mode codes to enum values; unknown codes, such as 0, become Default.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class AddUserMode(val type: Int) {
    Default(type = 1),
    Blocked(type = 2),
    Underage(type = 3);

    companion object {
        fun fromInt(type: Int) = entries.firstOrNull { it.type == type } ?: Default
    }
}
