package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem

import androidx.compose.runtime.Composable

import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

/**
 * Bufferizovanoe composable-soderzhimoe iz AddProblemDialog.kt
 */
object ComposableSingletonsAddProblemDialogKt {
    internal val `lambda$169146334`: @Composable () -> Unit = { ->
        PlaceholderText("Выберите категорию обращения")
    }

    internal val `lambda$-1372433464`: @Composable () -> Unit = { ->
        PlaceholderText("Тема обращения")
    }

    /**
     * Unlike the other two placeholders, this one passes singleLine = false so the longer hint can
     * wrap over several lines.
     */
    internal val `lambda$1428995327`: @Composable () -> Unit = { ->
        PlaceholderText("Информация, которая поможет нам решить вашу проблему", singleLine = false)
    }
}
