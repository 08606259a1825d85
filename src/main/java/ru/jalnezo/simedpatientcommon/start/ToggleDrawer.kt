/*
 * Opens the drawer when closed, otherwise closes it, suspending meanwhile.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.material3.DrawerState

suspend fun toggleDrawer(drawerState: DrawerState) {
    if (drawerState.isClosed) drawerState.open() else drawerState.close()
}
