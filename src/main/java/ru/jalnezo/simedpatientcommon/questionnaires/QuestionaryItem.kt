/*
 * Renders one questionnaire as a bordered card with a status icon, the title, an optional
 * expandable description, a date line and an action button. The caller passes a Questionary, a
 * CompletedFormInfo, or both. The isCompleted flag switches the icon, hides the description,
 * changes the label texts and makes the button bordered. Clicking the button returns both objects
 * unchanged through onButtonClick, so the caller decides what the click opens.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.Questionary
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.ui.ExpandableText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

/**
 * Only item has a null default; info has no default and must always be passed, even as null. When
 * both are null the card shows an empty title and the not-passed text.
 */
@Composable
fun QuestionaryItem(
    modifier: Modifier = Modifier,
    item: Questionary? = null,
    info: CompletedFormInfo?,
    onButtonClick: (item: Questionary?, info: CompletedFormInfo?) -> Unit,
    isCompleted: Boolean = false,
) {
    // The title prefers the questionnaire's name and falls back to the completed form's name, so
    // item null with info.name "X" gives "X". When neither name is available it ends as an empty
    // string.
    val name = item?.name ?: info?.name ?: ""
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(dimensionResource(id = R.dimen.button_border_radius)),
        colors = CardDefaults.elevatedCardColors(
            containerColor = colorResource(id = R.color.colorWhite),
            contentColor = colorResource(id = R.color.colorBlackText)
        ),
        elevation = CardDefaults.elevatedCardElevation(),
        border = BorderStroke(
            width = 1.dp, color = colorResource(id = R.color.colorLine)
        )
    ) {
        Row(
            modifier = Modifier.padding(dimensionResource(id = R.dimen.default_padding)),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(
                space = dimensionResource(id = R.dimen.default_padding)
            )
        ) {
            // The icon is decorative, so contentDescription is null. The check drawable is shown
            // only for completed items.
            Icon(
                painter = painterResource(
                    id = if (isCompleted) R.drawable.ic_baseline_check_24
                    else R.drawable.ic_questionary
                ),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colorResource(id = R.color.colorPrimary)
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = name,
                    color = colorResource(id = R.color.colorBlackText),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )

                // The description appears only for items that are not completed and whose comment
                // holds non-whitespace text. The inner let reads item.comment again because the
                // nullable chain in the condition does not smart-cast it.
                if (!item?.comment.isNullOrBlank() && !isCompleted) {
                    item?.comment?.let {
                        ExpandableText(
                            text = it,
                            maxLines = 4,
                            color = colorResource(id = R.color.colorTextSecondary)
                        )
                    }
                }

                // heightIn keeps this row at least 40 dp tall, so the date text and the button
                // stay vertically centred against each other.
                Row(
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .heightIn(min = 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(
                        space = dimensionResource(id = R.dimen.default_padding)
                    )
                ) {
                    // When info is present, the text is a label chosen by isCompleted followed by
                    // the dateTime that DateTimeHelper parses from inputDate. When info is null,
                    // the not-passed text is shown. The 0.9 weight lets the text take the width
                    // the button leaves free.
                    Text(
                        text = info?.let {
                            val str = if (isCompleted) "Пройдено" else "Последнее прохождение"
                            "$str ${DateTimeHelper.fromString(it.inputDate).dateTime}" ?: "Не пройдено"
                        } ?: "Не пройдено",
                        modifier = Modifier.weight(0.9f),
                        color = colorResource(id = R.color.colorBlackText),
                        fontWeight = FontWeight.SemiBold,
                    )

                    // The button caption uses the same isCompleted switch as the date label above.
                    val buttonName = if (isCompleted) "Просмотреть" else "Пройти опрос"

                    // remember, keyed on the callback, item and info, keeps the same click lambda
                    // across recompositions until one of those three changes.
                    PrimaryButton(
                        text = buttonName,
                        onClick = remember(onButtonClick, item, info) {
                            {  onButtonClick(item, info) }
                        },
                        bordered = isCompleted,
                        borderWidth = 1.dp
                    )
                }
            }
        }
    }
}
