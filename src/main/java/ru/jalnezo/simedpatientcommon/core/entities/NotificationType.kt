package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Kind of a local notification. The names are stored in NOTIFICATION.notification_type and the
 * ordinals travel in intents, so constants must not be renamed or reordered.
 */
enum class NotificationType {
    Notification,
    Mailing,
    ReceptionRecord,
    SiMedMobileProblem,
    DocumentForReviewAdvanced,
    MedicalRecord,
    SignContractResult,
    SignReceptionDocumentResult,
    TaxationRequestResult,
    AuthorizationResult
}
