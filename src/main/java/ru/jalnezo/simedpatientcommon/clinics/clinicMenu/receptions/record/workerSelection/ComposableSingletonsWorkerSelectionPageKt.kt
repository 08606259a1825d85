/*
 * Holds three fixed composable lambdas for the worker-selection page. One is a placeholder asking
 * the user to choose a branch, one is an info icon tinted with the primary colour, and one is a
 * centred "no doctors found" item for a lazy list. Because they are vals in an object, each lambda
 * is created once and reused on every recomposition.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

object ComposableSingletonsWorkerSelectionPageKt {
    internal val medorgSelectionPlaceholder: @Composable ( ) -> Unit = {
        PlaceholderText(
            "Выберите филиал"
        )
    }

    /**
     * The content description is null, so accessibility services give this icon no label.
     */
    internal val infoIcon: @Composable ( ) -> Unit = {
        Icon(
            painterResource(
                id = R.drawable.ic_baseline_info_24
            ),
            null,
            tint = colorResource(
                id = R.color.colorPrimary
            )
        )
    }

    /**
     * fillMaxSize followed by wrapContentSize lets the item take all the space it is given and
     * centre the text inside it.
     */
    internal val workersNotFoundItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Врачи не найдены",
            modifier = Modifier
                .fillMaxSize( )
                .wrapContentSize( ),
            color = colorResource(
                id = R.color.placeholderText
            ),
            textAlign = TextAlign.Center
        )
    }
}
