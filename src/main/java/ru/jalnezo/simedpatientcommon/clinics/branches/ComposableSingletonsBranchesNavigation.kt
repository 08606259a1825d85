package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute

// Destination content for the branch map route: shows the map page of the selected branch.
internal val branchMapContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    YandexMapPage(mBranchId = it.toRoute<BranchMapRoute>().branchId)
}
