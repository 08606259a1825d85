/*
 * Renders a read-only text field with a transparent background that acts as the anchor of an
 * exposed dropdown menu, showing the current selection, an optional placeholder and the open or
 * closed arrow.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Can only be called inside an ExposedDropdownMenuBox, since menuAnchor comes from that scope;
 * expanded only changes the arrow, while the caller shows the menu itself.
 */
@Composable
fun ExposedDropdownMenuBoxScope.DropdownTextEdit(
    value: String, placeholderText: String?, expanded: Boolean
) {
    TextEdit(
        value = value,
        onValueChange = { },
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
        backgroundColor = Color.Transparent,
        verticalAlignment = Alignment.CenterVertically,
        readOnly = true,
        placeholder = placeholderText?.let{ { PlaceholderText(placeholderText) } },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        contentPadding = PaddingValues(10.dp)
    )
}
