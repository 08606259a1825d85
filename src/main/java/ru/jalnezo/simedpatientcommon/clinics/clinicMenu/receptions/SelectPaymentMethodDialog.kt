/*
 * Shows a modal bottom sheet where the user picks how to pay for a reception, with one row per
 * payment method. The public composable keeps a local copy of the selection so the check mark
 * moves at once, then reports the choice, hides the sheet and dismisses it in a coroutine. Each
 * row goes through a PaymentMethod overload that maps the enum to a title and icon, and then
 * through a text-and-icon overload that draws it. A disabled row with helper text gets a help
 * button that opens a persistent rich tooltip.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod

/**
 * The first three flags decide which rows are enabled, and showDMSPaymentMethod decides whether
 * the DMS row appears at all. Both the close path and the selection path call onDismiss only after
 * sheetState.hide() returns, so the caller removes the sheet once it has animated away.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectPaymentMethodDialog(
    isOnlinePaymentEnabled: Boolean,
    isPrepaidOnly: Boolean,
    showDMSPaymentMethod: Boolean,
    isDMSPaymentEnabled: Boolean,
    onDismiss: () -> Unit,
    selectedPaymentMethod: PaymentMethod,
    onSelectPaymentMethod: (PaymentMethod) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    val scope = rememberCoroutineScope()
    // Keyed on selectedPaymentMethod, so a new selection from the parent resets the local state,
    // while a tap updates only this copy until the delayed callback runs.
    val method = remember(selectedPaymentMethod) {
        mutableStateOf(selectedPaymentMethod)
    }

    // Used as onDismissRequest, so a swipe down or a tap outside the sheet also hides it before
    // onDismiss runs.
    val onClickCloseInternal = remember(scope, sheetState, onDismiss) {
        { ->
            scope.launch {
                sheetState.hide()
                onDismiss()
            }
            Unit
        }
    }
    // During the 500 ms wait the tapped row's check mark fades in through AnimatedVisibility,
    // because method.value has already changed.
    val onClickPaymentMethodInternal = remember(scope, method, onSelectPaymentMethod, sheetState, onDismiss) {
        { value: PaymentMethod ->
            method.value = value
            // The selection is reported after a short delay, then the sheet is hidden and dismissed
            scope.launch {
                delay(500)
                onSelectPaymentMethod(value)
                sheetState.hide()
                onDismiss()
            }
            Unit
        }
    }

    ModalBottomSheet(
        onDismissRequest = onClickCloseInternal,
        sheetState = sheetState,
        containerColor = colorResource(id = R.color.colorWhite),
        contentColor = colorResource(R.color.colorBlackText),
    ) {
        Text(
            text = "Cпособ оплаты",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 15.dp)
        )
        Spacer(modifier = Modifier.height(10.dp))

        // Enabled only when online payment is on, and it passes no helper text, so a disabled
        // PayNow row never shows a help button.
        PaymentMethodCheckbox(
            type = PaymentMethod.PayNow,
            enabled = isOnlinePaymentEnabled,
            checked = method.value == PaymentMethod.PayNow,
            onClick = onClickPaymentMethodInternal
        )

        // Disabled exactly when isPrepaidOnly is true.
        PaymentMethodCheckbox(
            type = PaymentMethod.PayLater,
            enabled = !isPrepaidOnly,
            checked = method.value == PaymentMethod.PayLater,
            disabledHelperTitle = "Оплата в клинике недоступна",
            disabledHelperText = "Запись к выбранному врачу возможна только при условии предоплаты",
            onClick = onClickPaymentMethodInternal
        )

        if (showDMSPaymentMethod) {
            PaymentMethodCheckbox(
                type = PaymentMethod.PayByDMS,
                enabled = isDMSPaymentEnabled,
                checked = method.value == PaymentMethod.PayByDMS,
                disabledHelperTitle = "Оплата за счёт ДМС недоступна",
                disabledHelperText = "Укажите данные полиса ДМС в своём профиле, чтобы выбрать этот способ оплаты",
                onClick = onClickPaymentMethodInternal
            )
        }

        // Bottom space is 40 dp on API levels above Q (29) and 65 dp on Q and below, with
        // navigation bar padding added after it.
        Spacer(modifier = Modifier.height(if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 40.dp else 65.dp))
        Spacer(modifier = Modifier.navigationBarsPadding())
    }
}

/**
 * Binds a PaymentMethod to the generic row, using the enum's title and icon, and falls back to the
 * client card drawable when icon is null.
 */
