/*
 * Maps numeric identity-document codes to enum entries and their string-resource labels, and gives
 * a fixed display order for pickers. Both lookups scan entries linearly and return null when no
 * entry has the given code, so callers must handle unknown codes themselves.
 */
package ru.jalnezo.simedpatientcommon.core.constants

import androidx.annotation.StringRes
import ru.jalnezo.simedpatientcommon.R

/**
 * num is the numeric document code; the codes are sparse, so values such as 5 or 11 match no
 * entry.
 */
enum class IdentityDocumentType(val num: Int, val textId: Int) {
    BirthCertificate(num = 3, textId = R.string.id_birth_crt),
    OfficerID(num = 4, textId = R.string.id_officer_id), // Удостоверение личности офицера
    MinMorFlotPassport(num = 6, textId = R.string.id_minmorflot),
    ForeignPassport(num = 10, textId = R.string.id_foreign_passport),
    ResidentCardRF(num = 12, textId = R.string.id_resident_card),
    RefugeID(num = 13, textId = R.string.id_refuge_id),
    TemporaryIdentityCardRF(num = 14, textId = R.string.id_temporary_id),
    TemporaryResidencePermitRF(num = 15, textId = R.string.id_temporary_residence), // Вид на жительство – временный
    CertificateGrantingTemporaryAsylum(num = 18, textId = R.string.id_temporary_asylum), // Свидетельство на временное убежище
    PassportRF(num = 21, textId = R.string.id_passport), // Паспорт РФ
    InternationalPassportRF(num = 22, textId = R.string.id_international_passport),
    ForeignBirthCertificate(num = 23, textId = R.string.id_foreign_birth_crt),
    MilitaryID(num = 24, textId = R.string.id_military_id), // Военный билет
    SailorPassport(num = 26, textId = R.string.id_sailor_passport), // Паспорт моряка
    ReserveOfficerID(num = 27, textId = R.string.id_reserve_officer_id), // Удостоверение личности офицера запаса
    ForeignResidentCard(num = 62, textId = R.string.id_foreign_resident_card),
    ;

    companion object {
        /**
         * Returns the label resource for a code, e.g. 21 yields R.string.id_passport; an unknown
         * code yields null rather than a default.
         */
        @StringRes
        @JvmStatic
        fun getTextId(value: Int) = entries.firstOrNull { it.num == value }?.textId

        /**
         * Picker order for all sixteen entries: Russian passports first, then birth, foreign and
         * residence documents, with officer, military and seafarer documents last.
         */
        val sortedOptions = listOf(
            PassportRF,
            InternationalPassportRF,
            BirthCertificate,
            ForeignPassport,
            ForeignBirthCertificate,
            ForeignResidentCard,
            CertificateGrantingTemporaryAsylum,
            TemporaryResidencePermitRF,
            TemporaryIdentityCardRF,
            RefugeID,
            ResidentCardRF,
            OfficerID,
            ReserveOfficerID,
            MilitaryID,
            SailorPassport,
            MinMorFlotPassport
        )

        /**
         * Same lookup as getTextId, but returns the entry itself.
         */
        @JvmStatic
        fun getTypeById(id: Int) = entries.firstOrNull { it.num == id }
    }
}
