package ru.jalnezo.simedpatientcommon.core.entities

/**
 * A clinic (medical organization) with its legal data, document links and branches.
 */
data class MedOrganizationData(
    val allowAccess: Boolean,
    val medOrgId: Int,
    val name: String?,
    val legalName: String?,
    val legalAddress: String?,
    val phones: String?,
    val paymentRulesLink: String?,
    val paymentReturnRulesLink: String?,
    val personPolicyLink: String?,
    val privacyPolicyLink: String?,
    val personAgreementLink: String?,
    val userAgreementLink: String?,
    val clinicDocumentsLink: String?,
    val userDomain: String?,
    val ogrn: String?,
    val kpp: String?,
    val webSiteLink: String?,
    val telegram: String?,
    var branches: List<BranchDataModel>
) {
    /**
     * True when every field matches, branches compared in order with BranchDataModel.IsEquals.
     */
    fun isEquals(other: MedOrganizationData): Boolean =
        copy(branches = emptyList()) == other.copy(branches = emptyList()) &&
            branches.size == other.branches.size &&
            branches.indices.all { branches[it].IsEquals(other.branches[it]) }
}
