/*
 * Shows the clinic's regulatory documents page as a navigation destination. It reads the default
 * clinic from ClinicRepository as Compose state, so the page recomposes whenever defaultClinic
 * emits a new value. Below a header and a divider, a scrolling column shows three document links
 * taken from that clinic.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.PageHeader

/**
 * Страница с перечнем нормативных документов клиники.
 */
object ComposableSingletonsRegulatoryDocsPage {

    /**
     * The receiver and parameter match a navigation destination's content, and the back stack
     * entry is never read; the cast needs the page to be hosted by a ComponentActivity, otherwise
     * it throws.
     */
    val regulatoryDocsLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { navBackStackEntry ->
            val context = LocalActivity.current as ComponentActivity
            val clinic: MedOrganizationData? by ClinicRepository.getInstance(context).defaultClinic.collectAsState()

            // Обработка аппаратной кнопки "Назад".
            ExitAppBackHandler()

            Column(modifier = Modifier,verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                // Page title from the regulatory_docs string resource.
                PageHeader(stringResource(id = R.string.regulatory_docs))

                // The divider sits under the header; padding comes before shadow in the chain, so
                // the shadow is drawn on the area left after the top padding.
                HorizontalDivider(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = dimensionResource(id = R.dimen.default_padding))
                        .shadow(3.dp),
                    thickness = 1.dp,
                    color = colorResource(id = R.color.colorLine)
                )

                // Only this inner column scrolls, so the header and divider stay fixed while the
                // links are spaced 15dp apart.
                Column(modifier = Modifier.fillMaxSize().padding(15.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(15.dp), horizontalAlignment = Alignment.Start) {

                    // The safe call passes a null link to DocLink while no default clinic has been
                    // emitted; the next two links behave the same way.
                    DocLink(link = clinic?.userAgreementLink, name = stringResource(id = R.string.user_agreement_url_text))

                    DocLink(link = clinic?.personPolicyLink, name = stringResource(id = R.string.user_privacy_policy_url_text))

                    DocLink(link = clinic?.clinicDocumentsLink, name = stringResource(id = R.string.regulatory_docs_url_text))
                }
            }
        }
}
