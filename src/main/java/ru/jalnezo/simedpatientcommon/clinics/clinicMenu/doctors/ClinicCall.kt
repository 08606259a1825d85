/*
 * Shows a gray panel with a title and a call button that dials the clinic or one of its branches.
 * The clinic is read from ClinicRepository with the host activity as context. On each click the
 * phone is resolved from that clinic and handed to IntentUtils.phoneCall.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

@Composable
fun ClinicCall(clinicId: Int, branchId: Int) {
    val context = LocalActivity.current as ComponentActivity
    // The lookup runs once, when first composed, and is kept across recompositions because
    // remember has no keys.
    val clinic = remember {
        ClinicRepository.getInstance(context).getClinic(clinicId)
    }

    // Панель звонка в клинику или филиал
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.colorBackgroundGray))
            .padding(horizontal = 15.dp, vertical = 15.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = stringResource(R.string.phone_title),
            color = colorResource(id = R.color.colorTextSecondary),
            textAlign = TextAlign.Center
        )
        // Keyed on branchId, clinic and context, so the button gets the same handler until one of
        // these changes.
        val onPhoneCall = remember(branchId, clinic, context) {
            fun() {
                // A branchId of 0 means the clinic itself rather than a branch.
                val phone = if (branchId == 0) {
                    // If the clinic is unknown, the phones from the string resource are used
                    // instead.
                    val phones = clinic?.phones ?: context.getString(R.string.clinic_phones)
                    // Phones are separated by newlines and only the first is dialled, e.g.
                    // "111\n222" gives "111".
                    phones.split("\n").firstOrNull()
                } else {
                    // Null when the clinic is unknown, no branch has this id, or that branch has
                    // no phone.
                    clinic?.branches?.find { it.branchId == branchId }?.phone
                }
                // With no phone, the click does nothing.
                if (phone != null) IntentUtils.phoneCall(context, phone)
            }
        }
        SecondaryButton(
            text = stringResource(R.string.phone_call),
            modifier = Modifier.fillMaxWidth(),
            iconId = R.drawable.ic_phone,
            onClick = onPhoneCall
        )
    }
}
