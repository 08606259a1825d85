package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

/**
 * Builds the surname followed by initials. For example, name "Anna" and patronimic "Olegovna" give
 * "<surname> A. O.".
 */
internal fun WorkerDataModel.FIO(): String {
    // The patronymic initial is only shown together with the name initial
    val initials =
        if (name.isNullOrBlank()) ""
        else {
            val initialPatronimic =
                if (patronimic.isNullOrBlank()) ""
                else " ${patronimic.first()}."
            " ${name.first()}.$initialPatronimic"
        }

    return this.surname + initials
}
