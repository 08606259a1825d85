package ru.jalnezo.simedpatientcommon.notifications.models;

/**
 * A notification message from the server. The first letter of сreationDate is the Cyrillic
 * "с" (U+0441), as in the JSON key and in NotificationApp.fromMessage.
 */
public class Message {
    public int id;
    public String title;
    public String message;
    public String сreationDate;
    public String expiryDate;
    /** 1 is a notification, anything else a mailing. */
    public int type;
    public boolean readed;
    public boolean imageExists;
    public String image;
    public int objectType;
    public String objectId;
    public boolean allowRecord;
    public int recordObjectType;
    public int recordObjectID;
}
