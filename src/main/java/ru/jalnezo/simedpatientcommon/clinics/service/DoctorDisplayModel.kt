package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.compose.ui.text.AnnotatedString
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel

/**
 * A speciality as listed: its name and the names of its matching services, with the filter
 * matches highlighted.
 */
data class DoctorDisplayModel(
    val doctor: DoctorModel,
    val text: AnnotatedString,
    val service: List<AnnotatedString> = emptyList()
)
