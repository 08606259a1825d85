/*
 * Masks all typed characters except the last, keeping the text length.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class PasswordVisualTransformationWithLastCharVisible(
    val mask: Char = '•',
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Example: 1234 shows as •••4; for empty text the count -1 is clamped to zero.
        val rez = AnnotatedString(
            mask.toString().repeat((text.text.count() - 1).coerceAtLeast(0)) + text.text.takeLast(1)
        )
        // Identity mapping holds because output and input have equal length.
        return TransformedText(rez, OffsetMapping.Identity)
    }

    /**
     * Equality and hash rest on the mask alone.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PasswordVisualTransformationWithLastCharVisible) return false
        return mask == other.mask
    }

    override fun hashCode(): Int {
        return mask.hashCode()
    }
}
