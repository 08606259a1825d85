/*
 * Body of getPersonalAgreement; the person is given by name, birthdate and sex.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class PersonalAgreementRequest(
    val medorgId: Int,
    val surname: String,
    val name: String,
    val patronymic: String?,
    val birthdate: String,
    val sex: String
)
