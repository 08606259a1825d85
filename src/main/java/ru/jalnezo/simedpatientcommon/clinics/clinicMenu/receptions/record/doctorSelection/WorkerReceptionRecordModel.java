package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection;

import java.util.ArrayList;

import ru.jalnezo.simedpatientcommon.core.constants.WorkerPostType;

/**
 * Модель специалиста для записи на прием
 */
public class WorkerReceptionRecordModel {

    // Идентификатор
    public int id;
    // ФИО
    public String name;
    // Фото
    public String photo;

    // Должность
    public String postName;
    // Тип должности
    public int postType;
    // Описание
    public String desc;
    // Специализация
    public String specialization;
    // Квалификация
    public String qualification;
    // Список услуг
    public String services;
    // Признак только предоплаты
    public boolean onlyPrepaid;
    // Описание возраста пациентов, с которыми работает специалист
    public String workWith;
    // Признак приема взрослого в любом возрасте
    public boolean workWithAdult;
    // Признак приема детей от до указанных возрастов
    public boolean workWithPediatrician;
    // Поле возраста, - детей принимает от этого возраста
    public String workWithPediatricianFrom;
    // Поле возраста, - детей принимает до этого возраста
    public String workWithPediatricianTo;
    // Признак запрета отмены записи на прием
    public boolean denyRecordCancel;
    // Мобильные идентификаторы специалиста
    public ArrayList<Integer> DOCT_IDs;

    /**
     * The parameter order differs from the field order. postName and postType come last, after
     * DOCT_IDs, so callers must pass them positionally in that order.
     */
    public WorkerReceptionRecordModel(int id, String name,
                                      String photo, String desc, String specialization,
                                      String qualification, String services, boolean onlyPrepaid,
                                      String workWith, boolean workWithAdult, boolean workWithPediatrician,
                                      String workWithPediatricianFrom, String workWithPediatricianTo,
                                      boolean denyRecordCancel, ArrayList<Integer> DOCT_IDs, String postName,
                                      int postType) {
        this.id = id;
        this.name = name;
        this.photo = photo;
        this.desc = desc;
        this.specialization = specialization;
        this.qualification = qualification;
        this.services = services;
        this.onlyPrepaid = onlyPrepaid;
        this.workWith = workWith;
        this.workWithAdult = workWithAdult;
        this.workWithPediatrician = workWithPediatrician;
        this.workWithPediatricianFrom = workWithPediatricianFrom;
        this.workWithPediatricianTo = workWithPediatricianTo;
        this.denyRecordCancel = denyRecordCancel;
        // The list is stored by reference, so later changes to the caller's list show through this
        // model.
        this.DOCT_IDs = DOCT_IDs;
        this.postName = postName;
        this.postType = postType;
    }

    /**
     * Maps the raw postType code to the enum through its companion. What an unknown code yields is
     * decided by fromInt.
     */
    public WorkerPostType getWorkerPostType() {
        return WorkerPostType.Companion.fromInt(postType);
    }
}
