/*
 * Describes one medical service offered by a doctor, passed between Android components as a
 * Parcelable and copied or compared by value. All thirteen fields take part in parceling, copying,
 * equals and hashCode, so adding a field means updating each of those. toString prints only some
 * of them.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ServiceModel implements Parcelable
{
	public int id;
	public int doct_id;
	public int serv_grp_id;
	public String name;
	public String code;
	public String description;
	public int duration;
	public String deadline;
	public double price;
	public int nds;
	public int serv_type_id;
	public int day_to_prepare;
	public String message_to_prepare;

	public ServiceModel(){}

	/**
	 * Reads the thirteen fields in the order writeToParcel writes them. The constructor is
	 * protected, so code outside the package and subclasses gets instances through CREATOR.
	 */
	protected ServiceModel(Parcel in)
	{
		id = in.readInt();
		doct_id = in.readInt();
		serv_grp_id = in.readInt();
		name = in.readString();
		code = in.readString();
		description = in.readString();
		duration = in.readInt();
		deadline = in.readString();
		price = in.readDouble();
		nds = in.readInt();
		serv_type_id = in.readInt();
		day_to_prepare = in.readInt();
		message_to_prepare = in.readString();
	}

	/**
	 * Field order here is the wire format shared with the Parcel constructor: the ints, strings
	 * and the price double must line up one for one.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeInt(doct_id);
		dest.writeInt(serv_grp_id);
		dest.writeString(name);
		dest.writeString(code);
		dest.writeString(description);
		dest.writeInt(duration);
		dest.writeString(deadline);
		dest.writeDouble(price);
		dest.writeInt(nds);
		dest.writeInt(serv_type_id);
		dest.writeInt(day_to_prepare);
		dest.writeString(message_to_prepare);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<ServiceModel> CREATOR = new Creator<ServiceModel>() {
		@Override
		public ServiceModel createFromParcel(Parcel in) {
			return new ServiceModel(in);
		}

		@Override
		public ServiceModel[] newArray(int size) {
			return new ServiceModel[size];
		}
	};

	/**
	 * Copies every field into a fresh instance; the string references are shared, and because
	 * strings are immutable, changing a field on one copy never affects the other.
	 */
	public ServiceModel clone()
	{
		ServiceModel clone = new ServiceModel();
		clone.id = this.id;
		clone.doct_id = this.doct_id;
		clone.serv_grp_id = this.serv_grp_id;
		clone.name = this.name;
		clone.code = this.code;
		clone.description = this.description;
		clone.duration = this.duration;
		clone.deadline = this.deadline;
		clone.price = this.price;
		clone.nds = this.nds;
		clone.serv_type_id = this.serv_type_id;
		clone.day_to_prepare = this.day_to_prepare;
		clone.message_to_prepare = this.message_to_prepare;
		return clone;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ServiceModel that = (ServiceModel) o;
		// price uses Double.compare, so NaN equals NaN and 0.0 differs from -0.0, which matches
		// how the boxed Double hashes in hashCode.
		return id == that.id && doct_id == that.doct_id && serv_grp_id == that.serv_grp_id && duration == that.duration &&
				Double.compare(that.price, price) == 0 && nds == that.nds && serv_type_id == that.serv_type_id
				&& Objects.equals(name, that.name) && Objects.equals(code, that.code) && Objects.equals(description, that.description)
				&& Objects.equals(deadline, that.deadline)  && day_to_prepare == that.day_to_prepare
				&& Objects.equals(message_to_prepare, that.message_to_prepare);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same thirteen fields that equals compares, so equal services share a hash
		// code.
		return Objects.hash(id, doct_id, serv_grp_id, name, code, description, duration, deadline, price, nds, serv_type_id, day_to_prepare, message_to_prepare);
	}

	@Override
	public String toString()
	{
		// Leaves out day_to_prepare and message_to_prepare.
		return "ServiceModel{" +
				"id=" + id +
				", doct_id=" + doct_id +
				", serv_grp_id=" + serv_grp_id +
				", name='" + name + '\'' +
				", code='" + code + '\'' +
				", description='" + description + '\'' +
				", duration=" + duration +
				", deadline='" + deadline + '\'' +
				", price=" + price +
				", nds=" + nds +
				", serv_type_id=" + serv_type_id +
				'}';
	}
}
