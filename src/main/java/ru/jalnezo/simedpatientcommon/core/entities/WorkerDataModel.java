/*
 * Holds one medical worker's profile as public fields filled by the caller, and turns them into
 * display values: a full name, a short name with initials, and a photo Bitmap. GetLogo decodes the
 * Base64 photo and falls back to the bundled profile drawable when there is no photo or decoding
 * throws. equals and hashCode compare profile data rather than identity, so two copies of the same
 * worker match even when their id, branch list or doctor list differ.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.constants.WorkerPostType;

public class WorkerDataModel {

    public int id;
    public int medorgId;
    public int workerId;
    public String surname;
    public String name;
    public String patronimic;
    public String photo;
    public String description;
    public String qualification;
    public String specialization;
    public String postName;
    public int postType;
    public String experience;
    public boolean workWithAdult;
    public List<Integer> branchIDs;
    public String workWithPediatricianFrom;
    public String workWithPediatricianTo;
    public boolean workWithPediatrician;
    public boolean recordPrepaidOnly;
    public boolean denyRecordCancel;
    public String workWith;
    public String services;
    public List<DoctorModel> doctors;
    /**
     * Kept private behind getFreeDay and setFreeDay, unlike the other fields; freeDayChecked is a
     * separate flag that starts false.
     */
    private String freeDay;
    public boolean freeDayChecked = false;

    /**
     * Null name parts are skipped with their space, but an empty name still adds a trailing space.
     * Surname S, name N, patronimic P gives "S N P", and a null surname prints as "null".
     */
    public String GetFIO() {
        return surname + (name == null ? "" : " " + name) + (patronimic == null ? "" : " " + patronimic);
    }

    public String getInitials() {
        // Both null and empty parts are skipped, and only the first character of each part is
        // kept, so S, N, P gives "S N. P.".
        return surname + (name == null || name.isEmpty() ? "" : " " + name.charAt(0) + ".") + (patronimic == null || patronimic.isEmpty() ? "" : " " + patronimic.charAt(0) + ".");
    }

    public Bitmap GetLogo(Context context, boolean fullQuality) {
        Bitmap bitmapLogo = null;
        if (photo != null && !photo.isEmpty()) {

            String imageData = photo;
            // A photo with a prefix before a comma, such as a data URI header, keeps only the text
            // after the first comma; a photo without a comma is decoded whole.
            if (photo.contains(",")) {
                imageData = photo.split(",")[1];
            }

            try {
                // Invalid Base64 throws IllegalArgumentException, which the catch below turns into
                // the placeholder image.
                byte[] decodedString = Base64.decode(imageData, Base64.DEFAULT);
                System.gc();

                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 4 scales width and height to a quarter, so a 400x400 photo decodes
                // as 100x100, about a sixteenth of the memory.
                if (fullQuality) {
                    options.inSampleSize = 1;
                } else
                    options.inSampleSize = 4;

                // BitmapFactory returns null rather than throwing when the bytes are not a
                // decodable image, so the method can return null.
                bitmapLogo = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedString), null, options);
            } catch (Exception e) {
                Log.e("WorkerDataModel", "Не удалось отобразить лого врача");
                bitmapLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
            }

        } else {
            bitmapLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
        }

        return bitmapLogo;
    }

    public String getFreeDay() {
        return freeDay;
    }

    public void setFreeDay(String freeDay) {
        this.freeDay = freeDay;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkerDataModel that = (WorkerDataModel) o;
        // id, branchIDs, doctors, services, freeDay and freeDayChecked are left out, so records
        // that differ only in those fields are equal.
        return medorgId == that.medorgId &&
                workerId == that.workerId &&
                Objects.equals(surname, that.surname) &&
                Objects.equals(name, that.name) &&
                Objects.equals(patronimic, that.patronimic) &&
                Objects.equals(photo, that.photo) &&
                Objects.equals(description, that.description) &&
                Objects.equals(specialization, that.specialization) &&
                Objects.equals(qualification, that.qualification) &&
                Objects.equals(workWith, that.workWith) &&
                workWithAdult == that.workWithAdult &&
                workWithPediatrician == that.workWithPediatrician &&
                Objects.equals(workWithPediatricianFrom, that.workWithPediatricianFrom) &&
                Objects.equals(workWithPediatricianTo, that.workWithPediatricianTo) &&
                recordPrepaidOnly == that.recordPrepaidOnly &&
                denyRecordCancel == that.denyRecordCancel &&
                Objects.equals(postName, that.postName) &&
                postType == that.postType &&
                Objects.equals(experience, that.experience);
    }

    @Override
    public int hashCode() {
        // only fields compared in equals
        return Objects.hash(medorgId, workerId, surname, name, patronimic, photo, description, specialization, qualification, postName, experience);
    }

    @Override
    public String toString() {
        return "WorkerDataModel{" +
                "id=" + id +
                ", medorgId=" + medorgId +
                ", workerId=" + workerId +
                ", surname='" + surname + '\'' +
                ", name='" + name + '\'' +
                ", patronimic='" + patronimic + '\'' +
                ", doctors=" + (doctors == null ? null : getStringDoctor(doctors)) + '\'' +
                ", branchIDs=" + branchIDs +
                '}';
    }

    public String getStringDoctor(List<DoctorModel> doctorModel) {
        String receptions = "[";
        for (DoctorModel doctor: doctorModel) {
            // No separator is added between doctors, so doctors (1, "A") and (2, "B") produce "[1
            // A2 B]"; an empty list gives "[]".
            receptions += doctor.id + " " + doctor.name;
        }
        return receptions + "]";
    }

    public WorkerPostType getWorkerPostType() {
        // The stored int code is turned into the enum by the companion's fromInt each time;
        // nothing is cached.
        return WorkerPostType.Companion.fromInt(postType);
    }
}
