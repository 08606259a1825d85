/*
 * Declares the Retrofit methods for each server call, grouped by area: auth, profile, catalogue,
 * records, files, questionnaires, notifications, feedback, promotions, taxation, insurance and
 * settings. Every method except getToken is a suspend function. Those suspend functions return the
 * decoded body, or nothing, and Retrofit throws HttpException on a non-2xx status. checkToken is
 * the exception: it returns the raw Response so the caller can read the status code. Calls without
 * the none header need a token from getToken or getTokenAsync first. Several calls return only an
 * ActionGUID, so the server handles them as actions whose outcome is not in this reply.
 */
package ru.jalnezo.simedpatientcommon.core.api

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQDataModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo
import ru.jalnezo.simedpatientcommon.core.api.requests.*
import ru.jalnezo.simedpatientcommon.core.api.responses.*
import ru.jalnezo.simedpatientcommon.core.entities.ActionGUID
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.entities.PromotionContentItem
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel
import ru.jalnezo.simedpatientcommon.core.entities.UserRecords
import ru.jalnezo.simedpatientcommon.notifications.models.Message

/**
 * The server API. Paths come from ApiPaths, which the stubs server shares. AuthInterceptor adds the
 * Bearer token; "Authorization: none" marks calls sent without it (token and anonymous phone
 * registration or password reset). Bodies and replies are Gson JSON whose keys are the field names.
 */
interface ApiService {

    // --- auth, registration, one-time codes ---

    @Headers("Authorization: none")
    @FormUrlEncoded
    @POST(ApiPaths.GET_TOKEN)
    fun getToken(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("grant_type") grantType: String = "password"
    ): Call<TokenModel>

    /**
     * Sends the same form fields as getToken to its own path, but suspends and throws on failure
     * instead of returning a Call.
     */
    @Headers("Authorization: none")
    @FormUrlEncoded
    @POST(ApiPaths.GET_TOKEN_ASYNC)
    suspend fun getTokenAsync(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("grant_type") grantType: String = "password"
    ): TokenModel

    // Only the status code is read: 401 means the token is invalid.
    @GET(ApiPaths.CHECK_TOKEN)
    suspend fun checkToken(): Response<Unit>

    /**
     * First step of phone registration; registerPhoneConfirm then checks the code it triggers.
     */
    @Headers("Authorization: none")
    @POST(ApiPaths.REGISTER_PHONE_REQUEST)
    suspend fun registerPhoneRequest(@Body request: PhoneConfirmationRequest): PhoneConfirmationResponse

    // HTTP 401 means a wrong code.
    @Headers("Authorization: none")
    @POST(ApiPaths.REGISTER_PHONE_CONFIRM)
    suspend fun registerPhoneConfirm(@Body request: CodeConfirmationRequest): CodeConfirmationResponse

    /**
     * First step of password reset; resetPasswordConfirm then submits the received code.
     */
    @Headers("Authorization: none")
    @POST(ApiPaths.RESET_PASSWORD_REQUEST)
    suspend fun resetPasswordRequest(@Body request: ForgotPasswordRequest): CodeRequestResponse

    /**
     * Second step of password reset: the phone, the received code and phonePrefix go together.
     */
    @Headers("Authorization: none")
    @POST(ApiPaths.RESET_PASSWORD_CONFIRM)
    suspend fun resetPasswordConfirm(@Body request: ConfirmForgotPasswordRequest): ConfirmForgotPasswordResponse

    /**
     * First step of account deletion; unlike password reset, it is sent with the user's token.
     */
    @POST(ApiPaths.DELETE_USER_REQUEST)
    suspend fun deleteUserRequest(@Body request: DeleteUserRequest): CodeRequestResponse

    // HTTP 403 means a wrong code.
    @POST(ApiPaths.DELETE_USER_CONFIRM)
    suspend fun deleteUserConfirm(@Body request: ConfirmDeleteUserRequest)

    /**
     * Asks for a signing code; sendSignDocumentConfirmationCode then submits that code.
     */
    @POST(ApiPaths.REQUEST_SIGN_DOCUMENT_CONFIRMATION_CODE)
    suspend fun requestSignDocumentConfirmationCode(@Body request: SignDocumentRequest): CodeRequestResponse

