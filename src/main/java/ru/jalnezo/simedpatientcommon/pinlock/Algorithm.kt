/*
 * Maps stored codes to hash algorithms; an unknown code falls back to SHA1.
 */
package ru.jalnezo.simedpatientcommon.pinlock

enum class Algorithm(val value: String) {

    SHA1("1"),
    SHA256("2");

    companion object {
        @Suppress("unused")
        fun getAlgorithm(text: String): Algorithm = entries.firstOrNull { it.value == text } ?: SHA1
    }
}
