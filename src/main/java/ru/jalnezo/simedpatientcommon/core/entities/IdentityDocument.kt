package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.core.api.requests.IdentityDocumentRequest
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * An identity document of a patient. org is the display name of the document type, docD the
 * issue date as "dd.MM.yyyy".
 */
class IdentityDocument(
    val docType: Int,
    org: String,
    docS: String,
    docN: String,
    docD: String,
    docOrg: String,
    docOrgCode: String?
) {
    val name: String = org
    val serial: String = docS
    val number: String = docN
    val date: String = docD
    val organization: String = docOrg
    val organizationCode: String? = docOrgCode

    /** The same document under another type name. */
    fun copy(name: String) = IdentityDocument(docType, name, serial, number, date, organization, organizationCode)

    /** The issue date as the digits typed in the edit form ("ddMMyyyy"). */
    fun dateString(): String = DateUtils.reformatDate(date, "dd.MM.yyyy", "ddMMyyyy")

    /** Text for the profile page, e.g. "Паспорт РФ 1234 567890, выдан 01.02.2010 ОВД ... (770-001)". */
    fun asString(): String = buildString {
        append(name)
        if (serial.isNotEmpty()) append(" ").append(serial)
        if (number.isNotEmpty()) append(" ").append(number)
        append(", выдан ").append(date)
        if (organization.isNotEmpty()) append(" ").append(organization)
        if (!organizationCode.isNullOrEmpty()) append(" (").append(organizationCode).append(")")
    }

    fun toRequest() = IdentityDocumentRequest(docType, serial, number, date, organization, organizationCode)
}