    /**
     * Submits the signing code; the reply is only a SuccessResponse.
     */
    @POST(ApiPaths.SEND_SIGN_DOCUMENT_CONFIRMATION_CODE)
    suspend fun sendSignDocumentConfirmationCode(@Body request: SignDocumentConfirmationRequest): SuccessResponse

    /**
     * Sends the patient's data for a new authorization at a clinic; the request's branchId may be
     * null.
     */
    @POST(ApiPaths.NEW_AUTHORIZATION)
    suspend fun newAuthorization(@Body request: PatientAuthorizationRequest): PatientAuthorizationResponse

    /**
     * The body is the ActionGUID object itself, with no request wrapper around it.
     */
    @POST(ApiPaths.CHECK_AUTHORIZATION)
    suspend fun checkAuthorization(@Body guid: ActionGUID): CheckAuthorizationResponse

    // --- user, profile, contracts ---

    @POST(ApiPaths.GET_CLIENT_CARD_INFO)
    suspend fun getClientCardInfo(@Body request: GetClientCardInfoRequest): GetClientCardInfoResponse

    /**
     * First step of email confirmation; confirmEmail completes it.
     */
    @POST(ApiPaths.SEND_EMAIL)
    suspend fun sendEmail(@Body request: SendEmailRequest): SuccessResponse

    /**
     * Second step of email confirmation; the reply is a SuccessResponse.
     */
    @POST(ApiPaths.CONFIRM_EMAIL)
    suspend fun confirmEmail(@Body request: ConfirmEmailRequest): SuccessResponse

    // Invalid data is answered with HTTP 400 and an ErrorMessage body.
    @POST(ApiPaths.SEND_CLIENT_IDENTITY_DATA)
    suspend fun sendClientIdentityData(@Body request: SendIdentityDataRequest): ActionGUID

    /**
     * Fetches the agreement document for a person given by name, birthdate and sex.
     */
    @POST(ApiPaths.GET_PERSONAL_AGREEMENT)
    suspend fun getPersonalAgreement(@Body request: PersonalAgreementRequest): DocumentResponse

    /**
     * Fetches the contract document; signPersonContract then signs it.
     */
    @POST(ApiPaths.REQUEST_PERSON_CONTRACT)
    suspend fun requestPersonContract(@Body request: PersonContractRequest): DocumentResponse

    /**
     * Signing is handled as a server action, so only an ActionGUID comes back.
     */
    @POST(ApiPaths.SIGN_PERSON_CONTRACT)
    suspend fun signPersonContract(@Body request: SignPersonDogovorRequest): ActionGUID

    /**
     * Fetches the document chosen by the request's requestType: refusal or agreement.
     */
    @POST(ApiPaths.REQUEST_EGISZCONTRACT)
    suspend fun requestEGISZContract(@Body request: EGISZRefusalRequest): DocumentResponse

    /**
     * Signing is handled as a server action; the reply is an ActionGUID, not the outcome.
     */
    @POST(ApiPaths.SIGN_EGISZCONTRACT)
    suspend fun signEGISZContract(@Body request: SignEGISZRefusalRequest): ActionGUID

    // --- clinic, catalogue, schedule ---

    @POST(ApiPaths.GET_MOBILE_APP_DATA)
    suspend fun getMobileAppData(@Body request: GetMobileAppDataRequest): GetMobileAppDataResponse

    /**
     * Returns the clinic's workers, filtered by the request's branchId.
     */
    @POST(ApiPaths.GET_WORKERS)
    suspend fun getWorkers(@Body request: MedorgInfoRequest): GetWorkersResponse

    /**
     * Returns the whole service list of one clinic; the clinic id goes in the query.
     */
    @GET(ApiPaths.GET_ALL_SERVICES)
    suspend fun getAllServices(@Query("medorgId") medorgId: Int): List<ServiceModel>

    /**
     * Filters left out by the caller are still sent, as 0 in the query string.
     */
    @GET(ApiPaths.GET_SPECIALITIES)
    suspend fun getSpecialities(
        @Query("medorgId") medorgId: Int,
        @Query("branchId") branchId: Int = 0,
        @Query("receptionKind") receptionKind: Int = 0,
        @Query("serviceKind") serviceKind: Int = 0
    ): List<DoctorModel>

