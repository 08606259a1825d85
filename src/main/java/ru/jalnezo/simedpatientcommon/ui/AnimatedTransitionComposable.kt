/*
 * Registers a typed navigation destination with fixed 300 ms transitions. Going forward, the new
 * screen slides in from the right while the old one fades out. On pop, the revealed screen fades
 * back in while the top one slides out to the right.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

/**
 * Destination for route T that slides in from the right and slides back out on pop.
 */
inline fun <reified T : Any> NavGraphBuilder.animatedTransitionComposable(
    noinline content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
) {
    // T is reified so that composable<T> can derive the route from the type. The content lambda is
    // noinline because it is passed on and stored, not called in place.
    composable<T>(
        enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(300)) },
        exitTransition = { fadeOut(tween(300)) },
        popEnterTransition = { fadeIn(tween(300)) },
        popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(300)) },
        content = content
    )
}
