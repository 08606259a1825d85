/*
 * Shows the main screen's buttons for booking by service kind, one per kind loaded by
 * ReceptionRecordViewModel. ServiceRecordButtons starts the load once and shows shimmer
 * placeholders while it runs. It then pairs each kind with a label and icon from the id-keyed maps
 * and picks how many buttons fit in a row. MeasureViewSize measures one button holding the longest
 * label, and that height is applied to every button in a FlowRow. Text layouts raise a shared
 * lineCount, which can switch the labels and the measured label; a click picks a user and then
 * opens the record flow.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.entities.getServiceKindIcons
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.ui.MeasureViewSize
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

/**
 * Labels keyed by service kind id, used while every button's text fits on one line; an id missing
 * here gets a blank name, and that kind is dropped from the grid.
 */
private val ServiceKindNamesSingleLine = mapOf(
    1 to "К врачу",
    2 to "На диагностику",
    3 to "На анализы",
    4 to "Вызов на дом",
    5 to "На онлайн приём",
    6 to "На процедуру",
    7 to "К косметологу",
    8 to "К стоматологу"
)

/**
 * Same ids as the single-line map, but some labels carry a '\n' break; they are used for picking
 * the longest label once any button needs more than one line.
 */
private val ServiceKindNamesMultiLine = mapOf(
    1 to "К врачу",
    2 to "На диагностику",
    3 to "На\nанализы",
    4 to "Вызов\nна дом",
    5 to "На онлайн\nприём",
    6 to "На процедуру",
    7 to "К косметологу",
    8 to "К стоматологу"
)

/**
 * Draws one kind button: icon above centred text. Passing bordered = null defers the style choice
 * to a string resource, and onTextLayout reports the text's layout back to the caller.
 */
@Composable
private fun ServiceRecordButton(
    text: String,
    icon: Int?,
    modifier: Modifier = Modifier,
    bordered: Boolean? = null,
    onTextLayout: (TextLayoutResult) -> Unit,
    onClick: () -> Unit
) {
    val colors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(R.color.colorSecondary),
        contentColor = colorResource(R.color.colorMainPageRecordButtonText)
    )
    val context = LocalContext.current
    // Computed on first composition and kept; a null argument falls back to the resource flag,
    // which must equal "1" to turn the border on.
    val isBordered = remember {
        bordered ?: (context.getString(R.string.bordered_primary_button) == "1")
    }
    // The border takes the normal background colour, so a bordered button reads as an outline of
    // the filled style.
    val stroke = if (isBordered)
        BorderStroke(2.dp, colors.containerColor)
    else
        null
    val elevation = ButtonDefaults.elevatedButtonElevation(
        defaultElevation = 3.dp
    )
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
        colors = if (isBordered) {
            // Bordered style swaps the two colours: light container, text in what would have been
            // the fill colour.
            colors.copy(
                containerColor = colors.contentColor,
                contentColor = colors.containerColor
            )
        } else
            colors,
        elevation = elevation,
        border = stroke,
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 7.5.dp),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Without an icon only the 5dp spacer sits above the text.
            if (icon != null)
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (isBordered) colors.containerColor else colors.contentColor
                )
            Spacer(modifier = Modifier.height(5.dp))
            // fillMaxHeight then wrapContentHeight centres the text vertically when the caller
            // forces a taller button height.
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxHeight()
                    .wrapContentHeight(),
                textAlign = TextAlign.Center,
                onTextLayout = onTextLayout
            )
        }
    }
}

/**
 * Shows nothing when loading has finished with no usable kinds; navigateToRecord runs only after a
 * user is chosen in the select-user flow.
 */
