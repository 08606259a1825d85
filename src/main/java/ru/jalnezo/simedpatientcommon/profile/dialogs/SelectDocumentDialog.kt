/*
 * Shows a modal bottom sheet that lists reception documents, with optional refresh and save-all
 * buttons below the list; each row is drawn by DocumentItemView. The caller controls what the
 * sheet shows: null docs means loading, an empty list means nothing was found, and isSaving puts
 * the save button into a busy state. Picking a row or pressing refresh first animates the sheet
 * closed in a coroutine, then calls onDismiss and then the handler. Save-all calls onDismiss and
 * its handler at once, with no hide animation.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.ui.PrimaryText

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun SelectDocumentDialog(
    docs: List<ReceptionDocumentEntity>?,
    onDismiss: () -> Unit,
    onSelect: (ReceptionDocumentEntity)-> Unit,
    onUpdateDocuments: (() -> Unit)? = null,
    onSaveAll: ((docs: List<ReceptionDocumentEntity>)-> Unit)? = null,
    isSaving: Boolean = false
) {
    // The scope outlives single clicks and runs the suspending hide() animation from the click
    // handlers.
    val scope = rememberCoroutineScope()
    // With partial expansion skipped, the sheet opens at full height and hides straight to the
    // hidden state.
    val bottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = bottomSheetState,
        containerColor = colorResource(id = R.color.colorWhite)
    ) {

        TextH3(
            "Просмотр документов",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.default_padding)))

        // Null and empty are handled apart: null shows the loading indicator and text, while
        // emptyList() shows only the error text.
        if (docs.isNullOrEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (docs == null) {
                    LoadingIndicator(modifier = Modifier.width(40.dp))
                    SecondaryText("Загрузка данных")
                } else {
                    PrimaryTextError("Документы не найдены")
                }
            }
        } else {
            // The minimum height of 250dp keeps the sheet from shrinking to a thin strip when
            // there are only one or two rows.
            LazyColumn(modifier = Modifier
                .heightIn(min = 250.dp)
                .padding(horizontal = 15.dp)
            ) {

                // Each row shows the title, or fileName when the title is null; date is always
                // passed as null, so no date line appears.
                items(docs) { doc ->

                    DocumentItemView(
                        text = doc.title ?: doc.fileName,
                        date = null,
                        onClick = {
                            scope.launch {
                                // hide() suspends until the animation ends; invokeOnCompletion
                                // runs both on normal completion and on cancellation.
                                bottomSheetState.hide()
                            }.invokeOnCompletion {
                                // The handlers fire only when the sheet really ended up hidden; if
                                // hiding was cancelled and the sheet is still visible, neither
                                // onDismiss nor onSelect is called.
                                if (!bottomSheetState.isVisible) {
                                    onDismiss()
                                    onSelect(doc)
                                }
                            }
                        }
                    )
                }
            }
        }


        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {

            onUpdateDocuments?.let {

                // The keys rebuild the lambda when the scope, state or either callback changes, so
                // a stale callback is never kept.
                val onClick: () -> Unit = remember(scope, bottomSheetState, onDismiss, it) {
                    {
                        // Unlike the row click, this completion checks no visibility, so onDismiss
                        // and the refresh callback run even if hiding was cancelled.
                        scope.launch { bottomSheetState.hide() }.invokeOnCompletion { _ ->
                            onDismiss()
                            it()
                        }
                    }
                }

                // With both buttons present, fill is true and each button takes half the row; with
                // one alone, fill is false and the button keeps its own width, centred by the row.
                PrimaryButtonSmall(
                    text = "Обновить",
                    modifier = Modifier.weight(1f, fill = onSaveAll != null),
                    onClick = onClick
                )
            }

            // The gap is added only when both buttons are shown.
            if (onUpdateDocuments != null && onSaveAll != null) {
                Spacer(modifier = Modifier.width(15.dp))
            }

            onSaveAll?.let {

                val text = if (!isSaving) "Сохранить все" else "Сохранение ..."
                // The button is disabled while docs is null or empty, and while saving is in
                // progress.
                val enabled = !docs.isNullOrEmpty() && !isSaving

                val onClick: () -> Unit = remember(onDismiss, onSaveAll, docs) {
                    {
                        onDismiss()
                        // docs!! depends on the button being enabled only when docs is non-empty.
                        it(docs!!)
                    }
                }

                PrimaryButtonSmall(
                    text = text,
                    modifier = Modifier.weight(1f, fill = onUpdateDocuments != null),
                    isLoading = isSaving,
                    enabled = enabled,
                    onClick = onClick
                )
            }
        }

        // API levels 30 and above get 15dp of bottom space; older ones get 40dp.
        val spacerHeight = if (Build.VERSION.SDK_INT > 29) 15.dp else 40.dp
        Spacer(modifier = Modifier.height(spacerHeight))

        // This spacer takes the height of the navigation bar inset, so the buttons stay above the
        // system bar.
        Spacer(modifier = Modifier.navigationBarsPadding())
    }
}

/**
 * A document row: file type icon, title and an optional date line.
 */
@Composable
fun DocumentItemView(text: String, date: String? = null, onClick: () -> Unit) {
    // Padding comes after clickable, so the click area includes the vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The PDF icon is shown for every row; the null contentDescription marks it as decorative.
        Icon(
            painter = painterResource(R.drawable.ic_file_pdf),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorResource(R.color.colorPrimary)
        )
        // Weight 1f gives the text column all the width left after the icon and spacing.
        Column(modifier = Modifier.weight(1f)) {
            PrimaryText(text)
            if (date != null) SecondaryText(date)
        }
    }
}
