/*
 * Maps phone validation mode codes to SMS or Call; fromInt returns null for any other code.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class PhoneValidationMode(val mode: Int) {
    SMS(mode = 1),
    Call(mode = 2)
    ;

    companion object {
        private val map = PhoneValidationMode.entries.associateBy(PhoneValidationMode::mode)

        fun fromInt(mode: Int) = map[mode]
    }
}
