/*
 * Converts integer worker post codes to enum values; unknown codes, for example 6, fall back to
 * None (0).
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class WorkerPostType(val type: Int) {
    None(0),
    Administration(1),
    MedicalSenior(2),
    Support(3),
    MedicalMidLevel(4),
    MedicalJunior(5),
    ;

    companion object {
        fun fromInt(value: Int) = entries.firstOrNull { it.type == value } ?: None
    }
}
