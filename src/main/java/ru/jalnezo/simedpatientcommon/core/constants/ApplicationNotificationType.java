package ru.jalnezo.simedpatientcommon.core.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Список возможных отображений сообщения
 */
public enum ApplicationNotificationType {
    /** Неизвестное значение */
    unknown(0),
    /** Запись на прием */
    reception_record(1),
    /** Сообщение об ошибке */
    SiMedMobileProblem(2),
    /** Распределение медицинских данных */
    emr_documents(3),
    /** Уведомление */
    notification(100),
    /** Уведомление с исполняемым действием */
    Action(101),
    /** Уведомление о готовности документа со страницы пр. приема */
    DocumentForReview(103),
    /** Уведомление о записи на прием */
    ReceptionRecordReminder(104),
    /** Уведомление о готовности документа со страницы пр. приема для ПИ */
    DocumentForReviewAdvanced(105);

    /** Идентификатор типа отображаемого элемента интерфейса */
    private final int applicationTargetViewType;
    /**
     * Keyed by type code and built once when the enum class loads.
     */
    private static final Map<Integer, ApplicationNotificationType> map = new HashMap<>();

    static {
        for (ApplicationNotificationType applicationNotificationType : ApplicationNotificationType.values()) {
            map.put(applicationNotificationType.applicationTargetViewType, applicationNotificationType);
        }
    }

    /**
     * Получение типа отображаемого окна по числовому идентификатору
     *
     * @param value идентификатор типа отображаемого окна
     * @return идентификатор отображаемого окна
     */
    public static ApplicationNotificationType getValue(int value) {
        // Returns null for an unmapped code such as 4 or 102, not unknown.
        return map.get(value);
    }

    /**
     * Получение типа отображаемого окна по строковому представлению числового идентификатора
     *
     * @param value идентификатор типа отображаемого окна
     * @return идентификатор отображаемого окна
     */
    public static ApplicationNotificationType getValue(String value) {
        // Integer.parseInt throws NumberFormatException for null, empty or non-numeric input.
        // Spaces are not trimmed, so " 1" also fails.
        return map.get(Integer.parseInt(value));
    }

    private ApplicationNotificationType(int levelCode) {
        this.applicationTargetViewType = levelCode;
    }

    /**
     * Получение идентификатора типа уведомления
     *
     * @return идентификатор типа уведомления
     */
    public int getTypeCode() {
        return this.applicationTargetViewType;
    }
}
