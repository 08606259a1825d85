/*
 * Converts integer action status codes to enum values; any unknown code, such as 6 or -1, falls
 * back to Invalid (0).
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class ActionStatus(val status: Int) {
    Invalid(status = 0),
    Sent(status = 1),
    Success(status = 2),
    Error(status = 3),
    Lost(status = 4),
    InternalError(status = 5);

    companion object {
        @JvmStatic
        fun getActionStatus(status: Int) = entries.firstOrNull { it.status == status }
            ?: Invalid
    }
}
