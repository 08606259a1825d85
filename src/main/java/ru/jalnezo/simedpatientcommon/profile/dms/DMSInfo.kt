/*
 * Renders the insurance policy block of a profile screen: a header row with a title and either a
 * spinner or an add button, then the policy list or a message saying why there is none. All state
 * comes from a DMSViewModel scoped to the hosting activity, read as three flows: the policies, the
 * loading flag and the load error. Tapping the add button passes null to the navigation callback,
 * and tapping a row passes that row's policy. A load error is shown inline only while the list is
 * empty; otherwise a toast reports it and the earlier list stays visible.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.sharp.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils

@Composable
fun DMSInfo(navigateToEditDMS: (InsurancePolicy?) -> Unit) {
    // The cast fails at runtime if there is no current activity or it is not a ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity
    // Using the activity as store owner means any composable in the same activity that requests
    // this model gets this one instance and its state, not a copy tied to a navigation entry.
    val dmsModel: DMSViewModel = viewModel(viewModelStoreOwner = activity)
    val policies by dmsModel.dmsPolicies.collectAsState()
    val isLoading by dmsModel.isLoadingPolicies.collectAsState()
    val error by dmsModel.dmsPoliciesError.collectAsState()

    // The effect is keyed on the error value, so it runs again only when that value changes.
    // Repeating an equal error does not show a second toast. With an empty list the toast is
    // skipped, because the inline message further down reports the failure instead.
    LaunchedEffect(error) {
        if (error != null && policies.isNotEmpty()) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Не удалось обновить список полисов", Toast.LENGTH_LONG).show()
            }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextH3(stringResource(R.string.user_dms), Modifier.weight(0.9f))
        // While policies load, the spinner takes the add button's place, so a new policy cannot be
        // started in the middle of a refresh.
        if (isLoading) {
            LoadingIndicator(Modifier.padding(12.dp).size(16.dp))
        } else {
            // Unspecified removes the Material minimum touch-target padding around the button, so
            // the row height stays close to the title height.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                IconButton(onClick = { navigateToEditDMS(null) }) {
                    Icon(
                        imageVector = Icons.Sharp.Add,
                        contentDescription = "Добавить полис",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }

    // An empty list with no error shows the "no policies" resource text. An empty list with an
    // error shows the failure text.
    if (policies.isEmpty()){
        if (error != null) {
            PrimaryTextError("Не удалось загрузить список полисов")
        } else {
            Text(stringResource(R.string.user_no_dms))
        }
    } else {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only the index is needed from mapIndexed, to decide where dividers go; the mapped
            // results are not used.
            policies.mapIndexed { i, dms ->
                Row(modifier = Modifier.padding(vertical = 5.dp)
                    .clickable { navigateToEditDMS(dms) },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(modifier = Modifier.weight(0.9f),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A null company name and an empty one both fall back to the same
                        // placeholder.
                        PrimaryBoldText(dms.company.name.orEmpty().ifEmpty { "Неизвестная компания" })
                        dms.number?.let { number ->
                            if (number.isNotEmpty()) {
                                Text("Номер: $number")
                            }
                        }
                        // The end date appears only for policies with Success status. isDateValid
                        // then picks between the reformatted date and the expired notice. A Sent
                        // policy with an end date shows only the waiting text below.
                        dms.dateEnd?.let { dateEnd ->
                            if (dateEnd.isNotEmpty() && dms.status == ActionStatus.Success) {
                                if (dms.isDateValid()) {
                                    Text(
                                        "Срок действия: " + DateUtils.reformatDate(dateEnd),
                                        color = colorResource(R.color.colorTextSecondary)
                                    )
                                } else {
                                    PrimaryTextError("Истёк срок действия")
                                }
                            }
                        }
                        when (dms.status) {
                            ActionStatus.Sent ->
                                Text(
                                    "Ожидается ответ из клиники ...",
                                    color = colorResource(R.color.colorTextSecondary)
                                )
                            // A null or empty error string falls back to a generic message. Both
                            // error statuses render the same way.
                            ActionStatus.Error, ActionStatus.InternalError ->
                                PrimaryTextError(dms.error.takeUnless { it.isNullOrEmpty() } ?: "Неизвестная ошибка")
                            else -> {}
                        }
                    }
                    // Sent is checked before hasError, so a pending policy shows the spinner even
                    // if hasError would also be true.
                    if (dms.status == ActionStatus.Sent)
                        LoadingIndicator(modifier = Modifier
                            .padding(
                                end = 11.5.dp
                            )
                            .size(16.dp)
                        )
                    else if (dms.hasError())
                        Image(
                            painter = painterResource(R.drawable.ic_baseline_error_outline_24),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(
                                    end = 11.5.dp
                                )
                                .size(16.dp)
                        )
                }
                // With three policies, dividers are drawn after indices 0 and 1 only.
                if (i < policies.size - 1) // не выводим последний разделитель
                    HorizontalDivider()
            }

        }
    }
}