@Composable
private fun PaymentMethodCheckbox(
    type: PaymentMethod,
    enabled: Boolean = true,
    checked: Boolean = false,
    disabledHelperTitle: String? = null,
    disabledHelperText: String? = null,
    onClick: (PaymentMethod) -> Unit
) {
    // Remembered on onClick and type, so the zero-argument lambda keeps its identity across
    // recompositions until one of them changes.
    val onClickInternal = remember(onClick, type) { { onClick(type) } }

    PaymentMethodCheckbox(
        text = type.title,
        iconId = type.icon ?: R.drawable.ic_nav_client_card,
        enabled = enabled,
        checked = checked,
        disabledHelperTitle = disabledHelperTitle,
        disabledHelperText = disabledHelperText,
        onClick = onClickInternal,
    )
}

/**
 * Draws one selectable row: an icon, a label, a check mark when checked, and, for a disabled row
 * with helper text, a help button with a tooltip.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PaymentMethodCheckbox(
    text: String,
    iconId: Int,
    enabled: Boolean = true,
    checked: Boolean = false,
    disabledHelperTitle: String? = null,
    disabledHelperText: String? = null,
    onClick: (() -> Unit)
) {
    // A persistent tooltip stays open until the user dismisses it instead of timing out.
    val tooltipState = rememberTooltipState(isPersistent = true)
    val scope = rememberCoroutineScope()

    // Rows with the help button use 5 dp vertical padding instead of 20 dp, and the IconButton
    // supplies the rest of the row's height.
    val shouldShowTooltip = enabled.not() && disabledHelperText != null
    Row(
        modifier = Modifier
            .then(
                if (enabled) {
                    // Disabled rows get no clickable modifier, so only their help button reacts to
                    // taps.
                    Modifier.clickable(onClick = onClick)
                } else {
                    Modifier
                }
            )
            .fillMaxWidth()
            .then(
                if (shouldShowTooltip) Modifier.padding(start = 15.dp, top = 5.dp, end = 5.dp, bottom = 5.dp)
                else Modifier.padding(horizontal = 15.dp, vertical = 20.dp)
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconId),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = if (enabled) colorResource(id = R.color.colorPrimary)
                   else colorResource(id = R.color.colorDisabled),
        )

        Spacer(modifier = Modifier.width(15.dp))

        Text(
            text = text,
            fontSize = 15.sp,
            color = if (enabled) colorResource(R.color.colorBlackText)
                   else colorResource(R.color.colorDisabled)
        )

        // As the only weighted child, this spacer takes all remaining width and pushes the check
        // mark and help button to the row's end.
        Spacer(modifier = Modifier.weight(.9f))

        AnimatedVisibility(visible = checked,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_check_mark),
                contentDescription = null,
                modifier = Modifier
                    .size(28.dp),
                tint = colorResource(R.color.colorWarning)
            )
        }

        // Same condition as shouldShowTooltip. A missing title only drops the tooltip's heading,
        // but missing text removes the button entirely.
        if (enabled.not() && disabledHelperText != null) {
            TooltipBox(
                positionProvider = TooltipDefaults.rememberRichTooltipPositionProvider(),
                tooltip = {
                    RichTooltip(
                        colors = TooltipDefaults.richTooltipColors(
                            containerColor = colorResource(R.color.colorBackgroundGray)
                        ),
                        title = disabledHelperTitle?.let { { Text(text = it) } },
                        text = { Text(text = disabledHelperText) }
                    )
                },
                state = tooltipState,
            ) {
                IconButton(
                    onClick = remember(scope, tooltipState) { { scope.launch { tooltipState.show() } } },
                ) {
                    Icon(
                        imageVector = Icons.Outlined.HelpOutline,
                        contentDescription = null,
                        tint = colorResource(R.color.colorTextGrayLight),
                    )
                }
            }
        }
    }
}
