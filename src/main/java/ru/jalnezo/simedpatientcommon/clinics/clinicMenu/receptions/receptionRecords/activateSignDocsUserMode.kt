/*
 * Switches the sign-documents view model into active user mode.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel

internal fun activateSignDocsUserMode(signDocsModel: SignDocsViewModel) {
    signDocsModel.setActiveUserMode(true)
}
