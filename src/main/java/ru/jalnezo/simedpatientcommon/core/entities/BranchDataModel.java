/*
 * Carries a clinic branch's contact, location and display data between Android components through
 * the Parcelable contract. writeToParcel and the Parcel constructor move the same fields in the
 * same order, and CREATOR rebuilds objects through that constructor. clinicLogo is outside that
 * set and stays null on a rebuilt object. IsEquals gives a field-by-field comparison without
 * overriding equals, so collections still compare branches by identity.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class BranchDataModel implements Parcelable
{
    public int branchId;
    public int medorgId;
    public String name;
    public String town;
    public String address;
    public String phone;
    public String clinicName;
    public boolean isAuthorized;
    public Bitmap clinicLogo;
    public String description;
    public String email;
    public String working_period;
    public double latitude;
    public double longitude;
    public String yandexMapUrl;

    /**
     * Returns true only when every checked field matches; clinicName, isAuthorized and clinicLogo
     * are not checked, so branches that differ only in those count as equal. The argument must be
     * non-null, since its fields are read at once. Coordinates are compared with exact double
     * equality.
     */
    public boolean IsEquals(BranchDataModel branchDataModel)
    {
        if (branchId != branchDataModel.branchId)
            return false;

        if (medorgId != branchDataModel.medorgId)
            return false;

        if (!StringHelper.Equals(name, branchDataModel.name))
            return false;

        if (!StringHelper.Equals(town, branchDataModel.town))
            return false;

        if (!StringHelper.Equals(address, branchDataModel.address))
            return false;

        if (!StringHelper.Equals(phone, branchDataModel.phone))
            return false;

        if (!StringHelper.Equals(description, branchDataModel.description))
            return false;

        if (!StringHelper.Equals(email, branchDataModel.email))
            return false;

        if (!StringHelper.Equals(working_period, branchDataModel.working_period))
            return false;

        if (latitude != branchDataModel.latitude || longitude != branchDataModel.longitude)
            return false;

        if (!StringHelper.Equals(yandexMapUrl, branchDataModel.yandexMapUrl))
            return false;

        return true;
    }

    public BranchDataModel() {}

    /**
     * Reads fields in the exact order writeToParcel writes them; reordering either side alone
     * shifts every later value.
     */
    public BranchDataModel(Parcel in) {
        branchId = in.readInt();
        medorgId = in.readInt();
        name = in.readString();
        town = in.readString();
        address = in.readString();
        phone = in.readString();
        clinicName = in.readString();
        isAuthorized = in.readInt() != 0;
        description = in.readString();
        email = in.readString();
        working_period = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        yandexMapUrl = in.readString();
    }

    /**
     * Lets Android rebuild single instances and arrays when a parcel holding this type is read.
     */
    public static final Creator<BranchDataModel> CREATOR = new Creator<BranchDataModel>() {
        @Override
        public BranchDataModel createFromParcel(Parcel in) {
            return new BranchDataModel(in);
        }

        @Override
        public BranchDataModel[] newArray(int size) {
            return new BranchDataModel[size];
        }
    };

    @Override
    public String toString() {
        // Leaves out the coordinates and yandexMapUrl; clinicLogo prints as the Bitmap's own
        // toString.
        return "BranchDataModel{" +
                "branchId=" + branchId +
                ", medorgId=" + medorgId +
                ", name=" + name +
                ", town=" + town +
                ", address=" + address +
                ", phone=" + phone +
                ", clinicName=" + clinicName +
                ", isAuthorized=" + isAuthorized +
                ", clinicLogo=" + clinicLogo +
                ", description=" + description +
                ", email=" + email +
                ", working_period=" + working_period +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero, as the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(branchId);
        parcel.writeInt(medorgId);
        parcel.writeString(name);
        parcel.writeString(town);
        parcel.writeString(address);
        parcel.writeString(phone);
        // clinicLogo is never written, so a Bitmap does not travel through the parcel.
        parcel.writeString(clinicName);
        parcel.writeByte((byte) (isAuthorized ? 1 : 0));
        parcel.writeString(description);
        parcel.writeString(email);
        parcel.writeString(working_period);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeString(yandexMapUrl);
    }
}
