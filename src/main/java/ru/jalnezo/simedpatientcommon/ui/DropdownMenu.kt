/*
 * Two Compose dropdowns built on the Material 3 exposed dropdown box. ExtendedDropdownMenu
 * collects item, error and loading state flows. From them it picks one of three outputs: an error
 * text, a no-data text, or a read-only field with a menu of items. Picking an item goes to the
 * caller through onSelect, while the shown text comes from the caller's value. DropdownMenu is a
 * plain box with caller-supplied menu content, which gets a callback that closes the menu.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <E> ExtendedDropdownMenu(
    itemsFlow: StateFlow<List<E>>,
    errorFlow: StateFlow<String?>,
    isLoadingFlow: StateFlow<Boolean>,
    value: String?,
    getName: (E) -> String,
    onSelect: (E) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    isError: Boolean = false,
    forceLoading: Boolean = false,
    enabled: Boolean = true,
    noDataMessage: String? = null,
    errorMessage: String? = null,
    disabledBackgroundColor: Color = Color.Transparent,
    repositoryMode: Boolean = false,
    innerPadding: PaddingValues? = null,
    // When false, an empty list shows the (empty) menu instead of the no-data message.
    showNoData: Boolean = true,
) {
    // Needs a ComponentActivity host, because the cast throws for any other activity or for null.
    val activity = LocalActivity.current as ComponentActivity
    // The open/closed flag is local to this composable, so callers cannot open or close the menu
    // directly.
    var expanded by remember { mutableStateOf(false) }
    val items by itemsFlow.collectAsState()
    val error by errorFlow.collectAsState()
    val isLoading by isLoadingFlow.collectAsState()

    // In repository mode, cached items keep the menu usable during a reload. For example, with 3
    // items, isLoading true and repositoryMode true, this is false: the arrow shows and the menu
    // opens. With repositoryMode false, any loading shows the spinner and blocks expansion.
    val showLoadingState = (isLoading || forceLoading) && !(items.isNotEmpty() && repositoryMode)

    // In repository mode errors are shown as a toast instead of replacing the menu
    LaunchedEffect(error) {
        if (!error.isNullOrBlank() && repositoryMode) {
            activity.runOnUiThread {
                Toast.makeText(activity, errorMessage ?: error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    when {
        // Checks run in order: error text, then no-data, then the menu. The no-data check looks
        // only at isLoading, not forceLoading. So with an empty list, forceLoading true and
        // isLoading false, the no-data message is shown.
        !error.isNullOrBlank() && !repositoryMode ->
            PrimaryTextError(errorMessage ?: error ?: "Неизвестная ошибка")

        showNoData && !isLoading && items.isEmpty() ->
            PrimaryTextError(noDataMessage ?: "Нет данных")

        else -> {
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { if (!showLoadingState && enabled) expanded = !expanded },
                modifier = modifier
            ) {
                // The anchor is read-only and ignores edits, so the text changes only when the
                // caller passes a new value after onSelect.
                TextEdit(
                    value = value.orEmpty(),
                    onValueChange = {},
                    modifier = Modifier
                        .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                        .fillMaxWidth(),
                    isError = isError,
                    readOnly = true,
                    enabled = enabled,
                    disabledBackgroundColor = disabledBackgroundColor,
                    verticalAlignment = Alignment.CenterVertically,
                    innerPadding = innerPadding ?: PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    placeholder = placeholder?.let {
                        {
                            PlaceholderText(it)
                        }
                    },
                    trailingIcon = {
                        if (showLoadingState) {
                            // The spinner replaces the arrow icon, which shows the user why the
                            // menu will not open.
                            LoadingIndicator()
                        } else {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                        }
                    }
                )
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.cropDropdown()
                ) {
                    // Items are listed in flow order. Each click reports the item first and then
                    // closes the menu.
                    items.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(getName(item), fontWeight = FontWeight.Normal) },
                            onClick = {
                                onSelect(item)
                                expanded = false
                            },
                            modifier = Modifier.background(Color.White)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Content builds its own menu items. It receives a dismiss function and must call it to close the
 * menu after a choice, since only outside taps close it otherwise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropdownMenu(
    selectedValue: String,
    modifier: Modifier = Modifier,
    placeholderText: String? = null,
    content: @Composable (dismiss: () -> Unit) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded },
        modifier = modifier
    ) {
        DropdownTextEdit(
            value = selectedValue,
            placeholderText = placeholderText,
            expanded = expanded
        )

        ExposedDropdownMenu(
            modifier = Modifier.cropDropdown(),
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Dismiss only sets the local flag to false, so calling it when the menu is already
            // closed has no effect.
            content { expanded = false }

        }
    }
}