    /**
     * Looks up several entries at once by the request's doctorIds list.
     */
    @POST(ApiPaths.GET_SPECIALITIES_INFO)
    suspend fun getSpecialitiesInfo(@Body request: GetSpecialitiesRequest): GetSpecialitiesResponse

    /**
     * Returns the clinic's service kinds; getWorkerServiceKinds is the per-worker version.
     */
    @GET(ApiPaths.GET_SERVICE_KINDS)
    suspend fun getServiceKinds(@Query("medorgId") medorgId: Int): List<ServiceKind>

    /**
     * Returns the service kinds for one worker of the clinic.
     */
    @GET(ApiPaths.GET_WORKER_SERVICE_KINDS)
    suspend fun getWorkerServiceKinds(
        @Query("medorgId") medorgId: Int,
        @Query("workerId") workerId: Int
    ): List<ServiceKind>

    /**
     * Returns one worker, in the same model the worker lists use.
     */
    @GET(ApiPaths.GET_WORKER)
    suspend fun getWorker(
        @Query("medorgId") medorgId: Int,
        @Query("workerId") workerId: Int
    ): WorkerReceptionRecordModel

    // A 0 branch, worker, reception kind or service kind means any.
    @GET(ApiPaths.GET_SERVICES)
    suspend fun getServices(
        @Query("medorgId") medorgId: Int,
        @Query("doctId") doctId: Int,
        @Query("branchId") branchId: Int = 0,
        @Query("workerId") workerId: Int = 0,
        @Query("receptionKind") receptionKind: Int = 0,
        @Query("serviceKind") serviceKind: Int = 0
    ): List<ServiceModel>

    /**
     * None of the three query values has a default, so each must be given.
     */
    @GET(ApiPaths.GET_BRANCHES_FOR_DOCTOR)
    suspend fun getBranchesForDoctor(
        @Query("medorgId") medorgId: Int,
        @Query("doctorId") doctorId: Int,
        @Query("receptionKind") receptionKind: Int
    ): List<BranchReceptionRecordModel>

    /**
     * Returns workers for a branch, doctorId and reception kind; all four values must be given.
     */
    @GET(ApiPaths.GET_WORKERS_IN_CLINIC)
    suspend fun getWorkersInClinic(
        @Query("medorgId") medorgId: Int,
        @Query("branchId") branchId: Int,
        @Query("doctorId") doctorId: Int,
        @Query("receptionKind") receptionKind: Int
    ): List<WorkerReceptionRecordModel>

    /**
     * Returns the workers for the request's services; the filter goes in a POST body.
     */
    @POST(ApiPaths.GET_WORKERS_FOR_SERVICE)
    suspend fun getWorkersForService(@Body request: GetAllMedicForServiceRequest): List<WorkerReceptionRecordModel>

    /**
     * Returns the first free day for the worker and the services in the request.
     */
    @POST(ApiPaths.GET_FIRST_FREE_DAY_FOR_WORKER_AND_SERVICES)
    suspend fun getFirstFreeDayForWorkerAndServices(
        @Body request: FreeDaysAllMedicByWorkersForServicesRequest
    ): FreeDaysResponse

    /**
     * Returns one worker's time cells between the request's startDate and endDate.
     */
    @POST(ApiPaths.GET_WORKER_CELLS_FOR_SERVICES)
    suspend fun getWorkerCellsForServices(@Body request: GetWorkerCellsForServicesRequest): GetWorkerCellsResponse

    // --- records, orders, payments ---

    @POST(ApiPaths.GET_USER_RECORDS)
    suspend fun getUserRecords(@Body request: ReceptionRecordsRequest): UserRecords

    /**
     * Overloaded by argument type: passing a ReceptionRecordRequest selects this path.
     */
    @POST(ApiPaths.GET_USER_RECEPTION_RECORD)
    suspend fun getUserReceptionRecord(@Body request: ReceptionRecordRequest): ReceptionRecord

