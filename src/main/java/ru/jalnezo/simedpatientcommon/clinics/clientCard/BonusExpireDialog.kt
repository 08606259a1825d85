/*
 * Shows a modal bottom sheet listing bonus-point entries that expire, sorted with the latest
 * expiry first, and highlights every entry that shares the nearest upcoming expiry date. The
 * incoming list is sorted and remembered; the set of highlighted indices is derived from that
 * sorted list; then each row gets its index-based flags.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ExpirePoints
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils

@Composable
fun BonusExpireDialog(
    data: List<ExpirePoints>,
    onDismiss: () -> Unit
) {
    // The sort is recomputed only when the data list changes, and expiry strings are parsed again
    // inside every comparison.
    val history = remember(data) {
        data.sortedByDescending { DateUtils.fromString(it.expireDateTime) }
    }
    val nextExpirationIdx = remember(history) {
        // Находим все записи с ближайшей датой истечения - может быть несколько записей с одной датой
        val nextExpiration = history.minByOrNull {
            val date = DateUtils.fromString(it.expireDateTime)
            // Past dates are ranked as Long.MAX_VALUE so they lose to any future date. For
            // example, if today is the 10th and entries expire on the 5th, 12th and 20th, the keys
            // are MAX, 12th and 20th, so the 12th is chosen.
            if (date >= DateUtils.getCurrentDate()) date.time else Long.MAX_VALUE
        } ?: return@remember emptySet<Int>()
        val nextDate = DateUtils.fromString(nextExpiration.expireDateTime)
        // Every index whose parsed date equals the chosen date is collected, so ties are all
        // highlighted.
        history
            .mapIndexed { index, _ -> index }
            .filter { index -> DateUtils.fromString(history[index].expireDateTime) == nextDate }
            .toSet()
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
        contentColor = colorResource(id = R.color.colorBlackText),
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 10.dp)
                .heightIn(min = 300.dp)
        ) {
            TextH3("Бонусы с ограниченным сроком")
            Spacer(modifier = Modifier.height(10.dp))
            // With no entries, a centred placeholder keeps the sheet's minimum height.
            if (history.isEmpty()) {
                Text(
                    "Нет бонусов к сгоранию",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 300.dp)
                        .wrapContentSize(),
                    color = colorResource(id = R.color.placeholderText)
                )
            } else {
                LazyColumn {
                    // The last row is flagged by its index.
                    itemsIndexed(history) { index, item ->
                        BonusExpirePointsListItem(
                            item,
                            isLastItem = index == history.lastIndex,
                            isNextExpiration = index in nextExpirationIdx
                        )
                    }
                }
            }
        }
    }
}
