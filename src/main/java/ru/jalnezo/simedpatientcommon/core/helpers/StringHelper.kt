package ru.jalnezo.simedpatientcommon.core.helpers

object StringHelper {
    /** Null-safe equality: two nulls are equal, null and "" are not. */
    @JvmStatic
    fun Equals(first: String?, second: String?): Boolean = first == second
}
