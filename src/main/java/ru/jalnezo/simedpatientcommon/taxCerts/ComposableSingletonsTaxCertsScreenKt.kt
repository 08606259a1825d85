/*
 * Builds the navigation graph for the tax certificates section, starting at the list route, with
 * routes for the request form, identity document editing and certificate PDF viewing. The list and
 * user view models are scoped to the activity rather than to a route, so the request form's
 * completion callback updates instances that outlive the form's back stack entry.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentPage
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.animatedTransitionComposable

internal object ComposableSingletonsTaxCertsScreenKt {
  // Hosts the nested navigation graph of the tax certificates section.
  internal val taxCertsNavLambda: @Composable () -> Unit =
      {
        val activity = LocalActivity.current as ComponentActivity
        val navController = rememberNavController()
        val listModel = viewModel<TaxationListViewModel>(viewModelStoreOwner = activity)
        val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
        ExitAppBackHandler()
        NavHost(navController, TaxationListRoute) {
          animatedTransitionComposable<TaxationListRoute> {
            // Both callbacks push a new destination, so popping returns to this list.
            TaxationListPage(navigateToTaxationRequest = {
                navController.navigate(TaxationRequestRoute)
                Unit
            }, navigateToDocViewer = {
                navController.navigate(TaxationCertViewRoute)
                Unit
            })
          }
          animatedTransitionComposable<TaxationRequestRoute> {
            TaxationRequestPage(
              navigateToEditIdentityDoc = {
                navController.navigate(TaxationIdentityDocRoute)
                Unit
              }, navigateBack = {
                navController.popBackStack()
                Unit
            }, onDone = { user: UserDataModel?, year: Int ->
                if (year > 0) {
                  listModel.setYear(year)
                }

                if (user != null) {
                  // The active user is switched by patient ID first, then the list model receives
                  // the whole user record.
                  userModel.setActiveUser(user.PatientId)
                  listModel.setUser(user)
                }

                navController.popBackStack()
                Unit
            })
          }
          animatedTransitionComposable<TaxationIdentityDocRoute> {
            IdentityDocumentPage()
          }
          animatedTransitionComposable<TaxationCertViewRoute> {
            PdfViewer()
          }
        }
      }

}