@Composable
fun ServiceRecordButtons(navigateToRecord: () -> Unit, modifier: Modifier = Modifier) {
    // Both view models are scoped to the hosting activity, so other screens of that activity share
    // their state; the cast fails outside a ComponentActivity.
    val context = LocalActivity.current as ComponentActivity
    val model = viewModel<ReceptionRecordViewModel>(context)
    val selectUserModel = viewModel<SelectUserViewModel>(context)
    val serviceKinds by model.serviceKinds.collectAsState()
    val isLoading by model.isServiceKindsLoading.collectAsState()
    // Highest line count reported by any button's text; it starts at 1, only grows, and decides
    // which label set is used.
    var lineCount by remember{ mutableIntStateOf(1) }
    // Kinds whose id has no single-line name, or that end up without an icon, are left out;
    // unknown ids get the default icon but are still dropped for their blank name.
    val services = remember(serviceKinds){
        serviceKinds.mapNotNull {
            val info = ServiceKindInfo(
                nameSingleLine = ServiceKindNamesSingleLine[it.id] ?: "",
                nameMultiLine = ServiceKindNamesMultiLine[it.id] ?: "",
                icon = getServiceKindIcons()[it.id] ?: R.drawable.ic_default_service_kind,
                serviceKind = it
            )
            if(info.icon == null || info.nameSingleLine.isBlank()) return@mapNotNull null
            return@mapNotNull info
        }
    }

    // Avoids a lone button in the last row: 4 kinds give 2 per row (2+2), 5 give 3 (3+2), 7 give 2
    // (2+2+2+1), 8 give 3 (3+3+2).
    val itemsInRow = remember(services){
        if(services.size <= 3) services.size
        else if(services.size % 3 == 1) 2
        else 3
    }

    // Index of the label that takes the most space; it is measured to size all buttons
    val longestLabelIdx = remember(services, lineCount){
        // Starts from the first label's break status so the comparisons below are against a
        // consistent baseline; an empty list yields index 0, which is never read.
        var maxIdx = 0
        var maxHasNewLine = services.isNotEmpty() && services[0].nameMultiLine.contains('\n')
        services.forEachIndexed { idx, info ->
            if(lineCount > 1){
                val hasNewLine = info.nameMultiLine.contains('\n')
                if(hasNewLine && !maxHasNewLine ||
                    info.nameMultiLine.let { it.length > services[maxIdx].nameMultiLine.length } &&
                    hasNewLine == maxHasNewLine){
                    maxIdx = idx
                    maxHasNewLine = hasNewLine
                }
            }
            else if(info.nameSingleLine.let { it.length > services[maxIdx].nameSingleLine.length }){
                // In single-line mode the longest one-line label wins; ties keep the earlier
                // index.
                maxIdx = idx
            }
        }
        maxIdx
    }

    // Keyed on Unit, so the kinds are requested once when this composable enters composition, not
    // on each recomposition.
    LaunchedEffect(Unit) {
        model.getServiceKinds()
    }

    if(isLoading || services.isNotEmpty()) {
        if(isLoading){
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Three equal-width 100dp placeholders; the caller's modifier is applied to each
                // of them.
                repeat(3){
                    Box(modifier = modifier
                        .height(100.dp)
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
                        .shimmerEffect())
                }
            }
        }
        else {
            // The measured row has the longest-label button plus itemsInRow - 1 empty weighted
            // spacers. That gives the button the same width it will have in the grid, so its
            // measured height fits the tallest label.
            MeasureViewSize(
                content = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Its callbacks are empty: this copy only serves measurement and does not
                        // feed lineCount.
                        services[longestLabelIdx].let { info ->
                            val icon = info.icon
                            val text = info.getButtonText(lineCount, itemsInRow)
                            ServiceRecordButton(
                                text = text,
                                modifier = Modifier.weight(1f),
                                icon = icon,
                                onTextLayout = {},
                                onClick = {}
                            )
                        }
                        // With a single kind the button alone takes the full width, matching the
                        // single-item grid.
                        if (services.size > 1) {
                            repeat(itemsInRow - 1) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            ) { buttonSize ->
                FlowRow(
                    modifier = modifier,
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                    maxItemsInEachRow = itemsInRow
                ) {
                    // Every grid button gets the measured height; a layout with more lines raises
                    // lineCount, which may switch the labels and the measured label, then
                    // everything is measured again.
                    services.forEach { info ->
                        val icon = info.icon
                        val text = info.getButtonText(lineCount, itemsInRow)
                        ServiceRecordButton(
                            modifier = Modifier
                                .weight(1f)
                                .height(buttonSize.height),
                            text = text,
                            icon = icon,
                            bordered = false,
                            onTextLayout = { textLayout ->
                                lineCount = lineCount.coerceAtLeast(textLayout.lineCount)
                            },
                            onClick = {
                                selectUserModel.showSelectUser { _ ->
                                    // A fresh record starts from the chosen kind only.
                                    model.init()
                                    // The kind is set after init() and navigation happens last, so
                                    // the record screen opens with the chosen kind already in the
                                    // model.
                                    model.setServiceKind(info.serviceKind)
                                    navigateToRecord()
                                }
                            }
                        )
                    }
                    // Fills the one missing slot of a last row that is short by one, so its
                    // buttons keep the same width as the rows above: 5 kinds at 3 per row give 2
                    // buttons plus this spacer, and 7 kinds at 2 per row give 1 button plus this
                    // spacer.
                    if (services.size > itemsInRow && (services.size + 1) % itemsInRow == 0) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
