/*
 * Result with a message, an existence flag and an optional error.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

data class FreeDay(
    val message: String,
    val exists: Boolean,
    val error: String?
) {

}
