/*
 * Fills raw input into a mask in which each '#' takes one typed character and every other
 * character is inserted automatically, then prepends a fixed prefix; cursor offsets are mapped
 * both ways by counting '#' slots in the mask.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

class MaskVisualTransformation(
    private val mask: String,
    private val prefix: String = "",
    private val insertNextSpecialSymbol: Boolean = false
) : VisualTransformation {

    private val specialSymbolsIndices: List<Int> = mask.indices.filter { mask[it] != '#' }

    override fun filter(text: AnnotatedString): TransformedText {
        var out = ""
        var maskIndex = 0
        // Example with mask "##-##": input "123" becomes "12-3", since reaching mask index 2 emits
        // '-' before '3'; with insertNextSpecialSymbol, input "12" becomes "12-".
        text.forEach { char ->
            while (specialSymbolsIndices.contains(maskIndex)) {
                out += mask[maskIndex]
                maskIndex++
            }
            out += char
            maskIndex++
        }
        if (insertNextSpecialSymbol) {
            while (specialSymbolsIndices.contains(maskIndex)) {
                out += mask[maskIndex]
                maskIndex++
            }
        }
        return TransformedText(AnnotatedString(prefix + out), offsetTranslator())
    }

    private fun offsetTranslator(): OffsetMapping {
        return object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                val offsetValue = abs(offset)
                if (offsetValue == 0) {
                    return prefix.length
                }
                var numberOfHashtags = 0
                // Stops at the '#' for the offset-th character, so for mask "##-##" and offset 3
                // the taken length is 3, and adding one gives 4, just after '3' in "12-3".
                val maskOffset = mask.takeWhile {
                    if (it == '#') numberOfHashtags++
                    numberOfHashtags < offsetValue
                }.length.plus(1).let {
                    // Moves the cursor past trailing inserted symbols: offset 2 becomes 3, after
                    // the '-' that filter appended.
                    if (insertNextSpecialSymbol) {
                        if (it >= mask.length) {
                            mask.length
                        } else {
                            // returns -1 if no '#' char found
                            mask.indexOf('#', it).let { next -> if (next < 0) mask.length else next }
                        }
                    } else {
                        it
                    }
                }

                return maskOffset + prefix.length
            }

            /**
             * Counts '#' slots before the shown position, minus the prefix; shown offset 4 in
             * "12-3" gives 3.
             */
            override fun transformedToOriginal(offset: Int) =
                mask.take((abs(offset) - prefix.length).coerceAtLeast(0)).count { it == '#' }
        }
    }
}
