/*
 * Defines a navigation destination and the screen for adding a profile. AddFamilyProfile binds
 * AddProfileRoute to AddProfile, and navigateToAddProfile opens it. AddProfile reads the
 * client-registration setting and the default clinic. When family-member mode meets the
 * underage-only setting, it shows a notice. It then hands the form to AddNewProfileForm, with
 * personal-agreement text and error state taken from PersonalAgreementModel. It ends with links to
 * the clinic's user agreement and privacy policy. Form results leave only through onSubmit.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.AddUserMode
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.PersonalAgreementModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

/**
 * A route with no arguments, used with type-safe navigation, which needs the route type to be
 * serializable.
 */
@Serializable
object AddProfileRoute

fun NavController.navigateToAddProfile(navOptions: NavOptions? = null) {
    this.navigate(route = AddProfileRoute, navOptions)
}

/**
 * Keeps the defaults, so this destination always runs in family-member mode with no preset phone.
 */
fun NavGraphBuilder.AddFamilyProfile(onSubmit: (UserDataModel) -> Unit) {
    composable<AddProfileRoute> {
        AddProfile(onSubmit)
    }
}

@Composable
fun AddProfile(
    onSubmit: (UserDataModel) -> Unit,
    familyMemberMode: Boolean = true,
    phone: String? = null
) {

    // The screen must be hosted in a ComponentActivity, because this cast fails otherwise; the
    // activity is reused below for the repository, the settings and opening links.
    val activity = (LocalActivity.current as ComponentActivity)
    // Scoped to the nearest ViewModelStoreOwner, so the agreement state lasts while this screen
    // stays on the back stack. Inside composable<AddProfileRoute>, that owner is the back stack
    // entry.
    val personalAgreementModel = viewModel<PersonalAgreementModel>()
    val personalAgreement by personalAgreementModel.text.collectAsState()
    val personalAgreementError by personalAgreementModel.error.collectAsState()

    // Stays null until the repository provides a clinic, and while it is null both links at the
    // bottom are hidden.
    val defaultClinic by ClinicRepository.getInstance(activity).defaultClinic.collectAsState()

    // With no keys, remember reads the setting once, when this screen enters composition. A change
    // to the setting made later is not picked up until the screen is recreated.
    val addUserMode = remember {
        AddUserMode.fromInt(
            SettingsManager.getIntOption(
                activity,
                SettingType.RegisteringAdditionClients
            )
        )
    }

    Page(Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(top = 20.dp)) {
        AppLogo(Modifier.align(Alignment.CenterHorizontally))

        Spacer(modifier = Modifier.height(20.dp))

        // Both conditions must hold. In own-profile mode the underage setting is still passed to
        // the form, but no notice is shown.
        if (familyMemberMode && addUserMode == AddUserMode.Underage) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        colorResource(R.color.colorBackgroundGray),
                        RoundedCornerShape(dimensionResource(R.dimen.default_border_radius))
                    )
                    .padding(vertical = 10.dp, horizontal = 15.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painterResource(R.drawable.ic_baseline_info_24),
                    null,
                    modifier = Modifier.size(24.dp),
                    tint = colorResource(R.color.colorBlackText)
                )
                Text(
                    text = "Можно зарегистрировать только несовершеннолетних членов семьи",
                    color = colorResource(R.color.colorBlackText)
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
        }

        // The lambda forwards agreement requests to the view model. Its results come back through
        // the collected text and error flows, and each new value recomposes this screen with
        // updated arguments.
        AddNewProfileForm(
            familyMemberMode,
            addUserMode == AddUserMode.Underage,
            phone,
            onSubmit,
            { personalAgreementModel.requestPersonalAgreement(it) },
            personalAgreement,
            personalAgreementError,
        )

        // The content lambda of Page must be a ColumnScope for weight and align to compile. The
        // weighted spacer is meant to push the links below the form.
        Spacer(modifier = Modifier.weight(1f))
        Column(
            modifier = Modifier.fillMaxWidth(),
            Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
            Alignment.Start
        ) {
            val userAgreementLink = defaultClinic?.userAgreementLink
            // A null or blank link hides its item, and the check smart-casts the value to a
            // non-null String for openLink.
            if (!userAgreementLink.isNullOrBlank())
                ClickableText(
                    stringResource(R.string.user_agreement_url_text),
                    Modifier
                        .padding(vertical = 5.dp)
                        .align(Alignment.CenterHorizontally),
                    TextAlign.Center,
                    TextDecoration.Underline,
                    13.sp
                ) {
                    IntentUtils.openLink(activity, userAgreementLink)
                }

            // Same rule as the user-agreement link, applied to the clinic's personPolicyLink
            // field.
            val personalAgreementLink = defaultClinic?.personPolicyLink
            if (!personalAgreementLink.isNullOrBlank())
                ClickableText(
                    stringResource(R.string.user_privacy_policy_url_text),
                    Modifier
                        .padding(vertical = 5.dp)
                        .align(Alignment.CenterHorizontally),
                    TextAlign.Center,
                    TextDecoration.Underline,
                    13.sp
                ) {
                    IntentUtils.openLink(activity, personalAgreementLink)
                }
        }
    }
}