    /**
     * Same name, other path: passing a ReceptionRecordByDocumentRequest selects this one.
     */
    @POST(ApiPaths.GET_USER_RECEPTION_RECORD_BY_DOCUMENT)
    suspend fun getUserReceptionRecord(@Body request: ReceptionRecordByDocumentRequest): ReceptionRecord

    /**
     * Sends branch, worker, date and each service's count and price to build a basket.
     */
    @POST(ApiPaths.PREPARE_RECEPTION_BASKET)
    suspend fun prepareReceptionBasket(@Body request: PrepareInternetEntryBasketRequest): PrepareInternetEntryBasketResponse

    // The services the ticked ones require in addition (additionServices), asked before the worker or date step.
    @POST(ApiPaths.PREPARE_INTERNET_ENTRY_SERVICES)
    suspend fun prepareInternetEntryServices(@Body request: PrepareInternetEntryServicesRequest): PrepareInternetEntryServicesResponse

    /**
     * Creates the record; createWebOrder can later refer to that record by its idr.
     */
    @POST(ApiPaths.CREATE_RECORD)
    suspend fun createRecord(@Body request: CreateInternetRecordRequest): CreateInternetRecordResponse

    /**
     * Confirms the record given by guid, using the chosen paymentType code.
     */
    @POST(ApiPaths.CONFIRM_RECORD)
    suspend fun confirmRecord(@Body request: ConfirmRecordMobileRequest): ConfirmRecordMobileResponse

    /**
     * Cancellation is handled as a server action; only its ActionGUID returns here.
     */
    @POST(ApiPaths.CANCEL_RECEPTION)
    suspend fun cancelReception(@Body request: CancelRecordRequest): ActionGUID

    /**
     * No reply body is read, so a failure shows up only as a thrown HttpException.
     */
    @POST(ApiPaths.SET_RECEPTION_REVIEW)
    suspend fun setReceptionReview(@Body request: SetReviewRequest)

    /**
     * Creates an order for the record given by recordGUID; the response type is the same as
     * createWebOrder's.
     */
    @POST(ApiPaths.CREATE_RECEPTION_ORDER)
    suspend fun createReceptionOrder(@Body request: CreateOrderRequest): CreateOrderResponse

    /**
     * Creates an order keyed by the record's idr instead of a GUID.
     */
    @POST(ApiPaths.CREATE_WEB_ORDER)
    suspend fun createWebOrder(@Body request: IRCreateOrderRequest): CreateOrderResponse

    /**
     * Signing is handled as a server action; the caller gets back an ActionGUID.
     */
    @POST(ApiPaths.SIGN_RECEPTION_DOCUMENT)
    suspend fun signReceptionDocument(@Body request: SignReceptionDocumentRequest): ActionGUID

    // --- files ---

    // HTTP 404 means the file is gone.
    @POST(ApiPaths.GET_TRANSFER_DATA)
    suspend fun getTransferData(@Body request: GetTransferDataRequest): GetTransferDataResponse

    /**
     * Deletes every file listed in guids in one call; no body comes back.
     */
    @POST(ApiPaths.DELETE_TRANSFER_DATA)
    suspend fun deleteTransferData(@Body request: DeleteTransferDataRequest)

    // Requests a visit's extract; the documents come back as action get_medical_data_response.
    @POST(ApiPaths.GET_MEDICAL_DATA)
    suspend fun getMedicalData(@Body request: MedicalDataRequest): ActionGUID

    // --- questionnaires ---

    @POST(ApiPaths.GET_QUESTIONNAIRES_LIST)
    suspend fun getQuestionnairesList(@Body request: QuestionnairesListRequest): QuestionnairesListResponse

    /**
     * Returns the completed forms for the clinic, barcode and phone, with no record filter.
     */
    @POST(ApiPaths.GET_COMPLETED_FORMS)
    suspend fun getCompletedForms(@Body request: CompletedFormsRequest): CompletedFormsResponse

    /**
     * Returns questionnaires for one reception; the request's recordGUID may be null.
     */
    @POST(ApiPaths.GET_QUESTIONNAIRES_LIST_FOR_RECEPTION)
    suspend fun getQuestionnairesListForReception(
        @Body request: QuestionnairesListForReceptionRequest
    ): QuestionnairesListForReceptionResponse

