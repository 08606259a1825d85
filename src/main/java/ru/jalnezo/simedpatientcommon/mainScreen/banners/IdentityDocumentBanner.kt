/*
 * Shows the identity-document prompt on the main screen as one of two banner kinds. Both use the
 * same header, text and button label from string resources, and the accept button always calls
 * onNavigateToEditIdentityDoc.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.Banner
import ru.jalnezo.simedpatientcommon.ui.ClosableBanner

@Composable
fun IdentityDocumentBanner(
    onNavigateToEditIdentityDoc: () -> Unit,
    onClose: (isId: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    closable: Boolean = false
){
    // When closable is set, ClosableBanner receives onClose as is and supplies the boolean itself;
    // the plain Banner path instead always reports false through onClose.
    if(closable){
        ClosableBanner(
            title = stringResource(R.string.identity_doc_banner_header),
            message = stringResource(R.string.identity_doc_banner_text),
            buttonText = stringResource(R.string.identity_doc_banner_btn_text),
            onClose = onClose,
            onAccept = onNavigateToEditIdentityDoc,
            modifier = modifier
        )
    } else {
        Banner(
            title = stringResource(R.string.identity_doc_banner_header),
            message = stringResource(R.string.identity_doc_banner_text),
            buttonText = stringResource(R.string.identity_doc_banner_btn_text),
            onClose = { onClose(false) },
            onAccept = onNavigateToEditIdentityDoc,
            modifier = modifier
        )
    }
}
