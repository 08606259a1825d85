package ru.jalnezo.simedpatientcommon.profile.newProfile

/**
 * Continuation run once a patient is chosen.
 */
fun interface NextFragment {
    fun startNextFragment(patientId: Int)
}