    /**
     * Returns completed forms for one reception; the request's recordGUID may be null.
     */
    @POST(ApiPaths.GET_COMPLETED_FORMS_FOR_RECEPTION)
    suspend fun getCompletedFormsForReception(
        @Body request: CompletedFormsForReceptionRequest
    ): CompletedFormsForReceptionResponse

    /**
     * Returns one completed form, selected by its guid.
     */
    @POST(ApiPaths.GET_COMPLETED_FORM)
    suspend fun getCompletedForm(@Body request: CompletedFormRequest): CompletedFormResponse

    // --- notifications, app data, actions ---

    @POST(ApiPaths.GET_NOTIFICATIONS)
    suspend fun getNotifications(@Body request: GetMessagesRequest): GetMessagesResponse

    /**
     * Returns a single notification, selected by messageId.
     */
    @POST(ApiPaths.GET_NOTIFICATION)
    suspend fun getNotification(@Body request: GetMessageRequest): Message

    /**
     * Marks the listed message ids as read; nothing is returned.
     */
    @POST(ApiPaths.MARK_NOTIFICATION_AS_READ)
    suspend fun markNotificationAsRead(@Body request: MarkMessagesAsReadedRequest)

    /**
     * Deletes the notifications whose ids are listed in the request.
     */
    @POST(ApiPaths.DELETE_NOTIFICATIONS)
    suspend fun deleteNotifications(@Body request: DeleteMessagesRequest)

    /**
     * Reports that the user opened the record screen from a message.
     */
    @POST(ApiPaths.ON_GO_TO_RECORD_FROM_MESSAGE)
    suspend fun onGoToRecordFromMessage(@Body request: OnGoToRecordFromMessageRequest)

    /**
     * Reports a record created from a message, linking messageId to recordIdr.
     */
    @POST(ApiPaths.ON_CREATE_RECORD_FROM_MESSAGE)
    suspend fun onCreateRecordFromMessage(@Body request: OnCreateRecordFromMessageRequest)

    /**
     * Sends the patient's reply to a visit confirmation request; no body comes back.
     */
    @POST(ApiPaths.USER_CONFIRM_RECORD)
    suspend fun userConfirmRecord(@Body request: ConfirmRecordRequest)

    /**
     * Reads an object by objectId and applicationId; addToAppData writes that object.
     */
    @POST(ApiPaths.GET_FROM_APP_DATA)
    suspend fun getFromAppData(@Body request: GetFromAppDataRequest): AppDataResponse

    /**
     * Stores content under objectId and applicationId; content may be null.
     */
    @POST(ApiPaths.ADD_TO_APP_DATA)
    suspend fun addToAppData(@Body request: AddToAppDataRequest)

    /**
     * Registers the device for the user; no reply body is read.
     */
    @POST(ApiPaths.REGISTER_DEVICE)
    suspend fun registerDevice(@Body request: RegisterDeviceRequest)

    /**
     * Fetches the server actions for the user named in the request.
     */
    @POST(ApiPaths.CHECK_ACTIONS)
    suspend fun checkActions(@Body request: CheckActionsForMobileRequest): CheckActionsForMobileResponse

    // --- feedback, FAQ ---

    @GET(ApiPaths.GET_FAQ)
    suspend fun getFAQ(@Query("medorgId") medorgId: Int): FAQDataModel

    /**
     * Returns a clinic's feedback categories; a category's id goes into createFeedbackProblem.
     */
    @GET(ApiPaths.GET_FEEDBACK_CATEGORIES)
    suspend fun getFeedbackCategories(@Query("medorgId") medorgId: Int): List<ProblemCategory>

    /**
     * Returns the short list of the user's problems; getProblemInfo gives one problem in full.
     */
    @POST(ApiPaths.GET_PROBLEMS_SHORT_LIST)
    suspend fun getProblemsShortList(@Body request: GetProblemsListRequest): GetProblemsListResponse

    /**
     * Returns one full problem, selected by its Long problemId.
     */
    @POST(ApiPaths.GET_PROBLEM_INFO)
    suspend fun getProblemInfo(@Body request: GetProblemRequest): ProblemInfo

