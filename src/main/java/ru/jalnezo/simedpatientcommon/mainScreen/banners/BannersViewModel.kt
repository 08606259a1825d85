/*
 * Decides whether the DMS, identity-document and taxation banners show, and exposes each as a
 * StateFlow that starts false. Each banner has a hidden flag, loaded in init from the persisted
 * global setting through BannerType, which hideBanner sets and may persist. updateBannerVisibility
 * checks settings and the local db first. It launches a network request on scope only when the db
 * does not settle the answer. Exceptions are caught per banner, each with its own fallback value.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetDMSPoliciesRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class BannersViewModel(application: Application) : BaseViewModel(application) {
    /**
     * This has no initializer, so init must assign it before any use.
     */
    private var isDMSBannerHidden: Boolean
    /**
     * This is read once at construction, and the DMS banner never shows while the option is off.
     */
    private val useDMSPolicies: Boolean =
        SettingsManager.getBooleanOption(application, SettingType.UseDMSPolicies)

    private val _showDMSBanner = MutableStateFlow(false)
    val showDMSBanner: StateFlow<Boolean> = _showDMSBanner.asStateFlow()


    private var isIDBannerHidden: Boolean

    private val _showIDBanner = MutableStateFlow(false)
    val showIDBanner: StateFlow<Boolean> = _showIDBanner.asStateFlow()


    private var isTaxBannerHidden: Boolean
    private val _showTaxBanner = MutableStateFlow(false)
    val showTaxBanner: StateFlow<Boolean> = _showTaxBanner.asStateFlow()

    private val useTaxation: Boolean =
        SettingsManager.getBooleanOption(application, SettingType.UseTaxationRequests)

    /**
     * Persisted global hides survive into new instances, while a non-global hideBanner lasts only
     * for this view model.
     */
    init {
        this.isDMSBannerHidden = BannerType.DMS.isBannerGloballyHidden(application)
        this.isIDBannerHidden = BannerType.IdentityDoc.isBannerGloballyHidden(application)
        this.isTaxBannerHidden = BannerType.Taxation.isBannerGloballyHidden(application)
    }

    fun updateBannerVisibility(user: UserDataModel) {

        // DMS

        if (!useDMSPolicies || isDMSBannerHidden) {
            _showDMSBanner.value = false
        } else {
            // Policies already stored locally mean no banner, and only an empty local list leads
            // to the server check.
            val userHasDMSPolicies = db.getDMSPolicies(user.PatientId).isNotEmpty()
            if (!userHasDMSPolicies) {
                scope.launch {
                    val showDmsBanner =
                        try {
                            val dmsPolicies = service.getUserDMSPolicies(
                                GetDMSPoliciesRequest(
                                    medorgId, getUserBarcode(user.PatientId),
                                    getMainUserPhone()
                                )
                            )
                            // The banner shows only when the server also returns an empty policy
                            // list.
                            dmsPolicies.dmsPolicies.isEmpty()
                        } catch (_: Exception) {
                            // Any exception leaves the DMS banner hidden.
                            false
                        }
                    // The hidden flag is re-read after the suspending call, so a hideBanner made
                    // during the request keeps the banner off.
                    _showDMSBanner.value = showDmsBanner && !isDMSBannerHidden
                }
            } else {
                _showDMSBanner.value = false
            }
        }

        // ID doc

        if (!isIDBannerHidden) {

            val mainUser = db.getMainUser()

            if (mainUser != null) {

                val identityDocument = db.getUserIdentityDocument(mainUser.PatientId)
                // A stored identity document, which is the first of the returned pair, suppresses
                // the banner.
                if (identityDocument.first != null) {
                    _showIDBanner.value = false
                } else {
                    // check user status
                    val isContractSigned =
                        db.getUserContractStatus(mainUser.PatientId).first == ActionStatus.Success
                    if (isContractSigned) {
                        _showIDBanner.value = false
                    } else
                        scope.launch {
                            val showIdBanner =
                                try {
                                    val cardInfo =
                                        service.getClientCardInfo(
                                            GetClientCardInfoRequest(
                                                medorgId,
                                                getMainUserBarcode(),
                                                getMainUserPhone()
                                            )
                                        )
                                    // The banner shows while the server reports the contract as
                                    // unsigned.
                                    !cardInfo.contractSigned
                                } catch (ex: Exception) {
                                    // Unlike the DMS case, a failed request here shows the ID
                                    // banner.
                                    true
                                }
                            _showIDBanner.value = showIdBanner && !isIDBannerHidden
                        }
                }
            }
        }

        // Taxation

        if (useTaxation && !isTaxBannerHidden)
            // The banner shows when no taxation requests are stored, and a db exception also shows
            // it. If the setting is off or the banner is hidden, the flow is left unchanged.
            _showTaxBanner.value = try {
                !db.hasTaxationRequests()
            } catch (_: Exception) {
                true
            }
    }

    /**
     * This hides a banner for this instance. When global is true, the hide is also persisted
     * through BannerType, so later instances read it back in init.
     */
    fun hideBanner(type: BannerType, global: Boolean) {

        if (global)
            type.setBannerGloballyHidden(getApplication())

        // Setting the flag stops later updateBannerVisibility calls and pending coroutines from
        // showing this banner again.
        when (type) {
            BannerType.DMS -> {
                isDMSBannerHidden = true
                _showDMSBanner.value = false
            }

            BannerType.IdentityDoc -> {
                isIDBannerHidden = true
                _showIDBanner.value = false
            }

            BannerType.Taxation -> {
                isTaxBannerHidden = true
                _showTaxBanner.value = false
            }
        }
    }
}
