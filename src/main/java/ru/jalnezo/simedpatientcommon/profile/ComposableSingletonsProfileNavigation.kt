/*
 * Supplies the content lambdas that the profile navigation graph attaches to its PDF viewer and
 * identity document routes.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer

// Navigation destinations used by the profile navigation graph.
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsProfileNavigation {
    /**
     * Both destinations ignore the NavBackStackEntry, so neither one reads route arguments from
     * it.
     */
    internal val pdfViewerDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        PdfViewer()
    }

    internal val identityDocumentDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        IdentityDocumentPage()
    }
}
