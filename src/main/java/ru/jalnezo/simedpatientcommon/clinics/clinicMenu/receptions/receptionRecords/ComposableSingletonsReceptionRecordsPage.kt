/*
 * Holds a header lambda for a collapsible list grouped by year, plus two navigation destination
 * lambdas. The header runs in RowScope. The destinations take AnimatedContentScope and a
 * NavBackStackEntry, the shape that Navigation Compose destinations use.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentPage
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumnYearSectionHeader
import ru.jalnezo.simedpatientcommon.ui.YearHeaderData

/**
 * If the header is the only weighted child, it fills all remaining row width whatever its weight
 * value. Next to a child of weight 0.1f, it gets 90% of the free space.
 */
internal val yearSectionHeader: @Composable RowScope.(yearHeaderData: YearHeaderData) -> Unit
        = { yearHeaderData: YearHeaderData ->

    CollapsibleLazyColumnYearSectionHeader(
        data = yearHeaderData,
        modifier = Modifier.weight(0.9f)
    )
}

internal val identityDocumentDestination: @Composable AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit
        = { backStackEntry: NavBackStackEntry ->
    IdentityDocumentPage()
}

internal val pdfViewerDestination: @Composable AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit
        = { backStackEntry: NavBackStackEntry ->
    PdfViewer()
}
