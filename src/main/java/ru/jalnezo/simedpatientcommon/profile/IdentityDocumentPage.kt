/*
 * Registers a navigation destination for identity documents and renders its page. The page reads
 * the current user, document, IIAN and submission status from an IdentityDocumentViewModel owned
 * by the activity. It then shows a header with the user's name, a status band and the form. Status
 * drives the page: Sent disables the form and covers it with a loading overlay, Error or
 * InternalError shows a message, and Success locks the form read-only until the edit button is
 * tapped. Submitting the form passes the data to the document model and asks UserDataViewModel to
 * reload user data and refresh its banner.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextInfo
import ru.jalnezo.simedpatientcommon.ui.TextH1

/**
 * Type-safe route key shared by navigateToIdentityDocument and composable<IdentityDocumentRoute>.
 */
@Serializable
object IdentityDocumentRoute

/**
 * With navOptions left null, navigation uses the controller's default options.
 */
fun NavController.navigateToIdentityDocument(navOptions: NavOptions? = null) =
    navigate(route = IdentityDocumentRoute, navOptions)

/**
 * Adds the destination to the graph being built, so navigating to IdentityDocumentRoute composes
 * IdentityDocumentPage.
 */
fun NavGraphBuilder.IdentityDocumentScreen() {
    composable<IdentityDocumentRoute> {
        IdentityDocumentPage()
    }
}

@Composable
fun IdentityDocumentPage() {
    // The page needs a ComponentActivity host, and the cast fails otherwise. Using the activity as
    // the ViewModelStoreOwner scopes both models to the activity, so their state outlives this
    // destination.
    val context = LocalActivity.current as ComponentActivity
    val model: IdentityDocumentViewModel = viewModel(context)
    val userModel: UserDataViewModel = viewModel(context)
    val userL by model.currentUser.collectAsState()
    val docL by model.currentUserIdentityDoc.collectAsState()
    val iianL by model.currentUserIIAN.collectAsState()
    val docStatusL by model.currentUserIdentityDocStatus.collectAsState()
    val docErrorMessageL by model.currentUserIdentityDocError.collectAsState()
    // remember has no key, so this initial value is read only on first composition. Later switches
    // to Success are handled by the LaunchedEffect below.
    var readOnlyV by remember { mutableStateOf(docStatusL == ActionStatus.Success) }
    val isDocProcessingV = docStatusL == ActionStatus.Sent
    val isDocErrorV =
        docStatusL == ActionStatus.Error || docStatusL == ActionStatus.InternalError

    // While null, Header keeps its own minimum height. It is set only once the name is found to
    // overflow.
    var minHeaderHeightV by remember { mutableStateOf<Dp?>(null) }
    var headerAlignmentV by remember { mutableStateOf(Alignment.CenterVertically) }
    val density = LocalDensity.current

    // Runs once per entry into composition. On leaving, it clears the model's result listener.
    DisposableEffect(Unit) {
        onDispose {
            model.setIdentityDocumentResultListener(null)
        }
    }
    // Re-locks the form each time the status becomes Success, for example when a submission
    // finishes while the user is editing. Other statuses leave readOnlyV unchanged.
    LaunchedEffect(docStatusL) {
        if (docStatusL == ActionStatus.Success)
            readOnlyV = true
    }

    // Nothing is drawn until the user is loaded. The effects above are declared before this
    // return, so they still run.
    if (userL == null) {
        return
    }
    // userL is a delegated property, so no smart cast applies. The null check above is what backs
    // the !!.
    val userValue = userL!!
    Page {
        Header(minHeight = minHeaderHeightV, verticalAlignment = headerAlignmentV) {
            TextH1(
                userValue.FIO(),
                Modifier.weight(0.9f),
                onTextLayout = { textLayoutResult ->
                    // Let the header grow and align to top when the name doesn't fit
                    if (textLayoutResult.didOverflowHeight) {
                        // The layout's size is clipped to the header, so the header takes the
                        // full text height (px, turned to dp) and the text's top padding.
                        minHeaderHeightV = with(density) { textLayoutResult.multiParagraph.height.toDp() } +
                            PrimaryHeaderDefaultPaddings().calculateTopPadding()
                        // These two states are never reset, so the header stays tall and
                        // top-aligned even if the name later fits.
                        headerAlignmentV = Alignment.Top
                    }
                })
            // Tapping edit unlocks the form. While the status is Sent, the form stays disabled
            // anyway, because enabled also requires !isDocProcessingV.
            if (readOnlyV) {
                IconButton(onClick = { readOnlyV = false }, modifier = Modifier.padding(top = 7.dp)) {
                    Icon(
                        painter = painterResource(R.drawable.baseline_edit_24),
                        contentDescription = "edit",
                    )
                }
            }
        }
        // In the normal case only a spacer is shown. When the status is Sent or an error, a column
        // holds the matching message and a divider.
        if (!isDocProcessingV && !isDocErrorV)
            Spacer(Modifier.height(dimensionResource(R.dimen.default_padding)))
        else {
            Column(
                modifier = Modifier.padding(vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                AnimatedVisibility(visible = isDocProcessingV) {
                    PrimaryTextInfo(
                        stringResource(R.string.identity_document_processing),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }
                AnimatedVisibility(visible = isDocErrorV) {
                    // Example: Error with message "X" gives the identity_document_error text, a
                    // newline, then "X". InternalError with a null message gives only the
                    // unknown_error text.
                    PrimaryTextError(
                        (if (docStatusL == ActionStatus.Error)
                            stringResource(R.string.identity_document_error) + "\n"
                        else "") +
                                (if (docErrorMessageL !== null) docErrorMessageL!!
                                else stringResource(R.string.unknown_error)),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                }

                Divider()
            }
        }

        Box {
            // A user whose age equals legalAge already defaults to PassportRF. Only younger users
            // default to BirthCertificate. The form is editable only when not processing and not
            // read-only.
            IdentityDocumentForm(
                defaultDocType = if (userValue.age >= model.legalAge) IdentityDocumentType.PassportRF
                else IdentityDocumentType.BirthCertificate,
                defaultDoc = docL,
                defaultSNILS = iianL,
                enabled = !isDocProcessingV && !readOnlyV
            ) { identityDocument, iian ->
                model.setIdentityDocument(identityDocument, iian ?: "")
                // The submission hands off the document, with a null iian turned into an empty
                // string. The user model then reloads user data and refreshes its
                // identity-document banner.
                userModel.reloadUserData()
                userModel.updateIdentityDocBanner()
            }

            // Declared after the form inside the Box, so it is drawn on top. The half-transparent
            // white background dims the form while the status is Sent.
            if (isDocProcessingV) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(1f, 1f, 1f, .5f)),
                    verticalArrangement = Arrangement.Center
                ) {
                    // The bottom padding lifts the spinner above the exact vertical center of the
                    // overlay.
                    LoadingIndicator(
                        modifier = Modifier
                            .width(40.dp)
                            .padding(bottom = 64.dp)
                            .align(Alignment.CenterHorizontally)
                    )
                }
            }
        }
    }
}
