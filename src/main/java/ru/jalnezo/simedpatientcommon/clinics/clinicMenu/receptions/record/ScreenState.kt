package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.material3.SnackbarHostState

/**
 * State shared by a screen's scaffold and top bar: the host of its snackbars.
 */
class ScreenState(val snackbarHostState: SnackbarHostState = SnackbarHostState())
