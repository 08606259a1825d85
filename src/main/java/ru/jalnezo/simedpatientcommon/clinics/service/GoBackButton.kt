/*
 * Shows a back arrow and the label "Назад" as a text button in the primary colour. What the button
 * does is left entirely to the caller; DoctorServicesPage, for one, passes navigateToMainPage.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * "Назад" at the bottom of a page.
 */
@Composable
fun GoBackButton(onClick: () -> Unit) {
    // The full-width row keeps the button at the start edge instead of centring it.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 5.dp, vertical = 5.dp)) {
        TextButton(
            onClick = onClick,
            colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.colorPrimary))
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            Text("Назад", modifier = Modifier.padding(start = 5.dp))
        }
    }
}
