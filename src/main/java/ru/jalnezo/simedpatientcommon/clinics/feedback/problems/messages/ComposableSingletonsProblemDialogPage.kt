/*
 * Holds top-level composable lambdas, created once, that draw small icon and progress visuals, so
 * callers can pass them as slot content without building new lambdas on each recomposition.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator

/**
 * The null contentDescription leaves this icon without an accessibility label; its tint comes from
 * the warning color resource.
 */
internal val errorIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_baseline_error_outline_24),
         contentDescription = null,
         tint = colorResource(id = R.color.colorWarning))
}

/**
 * The padding is applied after size, so the 1 dp top inset falls inside the 22 dp box and the
 * indicator gets about 21 dp of height.
 */
internal val loadingIndicator: @Composable () -> Unit = {
    LoadingIndicator(modifier = Modifier
        .size(22.dp)
        .padding(top = 1.dp))
}

/**
 * Also has no content description.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(id = R.drawable.ic_delete),
         contentDescription = null,
         modifier = Modifier
             .size(24.dp),
         tint = colorResource(id = R.color.colorPrimary))
}
