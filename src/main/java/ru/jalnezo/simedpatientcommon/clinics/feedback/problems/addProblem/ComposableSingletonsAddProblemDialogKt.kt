/*
 * Holds three composable lambdas as fields of a singleton object, each showing a PlaceholderText
 * with a fixed prompt, so every reader of a field gets the same lambda instance.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem

import androidx.compose.runtime.Composable

import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

/**
 * Bufferizovanoe composable-soderzhimoe iz AddProblemDialog.kt
 */
object ComposableSingletonsAddProblemDialogKt {
    internal val categoryPlaceholder: @Composable () -> Unit = { ->
        PlaceholderText("Выберите категорию обращения")
    }

    internal val topicPlaceholder: @Composable () -> Unit = { ->
        PlaceholderText("Тема обращения")
    }

    /**
     * Only this placeholder passes singleLine = false; the other two use PlaceholderText's
     * default.
     */
    internal val messagePlaceholder: @Composable () -> Unit = { ->
        PlaceholderText("Информация, которая поможет нам решить вашу проблему", singleLine = false)
    }
}
