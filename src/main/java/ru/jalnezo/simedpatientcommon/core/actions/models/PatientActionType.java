package ru.jalnezo.simedpatientcommon.core.actions.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes are not contiguous (3, 4, 9–12 and 23–24 are unused), and requests and responses come in
 * adjacent pairs. Look codes up with valueOf(int), not by ordinal.
 */
public enum PatientActionType {
    /** Неизвестный тип */
    unknown(0),
    /** Запрос авторизации */
    authorization_request(1),
    /** Ответ авторизации */
    authorization_response(2),
    /** Запрос отмены записи на прием */
    cancel_record_request(5),
    /** Ответ отмены записи на прием */
    cancel_record_response(6),
    /** Запрос на получение медицинских данных пациента */
    get_medical_data_request(7),
    /** Ответ на получение медицинских данных пациента */
    get_medical_data_response(8),
    /** Запрос на подписание заключения по приему */
    sign_reception_document_request(13),
    /** Ответ подписания заключение по приему */
    sign_reception_document_response(14),
    /** Запрос подписания договора на платные услуги */
    sign_person_dogovor_request(15),
    /** Ответ подписания договора на платные услуги */
    sign_person_dogovor_response(16),
    /** Запрос заполнения данных паспорта для записи на услугу */
    send_identity_data_request(17),
    /** Ответ заполнения данных паспорта для записи на услугу */
    send_identity_data_response(18),
    /** Запрос заполнения данных полиса ДМС для записи на услугу */
    send_dms_policy_request(19),
    /** Ответ заполнения данных полиса ДМС для записи на услугу */
    send_dms_policy_response(20),
    /** Запрос на получение цены для записи на услугу */
    get_taxation_request(21),
    /** Ответ на получение цены для записи на услугу */
    get_taxation_response(22),
    /** Запрос подписания заявления отказа от ЕГИСЗ */
    sign_egisz_refusal_request(25),
    /** Ответ подписания заявления отказа от ЕГИСЗ */
    sign_egisz_refusal_response(26),
    /** Кастомные запросы */
    custom_action_request(1001),
    /** Кастомные ответы */
    custom_action_response(1002);

    private final int patientActionType;
    /**
     * Filled once in the static block below. If two constants ever shared a code, the later one
     * would overwrite the earlier in this map.
     */
    private static Map map = new HashMap<Integer, PatientActionType>();

    /**
     * Конструктор
     *
     * @param levelCode код типа действия
     */
    private PatientActionType(int levelCode) {
        this.patientActionType = levelCode;
    }

    static {
        for (PatientActionType patientActionType : PatientActionType.values()) {
            map.put(patientActionType.patientActionType, patientActionType);
        }
    }

    /**
     * Получить тип действия по значению
     *
     * @param patientActionType идентификатор типа действия
     * @return тип действия
     */
    public static PatientActionType valueOf(int patientActionType) {
        // Returns null for any code without a constant, for example 3 or 1000. The constant
        // unknown is returned only for code 0. This overload is separate from the enum's built-in
        // valueOf(String).
        return (PatientActionType) map.get(patientActionType);
    }

    /**
     * Получение кода типа действия
     *
     * @return код типа действия
     */
    public int getPatientActionTypeCode() {
        return this.patientActionType;
    }
}
