package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

/**
 * Each placeholder is held once in this object, so every composition reuses the same lambda
 * instance instead of creating a new one.
 */
internal object AddNewProfileFormSingletons {

    /**
     * The text is looked up during composition, so it follows the current locale.
     */
    internal val surnamePlaceholder: @Composable() (() -> Unit) =
        { // Placeholder в форме для ввода фамилии
            PlaceholderText(stringResource(R.string.surname))
        }

    internal val namePlaceholder: @Composable() (() -> Unit) =
        { // Placeholder для ввода имени
            PlaceholderText(stringResource(R.string.name))
        }

    internal val patronymicPlaceholder: @Composable() (() -> Unit) =
        { // Placeholder для ввода отчества
            PlaceholderText(stringResource(R.string.patronimyc))
        }

    internal val birthdatePlaceholder: @Composable() (() -> Unit) =
        { // Placeholder для ввода даты рождения
            PlaceholderText(stringResource(R.string.birthdate))
        }
}
