/*
 * Holds the slot content for the identity document screen: a confirmation message, a decorative
 * edit icon and a navigation destination. Each lambda is a val on an object, so one instance is
 * created and reused on every call.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import ru.jalnezo.simedpatientcommon.R

// Shared composable lambdas for the identity document page.
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsIdentityDocumentPage {
    /**
     * Fills the full width so that TextAlign.Center centers the message across the whole row, not
     * just within the text's own width.
     */
    internal val documentSentText: @Composable AnimatedVisibilityScope.() -> Unit = {
        val text = stringResource(R.string.identity_document_sent)
        Text(text = text, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }

    internal val editIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_edit),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = colorResource(id = R.color.colorPrimary)
        )
    }

    /**
     * The NavBackStackEntry is ignored, so the page reads no route arguments from here.
     */
    internal val identityDocumentDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        IdentityDocumentPage()
    }
}
