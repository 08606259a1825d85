/*
 * Holds one in-app notification or mailing for a clinic. It is built either from a server Message
 * via fromMessage or field by field through the long constructor, and it is passed between Android
 * components as a Parcelable. Dates travel as strings; getDatetimeStartMillis turns dateStart into
 * epoch milliseconds shifted by the device zone offset, and getImage decodes the Base64 image text
 * into a Bitmap on demand. writeToParcel and the Parcel constructor must list fields in the same
 * order, and type must be non-null before parceling.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.TimeZone;

import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper;
import ru.jalnezo.simedpatientcommon.notifications.models.Message;

public class NotificationApp implements Parcelable
{
    public int notificationId;
    public int clinicId;
    public String title;
    public String content;
    public String dateStart;
    public String dateEnd;
    public boolean isShown;
    public boolean isNeedPush;
    public NotificationType type;
    public String memorandumValue;
    public int objectType;
    public String objectId;
    public int remoteMessageId;
    public String image;
    public boolean isImageExist;
    public String userBarcode;

    public boolean allowRecord;
    public int recordObjectType;
    public int recordObjectID;

    public NotificationApp(){}

    /**
     * Sets every field except image, isImageExist and userBarcode, which keep null and false;
     * remoteId fills remoteMessageId.
     */
    public NotificationApp(int clinicId, int notificationId, String title, String content, String dateStart, String dateEnd, boolean isShown,
                           boolean isNeedPush, NotificationType type, String memorandumValue, int remoteId, int objectType, String objectId, boolean allowRecord,
                           int recordObjectType, int recordObjectID)
    {
        this.clinicId = clinicId;
        this.notificationId = notificationId;
        this.title = title;
        this.content = content;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.isShown = isShown;
        this.isNeedPush = isNeedPush;
        this.type = type;
        this.memorandumValue = memorandumValue;
        this.remoteMessageId = remoteId;
        this.objectId = objectId;
        this.objectType = objectType;
        this.allowRecord = allowRecord;
        this.recordObjectType = recordObjectType;
        this.recordObjectID = recordObjectID;
    }

    @Override
    public String toString()
    {
        // Omits image, isImageExist, userBarcode and the three record fields.
        return "NotificationId: " + notificationId + "; " +
                "MedorganizationID: " + clinicId + "; " +
                "TitleId: " + title + "; " +
                "Content: " + content + "; " +
                "DateStart: " + dateStart + "; " +
                "DateEnd: " + dateEnd + "; " +
                "IsShown: " + isShown + "; " +
                "IsNeedPush: " + isNeedPush + "; " +
                "Type: " + type + "; " +
                "RemoteId: " + remoteMessageId + "; " +
                "MemorandumValue: " + memorandumValue + ". " +
                "ObjectType: " + objectType + ". " +
                "ObjectId: " + objectId + ". ";
    }

    /**
     * Maps a server message into a notification. notificationId stays 0 and image stays null, so
     * only isImageExist tells whether an image is available. A read message yields isShown true
     * and isNeedPush false, and an unread one the reverse.
     */
    public static NotificationApp fromMessage(Message message, int clinicId, String userBarcode)
    {
        NotificationApp notificationApp = new NotificationApp();
        notificationApp.content = message.message;
        notificationApp.title = message.title;
        notificationApp.clinicId = clinicId;
        notificationApp.remoteMessageId = message.id;
        notificationApp.dateStart = message.сreationDate;
        notificationApp.dateEnd = message.expiryDate;
        // Only type code 1 maps to Notification; any other code, such as 2 or 0, becomes Mailing.
        notificationApp.type = message.type == 1 ? NotificationType.Notification : NotificationType.Mailing;
        notificationApp.isNeedPush = !message.readed;
        notificationApp.isShown = message.readed;
        // Stores the same fixed memorandum value for every notification built here.
        notificationApp.memorandumValue = "HttpAlarmManager";
        notificationApp.isImageExist = message.imageExists;
        notificationApp.objectType = message.objectType;
        notificationApp.objectId = message.objectId;
        notificationApp.userBarcode = userBarcode;

        notificationApp.allowRecord = message.allowRecord;
        notificationApp.recordObjectType = message.recordObjectType;
        notificationApp.recordObjectID = message.recordObjectID;

        return notificationApp;
    }

    /**
     * Shifts the parsed start time by the device zone's offset at that date, which includes the
     * DST amount only when DST is in effect on the date. Example: a
     * zone at UTC+3 with no DST adds 10,800,000 ms.
     */
    public long getDatetimeStartMillis()
    {
        DateTimeHelper dth = new DateTimeHelper();
        dth.Parce(dateStart);
        // getTimeInMillis is read twice: first to pick the offset in force at that instant, then
        // as the base that gets shifted.
        int offset = TimeZone.getDefault().getOffset(dth.getTimeInMillis());
        return dth.getTimeInMillis() + offset;
    }

    public Bitmap getImage()
    {
        // TextUtils.isEmpty covers both null and empty text, so neither is decoded and null is
        // returned.
        if(TextUtils.isEmpty(image))
            return null;
        else
            return ImageHelper.Base64ToBitmap(image);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(clinicId);
        parcel.writeInt(notificationId);
        parcel.writeInt(remoteMessageId);
        parcel.writeString(title);
        parcel.writeString(content);
        parcel.writeString(dateStart);
        parcel.writeString(dateEnd);
        parcel.writeByte((byte) (isShown ? 1 : 0));
        parcel.writeByte((byte) (isNeedPush ? 1 : 0));
        // Writes the enum by name, so type must be non-null; the Parcel constructor restores it
        // with valueOf, which throws on a name that matches no constant.
        parcel.writeString(type.name());
        parcel.writeString(memorandumValue);
        parcel.writeByte((byte) (isImageExist ? 1 : 0));
        // The Base64 image text travels in full, so a large image enlarges the parcel.
        parcel.writeString(image);
        parcel.writeString(userBarcode);
        parcel.writeInt(objectType);
        parcel.writeString(objectId);
        parcel.writeByte((byte) (allowRecord ? 1 : 0));
        parcel.writeInt(recordObjectType);
        parcel.writeInt(recordObjectID);
    }

    /**
     * Reads fields in the same order writeToParcel writes them; moving a read or write on one side
     * alone misaligns every later field.
     */
    public NotificationApp(Parcel in) {
        clinicId = in.readInt();
        notificationId = in.readInt();
        remoteMessageId = in.readInt();
        title = in.readString();
        content = in.readString();
        dateStart = in.readString();
        dateEnd = in.readString();
        isShown = in.readInt() != 0;
        isNeedPush = in.readInt() != 0;
        type = NotificationType.valueOf(in.readString());
        memorandumValue = in.readString();
        isImageExist = in.readInt() != 0;
        image = in.readString();
        userBarcode = in.readString();
        objectType = in.readInt();
        objectId = in.readString();
        allowRecord = in.readInt() != 0;
        recordObjectType = in.readInt();
        recordObjectID = in.readInt();
    }

    /**
     * Lets Android rebuild single instances and arrays from a parcel.
     */
    public static final Creator<NotificationApp> CREATOR = new Creator<NotificationApp>() {
        @Override
        public NotificationApp createFromParcel(Parcel in) {
            return new NotificationApp(in);
        }

        @Override
        public NotificationApp[] newArray(int size) {
            return new NotificationApp[size];
        }
    };
}
