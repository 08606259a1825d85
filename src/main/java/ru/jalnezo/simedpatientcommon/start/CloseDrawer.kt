/*
 * Suspends until the given Compose drawer finishes closing.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
