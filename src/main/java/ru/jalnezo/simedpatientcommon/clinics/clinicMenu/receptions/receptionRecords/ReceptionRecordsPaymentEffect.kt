/*
 * Creates a reception order for payment when the payment dialog is shown and a record has been
 * chosen. The consent view model receives the active user, the record's internet entry GUID and
 * the type value of the selected record type.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

internal suspend inline fun receptionRecordsPaymentEffect(
    consentModel: UserConsentViewModel,
    userModel: UserDataViewModel,
    showPaymentDialog: State<Boolean>,
    paymentRecord: State<ReceptionRecord?>,
    paymentRecordType: State<ReceptionRecordType>
) {
                    // Both conditions must hold: with no record chosen, no order is created even
                    // while the dialog is visible.
                    if (showPaymentDialog.value && paymentRecord.value != null
                    ) {
                        consentModel.createReceptionOrder(
                            userModel.activeUser.value!!,
                            paymentRecord.value!!.internetEntryGUID,
                            paymentRecordType.value.type
                        )
                    }
}
