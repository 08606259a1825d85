package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

/**
 * The patient's review of a reception; a null rating means there is no review.
 */
public class Review {
    public Integer rating;
    public String review;
    public String date;
}