    /**
     * Opens a problem under categoryId with a topic; addFeedbackMessage then adds messages to it.
     */
    @POST(ApiPaths.CREATE_FEEDBACK_PROBLEM)
    suspend fun createFeedbackProblem(@Body request: CreateProblemRequest): CreateProblemResponse

    /**
     * Adds a text or image message; contentType defaults to Text.
     */
    @POST(ApiPaths.ADD_FEEDBACK_MESSAGE)
    suspend fun addFeedbackMessage(@Body request: AddMessageToProblemRequest): AddMessageToProblemResponse

    /**
     * Marks one feedback message as read, selected by its Long id.
     */
    @POST(ApiPaths.MARK_FEEDBACK_MESSAGE_AS_READ)
    suspend fun markFeedbackMessageAsRead(@Body request: MarkMessageAsReadedRequest)

    /**
     * Returns one feedback chat message, selected by messageId.
     */
    @POST(ApiPaths.GET_PROBLEM_MESSAGE)
    suspend fun getProblemMessage(@Body request: GetProblemMessageRequest): ChatMessage

    // --- promotions ---

    @POST(ApiPaths.GET_PROMOTIONS)
    suspend fun getPromotions(@Body request: GetPromotionsRequest): GetPromotionsResponse

    /**
     * Returns one promotion, selected by id.
     */
    @POST(ApiPaths.GET_PROMOTION)
    suspend fun getPromotion(@Body request: GetPromotionRequest): Promotion

    /**
     * Returns one content item of a promotion, selected by contentId.
     */
    @POST(ApiPaths.GET_PROMOTION_CONTENT_ITEM)
    suspend fun getPromotionContentItem(@Body request: GetPromotionContentItemRequest): PromotionContentItem

    /**
     * Reports that a promotion was shown; nothing is returned.
     */
    @POST(ApiPaths.ON_SHOW_PROMOTION)
    suspend fun onShowPromotion(@Body request: OnShowPromotionRequest)

    /**
     * Reports a move from a promotion to the record screen.
     */
    @POST(ApiPaths.ON_GO_TO_RECORD_FROM_PROMOTION)
    suspend fun onGoToRecordFromPromotion(@Body request: OnGoToRecordFromPromotionRequest)

    /**
     * Reports a record created from a promotion, linking promoId to recordIdr.
     */
    @POST(ApiPaths.ON_CREATE_RECORD_FROM_PROMOTION)
    suspend fun onCreateRecordFromPromotion(@Body request: OnCreateRecordFromPromotionRequest)

    // --- taxation certificates ---

    @POST(ApiPaths.GET_TAXATION)
    suspend fun getTaxation(@Body request: GetTaxationRequest): ActionGUID

    // --- DMS policies, insurers ---

    @POST(ApiPaths.GET_INSURANCE_ORGANIZATIONS)
    suspend fun getInsuranceOrganizations(
        @Body request: GetInsuranceOrganizationsRequest
    ): GetInsuranceOrganizationsResponse

    /**
     * Returns the DMS policies for the given barcode.
     */
    @POST(ApiPaths.GET_USER_DMSPOLICIES)
    suspend fun getUserDMSPolicies(@Body request: GetDMSPoliciesRequest): GetDMSPoliciesResponse

    /**
     * Checks whether a policy is active on the date string given in the request.
     */
    @POST(ApiPaths.CHECK_ACTIVE_DMSPOLICY)
    suspend fun checkActiveDMSPolicy(@Body request: HasActiveDMSPolicyRequest): HasActiveDMSPolicyResponse

    /**
     * Sending a policy is handled as a server action; only an ActionGUID is returned.
     */
    @POST(ApiPaths.SEND_DMSPOLICY)
    suspend fun sendDMSPolicy(@Body request: SendDMSPolicyRequest): ActionGUID

    // --- settings, log ---

    @POST(ApiPaths.GET_OPTIONS)
    suspend fun getOptions(@Body request: GetOptionsRequest): GetOptionsResponse

    /**
     * Writes a log entry on the server; nothing is read back.
     */
    @POST(ApiPaths.ADD_TO_LOG)
    suspend fun addToLog(@Body request: AddToLogRequest)
}
