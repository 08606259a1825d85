package ru.jalnezo.simedpatientcommon

import java.security.MessageDigest

object Decode {
    /**
     * MD5 of the UTF-8 bytes of [value] as lowercase hex, e.g. "abc" gives
     * "900150983cd24fb0d6963f7d28e17f72".
     */
    @JvmStatic
    fun MD5(value: String): String =
        MessageDigest.getInstance("MD5")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
