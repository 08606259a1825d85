package ru.jalnezo.simedpatientcommon.core.constants

/**
 * Clinic options. The constant names are the option names the server sends and the keys stored in
 * CLINIC_SETTINGS, so they must not be renamed.
 */
enum class SettingType {
    AllowOnlinePayment,
    AllowRecordForAllClinic,
    AllowRecordWithoutServices,
    ConferenceLinkIntervalAvailability,
    DenyCancelReceptionRecordHourCount,
    InnIsMandatoryInTaxationRequests,
    MaxAgeForLegalPersonNeeded,
    PhoneValidationMode,
    RegisteringAdditionClients,
    RequireScrollToBottomContractForSigning,
    ShowOnlySeniorMedical,
    UseDMSPolicies,
    UseEDocumentSigning,
    UseExternalReviewSource,
    UseFeedBack,
    UseLongPersonContract,
    UseMainPatientCard,
    UseMedicalRecords,
    UseQuestionary,
    UseSendToEGISInfo,
    UseTaxationRequests
}
