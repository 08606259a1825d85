package ru.jalnezo.simedpatientcommon.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect

@Composable
fun UpdatesReceiver(
    intent: String,
    onReceive: () -> Unit,
    onResume: () -> Unit
) {
    val context = LocalContext.current
    var isInitialRender by remember { mutableStateOf(true) }

    // Remembered without keys, so one receiver object lives across recompositions and the pause
    // handler unregisters the same instance that resume registered. It calls the onReceive passed
    // at first composition.
    val updatesReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onReceive()
            }
        }
    }

    // Registration is paired with resume and pause (or leaving composition), so broadcasts are
    // handled only while the screen is resumed.
    LifecycleResumeEffect(Unit) {
        // Not exported: only broadcasts sent from inside the app reach this receiver.
        ContextCompat.registerReceiver(
            context,
            updatesReceiver,
            IntentFilter(intent),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // The first resume comes with the initial composition, so only later ones trigger onResume
        if (isInitialRender) {
            isInitialRender = false
        } else {
            onResume()
        }
        onPauseOrDispose {
            context.unregisterReceiver(updatesReceiver)
        }
    }
}
