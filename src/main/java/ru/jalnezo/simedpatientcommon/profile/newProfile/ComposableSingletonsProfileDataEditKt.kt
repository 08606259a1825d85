/*
 * Holds composable lambdas for the profile data form: three field placeholders and a small warning
 * line. Each placeholder passes a label from string resources to PlaceholderText when it is
 * composed. Each lambda is a val built once with the object, so the form gets the same instance on
 * every recomposition.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

// Placeholders and the underage warning shown by the profile data form
internal object ComposableSingletonsProfileDataEditKt {

    val surnamePlaceholder: @Composable () -> Unit = {
        PlaceholderText(stringResource(R.string.surname))
    }

    val namePlaceholder: @Composable () -> Unit = {
        PlaceholderText(stringResource(R.string.name))
    }

    val patronymicPlaceholder: @Composable () -> Unit = {
        PlaceholderText(stringResource(R.string.patronimyc))
    }

    /**
     * Unlike the placeholders, the text is a literal rather than a string resource; it is drawn at
     * 12sp in the colorWarning colour.
     */
    val underageWarning: @Composable () -> Unit = {
        Text(
            text = "Пользователь должен быть совершеннолетним",
            color = colorResource(R.color.colorWarning),
            fontSize = 12.sp
        )
    }
}
