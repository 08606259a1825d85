/*
 * Provides an enter transition that slides the incoming screen in from the right, or returns null
 * when disabled.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.slideInHorizontally
import androidx.navigation.NavBackStackEntry

internal class SlideTransition(
    private val disabled: Boolean,
) : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition? {
    override fun invoke(
        scope: AnimatedContentTransitionScope<NavBackStackEntry>,
    ): EnterTransition? = if (!disabled)
        /**
         * The offset equals the full width, so a 1080 px screen starts at x=1080, off-screen
         * right, and slides to 0.
         */
        slideInHorizontally(initialOffsetX = { width -> width })
    else null
}
