package ru.jalnezo.simedpatientcommon.utils

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

/**
 * Input filters for text fields and search highlighting.
 */
object StringUtils {

    /** Keeps letters, spaces and hyphens, as allowed in names. */
    fun letterInputFilter(value: String): String =
        value.filter { it.isLetter() || it == ' ' || it == '-' }

    /** Keeps digits only, at most [maxDigit] of them. */
    fun numericInputFilter(value: String, maxDigit: Int): String =
        value.filter { it.isDigit() }.take(maxDigit)

    fun createNumericInputFilter(maxDigit: Int): (String) -> String =
        { numericInputFilter(it, maxDigit) }

    /** Filter keeping letters, digits and hyphens, at most [maxLength] characters. */
    fun createAlphaNumHyphenInputFilter(maxLength: Int): (String) -> String =
        { value -> value.filter { it.isLetterOrDigit() || it == '-' }.take(maxLength) }

    /**
     * Sex from a Russian patronymic: true for "-ич" / "оглы", false for "-на" / "кызы", null when
     * it cannot be told.
     */
    fun isMalePatronymic(patronymic: String): Boolean? {
        val value = patronymic.trim().lowercase()
        return when {
            value.endsWith("ич") || value.endsWith("оглы") -> true
            value.endsWith("на") || value.endsWith("кызы") -> false
            else -> null
        }
    }

    /**
     * Spans with [style] over every case-insensitive occurrence of [pattern] in [text]; an empty
     * pattern gives none.
     */
    fun highlightMatches(text: String, pattern: String, style: SpanStyle): List<AnnotatedString.Range<SpanStyle>> {
        if (pattern.isEmpty()) return emptyList()
        return Regex(Regex.escape(pattern), RegexOption.IGNORE_CASE).findAll(text)
            .map { AnnotatedString.Range(style, it.range.first, it.range.last + 1) }
            .toList()
    }
}
