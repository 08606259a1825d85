package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * A CLINIC_PATIENT row: the patient's card barcode in one clinic.
 */
public class Clinic_PatientDataModel {
    public int Id;
    public int ClinicId;
    public int PatientId;
    public String Barcode;
}
