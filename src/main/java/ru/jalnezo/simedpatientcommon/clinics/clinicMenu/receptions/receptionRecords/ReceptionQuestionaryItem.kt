/*
 * Two composables draw questionnaire entries for a reception record: one for a questionnaire still
 * to be taken, with a full-width button that starts it, and one for a completed form, showing its
 * name as a link, its completion time and an optional retake button. Neither keeps state; every
 * action is handed back to the caller through the lambdas it passes.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.Questionary
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton

/**
 * Shows the icon and questionnaire name above a primary button; the button forwards taps to
 * onClick unchanged.
 */
@Composable
fun ReceptionQuestionaryItem(item: Questionary, onClick: ()->Unit){
    Column() {
        Row (
            modifier = Modifier
                .padding(vertical = 5.dp)
                .height(IntrinsicSize.Min), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding))
            ){
            Icon(painter = painterResource(id = R.drawable.ic_questionary),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colorResource(R.color.colorBlackText))
            Text(item.name, color = colorResource(R.color.colorBlackText))
        }
        PrimaryButton("Пройти опрос", Modifier.fillMaxWidth(), onClick = onClick)
    }
}

/**
 * The completed form's info is always drawn, but the retake button only appears when a matching
 * Questionary is given, and onRepeat receives that same object.
 */
@Composable
fun ReceptionCompleteQuestionaryItem(item: Questionary?, info: CompletedFormInfo, onRepeat: (Questionary)->Unit, onClick: (CompletedFormInfo)->Unit){
    Column() {
        Row (
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding))
        ){
            Icon(painter = painterResource(id = R.drawable.ic_baseline_check_24),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.Top),
                tint = colorResource(R.color.colorBlackText))
            // As the row's only weighted child, this column takes all width left after the icon
            // and spacing, whatever the weight value.
            Column(modifier = Modifier.weight(0.9f)) {
                // Only the name area is clickable, and it reports the completed form's info rather
                // than the questionnaire.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onClick(info) },
                    contentAlignment = Alignment.CenterStart){
                    Text(info.name, color = colorResource(R.color.colorPrimary))
                }
                // The stored input date string is parsed by DateTimeHelper and reformatted for
                // display after the completion label.
                Text("пройден ${DateTimeHelper.fromString(info.inputDate).getDateTimeLong()}", color = colorResource(R.color.colorBlackText))
            }
        }
        // The null check lets item be smart-cast, so onRepeat gets a non-null Questionary.
        if(item!=null)
            SecondaryButton("Пройти заново", Modifier.fillMaxWidth(), enabled = true) { onRepeat(item) }
    }
}
