/*
 * Wraps MainScreen in PinLock by passing it as PinLock's content lambda.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.pinlock.PinLock

internal val pinLockContent: @Composable (() -> Unit) = { MainScreen() }

internal val pinLockScreen: @Composable (() -> Unit) = { PinLock(content = pinLockContent) }
