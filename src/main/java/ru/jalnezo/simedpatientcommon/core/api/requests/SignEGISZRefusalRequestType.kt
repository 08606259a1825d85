/*
 * Maps each request kind to an integer type code and to a SignDocumentType.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType

enum class SignEGISZRefusalRequestType(val type: Int) {
    SignRefusal(1),
    SignAgreement(2);
    
    /**
     * The when has no else branch, so a new enum constant fails to compile until it is mapped
     * here.
     */
    fun toSignDocumentType(): SignDocumentType {
        return when (this) {
            SignEGISZRefusalRequestType.SignRefusal -> SignDocumentType.EGISZRefusal
            SignEGISZRefusalRequestType.SignAgreement -> SignDocumentType.EGISZConsent
        }
    }
}
