/*
 * Defines a type-safe navigation destination for regulatory documents and a row that opens a
 * document link. RegulatoryDocsRoute is the shared key: the graph builder registers it and
 * navigateToRegulatoryDocs navigates to it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

/**
 * Both the registration below and navigateToRegulatoryDocs use this object, so the two stay
 * matched through it.
 */
@Serializable
object RegulatoryDocsRoute

fun NavController.navigateToRegulatoryDocs(navOptions: NavOptions) =
    this.navigate(route = RegulatoryDocsRoute, navOptions = navOptions)

@Composable
internal fun DocLink(link: String?, name: String) {
    // The activity is captured so the click handler can pass it to IntentUtils.openLink.
    val context = LocalActivity.current as ComponentActivity
    // A null, empty or whitespace-only link, such as "  ", renders nothing.
    if (link.isNullOrBlank()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has a null content description, so screen readers skip it.
        Icon(
            painter = painterResource(id = R.drawable.ic_file_text),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colorResource(id = R.color.colorPrimary)
        )
        // The link is known non-null here because isNullOrBlank returned false above.
        ClickableText(text = name, onClick = {
            IntentUtils.openLink(context, link)
        })
    }
}

/**
 * navigateToRegulatoryDocs can only reach the screen once this has been called inside the graph
 * builder.
 */
fun NavGraphBuilder.RegulatoryDocsScreen() {
    composable<RegulatoryDocsRoute>(content = ComposableSingletonsRegulatoryDocsPage.regulatoryDocsLambda)
}
