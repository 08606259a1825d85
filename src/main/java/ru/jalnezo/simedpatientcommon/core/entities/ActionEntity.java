package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * A pending action from PATIENT_ACTION. objectID is the object the action refers to, e.g. the
 * reception record GUID of a cancel request.
 */
public class ActionEntity {
    public int actionType;
    public String guid;
    public String objectID;
    public int clinicPatientId;
}
