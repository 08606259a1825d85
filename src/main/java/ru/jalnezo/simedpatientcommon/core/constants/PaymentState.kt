/*
 * Maps payment state codes to enum values; Gson reads and writes them as the strings "1" to "3",
 * and unknown ints become NotAllow.
 */
package ru.jalnezo.simedpatientcommon.core.constants

import com.google.gson.annotations.SerializedName

enum class PaymentState(val state: Int) {
    @SerializedName("1") NotAllow(state = 1),
    @SerializedName("2") Allow(state = 2),
    @SerializedName("3") Paid(state = 3);

    companion object {
        fun fromInt(state: Int) = entries.firstOrNull { it.state == state } ?: NotAllow
    }
}
