package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Wire form of IdentityDocument (IdentityDocument.toRequest()). docD is "dd.MM.yyyy".
 */
data class IdentityDocumentRequest(
    val docType: Int,
    val docS: String?,
    val docN: String?,
    val docD: String?,
    val docOrg: String?,
    val docOrgCode: String?
)
