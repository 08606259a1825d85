/*
 * Holds one authentication attempt for a patient at a clinic as mutable public fields. The
 * four-argument constructor fills the identifying fields, and callers assign the rest directly.
 * Equality and hashing rest on patientId, clinicId, phone, actionGUID and source. Two attempts
 * that differ only in id, time, outcome or message therefore count as equal.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.Objects;

public class    AuthenticationDataModel
{
    public int id;
    public String datetime;
    public int patientId;
    public int clinicId;
    public String phone;
    public String actionGUID;
    public boolean isFinished;
    public boolean isSuccess;
    public String message;
    public String source;

    public AuthenticationDataModel(){}
    public AuthenticationDataModel(int clinicId, int patientId, String phone, String actionGUID)
    {
        this.clinicId = clinicId;
        this.patientId = patientId;
        this.phone = phone;
        this.actionGUID = actionGUID;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AuthenticationDataModel that = (AuthenticationDataModel) o;
        // Compares the same five fields that hashCode hashes, so equal objects get equal hash
        // codes; Objects.equals accepts a null string as long as the other side is null too.
        return patientId == that.patientId && clinicId == that.clinicId && Objects.equals(phone, that.phone) && Objects.equals(actionGUID, that.actionGUID) && Objects.equals(source, that.source);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(phone, actionGUID, source, patientId, clinicId);
    }

    @Override
    public String toString()
    {
        return "AuthenticationDataModel{" +
                "id=" + id +
                ", datetime-" + datetime +
                ", clinicId-" + clinicId +
                ", patientId-" + patientId +
                ", source-" + source +
                ", phone-" + phone +
                ", isFinished-" + isFinished +
                ", isSuccess-" + isSuccess +
                ", actionGUID-" + actionGUID +
                ", message-" + message +
                '}';
    }
}
