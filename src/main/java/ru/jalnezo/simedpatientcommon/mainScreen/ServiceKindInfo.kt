/*
 * Bundles a service kind with two display names and an optional icon.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind

internal data class ServiceKindInfo(
    val nameSingleLine: String,
    val nameMultiLine: String,
    val icon: Int?,

    val serviceKind: ServiceKind
) {
    /**
     * A lineCount of 1 picks nameSingleLine, and 2 or more picks nameMultiLine.
     */
    fun getButtonText(lineCount: Int, itemsInRow: Int): String =
        if (lineCount < 2) nameSingleLine else nameMultiLine
}
