package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

/**
 * All notification and authentication access goes through synchronized methods on this one
 * instance, so calls from different threads run one at a time. The exception is FindPatient, which
 * is not synchronized.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Найти пациента по телефону
     *
     * @param user
     * @return
     */
    public UserDataModel FindPatient(UserDataModel user) {
        // Only the phone number is matched. The other fields of user are ignored.
        String whereClause = "phone=? ";

        return ReadPatient(whereClause, new String[]{user.Phone});
    }

    public synchronized boolean setPatientRole(int id, int role) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("role", role);

        // Returns true only when exactly one row changed. An unknown id updates zero rows and
        // gives false.
        return db.update("PATIENT", values, "_id=?", new String[]{String.valueOf(id)}) == 1;
    }

    /**
     * Добавляет уведомление в БД
     *
     * @param notification
     * @return Id записанной записи
     */
    public synchronized long AddNotification(NotificationApp notification) {
        // A null notification returns 0 without touching the database. Callers cannot tell this
        // apart from an insert that produced no row.
        if (notification == null) return 0;

        // A notification already shown never needs a push. For example, isShown=true and
        // isNeedPush=true is stored as is_need_push=0.
        int isNeedPush = notification.isShown ? 0 : notification.isNeedPush ? 1 : 0;
        int isShows = notification.isShown ? 1 : 0;
        int isImageExist = notification.isImageExist ? 1 : 0;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // A non-positive clinicId is not written, so the column keeps its table default instead of
        // storing 0 or a negative value.
        if (notification.clinicId > 0)
            values.put("clinic_id", notification.clinicId);

        values.put("title", notification.title);
        values.put("content", notification.content);
        values.put("date_start", notification.dateStart);
        values.put("date_end", notification.dateEnd);
        values.put("is_need_push", isNeedPush);
        values.put("is_shown", isShows);
        values.put("image_exists", isImageExist);
        // The type must not be null. It is stored by its string form and read back with
        // NotificationType.valueOf, so that string must stay the enum constant name.
        values.put("notification_type", notification.type.toString());

        values.put("object_type", notification.objectType);
        values.put("object_id", notification.objectId);
        values.put("user_barcode", notification.userBarcode);
        values.put("allowRecord", notification.allowRecord);
        values.put("recordObjectType", notification.recordObjectType);
        values.put("recordObjectID", notification.recordObjectID);

        // A null memorandum is left out, so the column keeps its default.
        if (notification.memorandumValue != null)
            values.put("memorandum", notification.memorandumValue);

        // A remote id of 0 or less is left out. Such rows will not be found by the remote_id
        // lookups below.
        if (notification.remoteMessageId > 0)
            values.put("remote_id", notification.remoteMessageId);

        long newRowId = db.insert("NOTIFICATION", null, values);

        // SQLiteDatabase.insert returns -1 on failure. A row id of 0 is also logged as a failure.
        if (newRowId == -1 || newRowId == 0)
            SLogger.i("DB", "Не удалось добавить уведомление");
        else SLogger.i("DB", "Добавлена запись в БД о новом уведомлении (" + newRowId + ")");

        return newRowId;
    }

    /**
     * Возвращает количество непрочитанных уведомлений
     *
     * @return
     */
    public synchronized int getUnreadNotificationsCount() {
        SQLiteDatabase db = this.getReadableDatabase();

        // The aggregate query returns exactly one row, holding the number of rows with is_shown =
        // 0.
        String[] projection = {"count(_id)"};
        String selection = "is_shown=?";

        Cursor cursor = db.query(
                "NOTIFICATION",  // таблица
                projection,            // столбцы
                selection,             // столбцы для условия WHERE
                new String[]{"0"},        // значения для условия WHERE
                null,                  // Don't group the rows
                null,                  // Don't filter by row groups
                null                   // порядок сортировки
        );

        int count = 0;
        // A missing row leaves the count at 0.
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }

        cursor.close();

        return count;
    }

    /**
     * Из переданного списка ИД пушей возвращает те ИД, которые не добавлены в базу данных
     *
     * @param idList
     * @return
     */
    public synchronized List<Integer> NotAddedRemoteMessageIDs(List<Integer> idList) {
        // Null or empty input returns a new empty list, not the argument itself.
        if (idList == null || idList.size() == 0) return new ArrayList<>();

        // The result starts as a copy, so the caller's list is never modified.
        List<Integer> notAddedIDs = new ArrayList<>(idList);

        String[] projection = {
                "_id",
                "remote_id"
        };

        SQLiteDatabase db = this.getReadableDatabase();

        // One query runs per element, so the cost grows with the list size. Duplicate ids in the
        // input are queried again.
        for (Integer remoteID : idList) {
            String selection = "remote_id=?";

            Cursor cursor = db.query(
                    "NOTIFICATION",  // таблица
                    projection,            // столбцы
                    selection,             // столбцы для условия WHERE
                    new String[]{"" + remoteID},        // значения для условия WHERE
                    null,                  // не группируем строки
                    null,                  // не фильтруем по группам строк
                    null                   // порядок сортировки
            );

            // Each stored row with this remote id removes one occurrence from the result. For
            // input [5, 5] with one stored row for 5, both queries remove one copy each, so the
            // result is empty.
            while (cursor.moveToNext()) {
                int COLUMN_ID = cursor.getInt(0);
                int COLUMN_REMOTE_ID = cursor.getInt(1);

                // The cast makes remove() work by value. With a plain int it would remove by
                // index.
                if (notAddedIDs.contains(COLUMN_REMOTE_ID))
                    notAddedIDs.remove((Integer) COLUMN_REMOTE_ID);
            }
            cursor.close();
        }

        return notAddedIDs;
    }

    /**
     * Возвращает уведомление по ObjectId
     *
     * @param objectID
     * @return null если такого уведомление не существует
     */
    public synchronized NotificationApp getNotificationByObjectId(String objectID) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query("NOTIFICATION",
                new String[]{"_id"},
                "object_id=?",
                new String[]{objectID},
                null,
                null,
                null);

        // -1 marks "not found". Only the first matching row is used when several rows share the
        // object id.
        int notificationId = -1;
        if (cursor.moveToNext()) {
            int COLUMN_ID = cursor.getInt(0);
            notificationId = COLUMN_ID;
        }

        cursor.close();

        // A found id is reloaded through ReadNotification. The lock is reentrant, so the nested
        // synchronized call does not block.
        if (notificationId > 0) {
            return ReadNotification(notificationId);
        } else return null;
    }

    /**
     * Возвращает уведомления по ИД PUSH сообщения.
     *
     * @param remoteId
     * @return список уведомлений
     */
    public synchronized List<NotificationApp> ReadNotificationsAtRemoteMessageId(int remoteId) {
        List<NotificationApp> notifications = new ArrayList<>();

        // Cursor indices below depend on this exact column order. Adding or moving a column means
        // renumbering every getInt/getString call.
        String[] projection = {
                "_id",
                "clinic_id",
                "date_start",
                "date_end",
                "title",
                "content",
                "notification_type",
                "is_need_push",
                "is_shown",
                "memorandum",
                "remote_id",
                "object_type",
                "object_id",
                "user_barcode",
                "allowRecord",
                "recordObjectType",
                "recordObjectID"
        };
        String selection = "remote_id=?";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(
                "NOTIFICATION",     // имя таблицы
                projection,        // список колонк, которые надо вернуть
                selection,         // колнки для условия WHERE
                new String[]{"" + remoteId},    // значения для условия WHERE
                null,              // don't group the rows
                null,              // don't filter by row groups
                null               // порядок сортировки
        );

        // Several notifications can share one push message id, so all matching rows are returned.
        // No match gives an empty list.
        while (cursor.moveToNext()) {
            NotificationApp notification = new NotificationApp();

            int COLUMN_ID = cursor.getInt(0);
            int COLUMN_CLINIC_ID = cursor.getInt(1);
            String COLUMN_DATE_START = cursor.getString(2);
            String COLUMN_DATE_END = cursor.getString(3);
            String COLUMN_TITLE = cursor.getString(4);
            String COLUMN_CONTENT = cursor.getString(5);
            String COLUMN_TYPE = cursor.getString(6);
            int COLUMN_IS_NEED_PUSH = cursor.getInt(7);
            int COLUMN_IS_SHOWN = cursor.getInt(8);
            String COLUMN_MEMORANDUM_VALUE = cursor.getString(9);
            int COLUMN_REMOTE_ID = cursor.getInt(10);
            int COLUMN_OBJECT_TYPE = cursor.getInt(11);
            String COLUMN_OBJECT_ID = cursor.getString(12);
            String COLUMN_USER_BARCODE = cursor.getString(13);
            int COLUMN_ALLOW_RECORD = cursor.getInt(14);
            int COLUMN_RECORD_OBJECT_TYPE = cursor.getInt(15);
            int COLUMN_RECORD_OBJECT_ID = cursor.getInt(16);

            notification.notificationId = COLUMN_ID;
            notification.clinicId = COLUMN_CLINIC_ID;
            notification.dateStart = COLUMN_DATE_START;
            notification.dateEnd = COLUMN_DATE_END;
            notification.title = COLUMN_TITLE;
            notification.content = COLUMN_CONTENT;
            // valueOf throws IllegalArgumentException for a stored name that is not a constant of
            // NotificationType, and NullPointerException for a null value.
            notification.type = NotificationType.valueOf(COLUMN_TYPE);
            notification.isNeedPush = COLUMN_IS_NEED_PUSH > 0;
            notification.isShown = COLUMN_IS_SHOWN > 0;
            notification.memorandumValue = COLUMN_MEMORANDUM_VALUE;
            notification.remoteMessageId = COLUMN_REMOTE_ID;
            notification.objectType = COLUMN_OBJECT_TYPE;
            notification.objectId = COLUMN_OBJECT_ID;
            notification.userBarcode = COLUMN_USER_BARCODE;
            notification.allowRecord = COLUMN_ALLOW_RECORD > 0;
            notification.recordObjectType = COLUMN_RECORD_OBJECT_TYPE;
            notification.recordObjectID = COLUMN_RECORD_OBJECT_ID;

            notifications.add(notification);
        }

        cursor.close();

        return notifications;
    }

    /**
     * Возвращает данные уведомления
     *
     * @param notificationId
     * @return
     */
    public synchronized NotificationApp ReadNotification(int notificationId) {
        // Unlike the other readers, image_exists and image sit at indices 11 and 12 here, shifting
        // the later columns by two.
        String[] projection = {
                "_id",
                "clinic_id",
                "date_start",
                "date_end",
                "title",
                "content",
                "notification_type",
                "is_need_push",
                "is_shown",
                "memorandum",
                "remote_id",
                "image_exists",
                "image",
                "object_type",
                "object_id",
                "user_barcode",
                "allowRecord",
                "recordObjectType",
                "recordObjectID"
        };
        String selection = "_id=?";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(
                "NOTIFICATION",     // имя таблицы
                projection,        // список колонк, которые надо вернуть
                selection,         // колнки для условия WHERE
                new String[]{"" + notificationId},    // значения для условия WHERE
                null,              // don't group the rows
                null,              // don't filter by row groups
                null               // порядок сортировки
        );

        // When no row matches, an empty NotificationApp is returned rather than null. Callers
        // cannot rely on null to detect a missing id.
        NotificationApp notification = new NotificationApp();

        // Only one row can match _id, so the loop fills the object at most once.
        while (cursor.moveToNext()) {
            int COLUMN_ID = cursor.getInt(0);
            int COLUMN_CLINIC_ID = cursor.getInt(1);
            String COLUMN_DATE_START = cursor.getString(2);
            String COLUMN_DATE_END = cursor.getString(3);
            String COLUMN_TITLE = cursor.getString(4);
            String COLUMN_CONTENT = cursor.getString(5);
            String COLUMN_TYPE = cursor.getString(6);
            int COLUMN_IS_NEED_PUSH = cursor.getInt(7);
            int COLUMN_IS_SHOWN = cursor.getInt(8);
            String COLUMN_MEMORANDUM_VALUE = cursor.getString(9);
            int COLUMN_REMOTE_ID = cursor.getInt(10);
            int COLUMN_IS_IMAGE_EXISTS = cursor.getInt(11);
            String COLUMN_IMAGE = cursor.getString(12);
            int COLUMN_OBJECT_TYPE = cursor.getInt(13);
            String COLUMN_OBJECT_ID = cursor.getString(14);
            String COLUMN_USER_BARCODE = cursor.getString(15);
            int COLUMN_ALLOW_RECORD = cursor.getInt(16);
            int COLUMN_RECORD_OBJECT_TYPE = cursor.getInt(17);
            int COLUMN_RECORD_OBJECT_ID = cursor.getInt(18);

            notification.notificationId = COLUMN_ID;
            notification.clinicId = COLUMN_CLINIC_ID;
            notification.dateStart = COLUMN_DATE_START;
            notification.dateEnd = COLUMN_DATE_END;
            notification.title = COLUMN_TITLE;
            notification.content = COLUMN_CONTENT;
            // The same valueOf rule applies here: an unknown or null type name throws.
            notification.type = NotificationType.valueOf(COLUMN_TYPE);
            notification.isNeedPush = COLUMN_IS_NEED_PUSH > 0;
            notification.isShown = COLUMN_IS_SHOWN > 0;
            notification.memorandumValue = COLUMN_MEMORANDUM_VALUE;
            notification.remoteMessageId = COLUMN_REMOTE_ID;
            notification.image = COLUMN_IMAGE;
            // Here any non-zero value means the image exists.
            notification.isImageExist = COLUMN_IS_IMAGE_EXISTS != 0;
            notification.objectType = COLUMN_OBJECT_TYPE;
            notification.objectId = COLUMN_OBJECT_ID;
            notification.userBarcode = COLUMN_USER_BARCODE;
            notification.allowRecord = COLUMN_ALLOW_RECORD > 0;
            notification.recordObjectType = COLUMN_RECORD_OBJECT_TYPE;
            notification.recordObjectID = COLUMN_RECORD_OBJECT_ID;
        }

        cursor.close();

        return notification;
    }

    /**
     * Удаляет уведомление
     *
     * @param notificationId
     */
    public synchronized void DeleteNotification(int notificationId) {
        SLogger.i("DB", "DeleteNotification(notificationId = " + notificationId + "). ");

        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "_id = ?";
        // Deleting an id that is not stored changes nothing and raises no error.
        db.delete("NOTIFICATION", whereClause, new String[]{"" + notificationId});
    }

    /**
     * Возвращает уведомления
     *
     * @return
     */
    public synchronized List<NotificationApp> ReadAllNotifications() {
        List<NotificationApp> notifications = new ArrayList<>();

        // image_exists is the last column here, at index 17. This order differs from
        // ReadNotification.
        String[] projection = {
                "_id",
                "clinic_id",
                "date_start",
                "date_end",
                "title",
                "content",
                "notification_type",
                "is_need_push",
                "is_shown",
                "memorandum",
                "remote_id",
                "object_type",
                "object_id",
                "user_barcode",
                "allowRecord",
                "recordObjectType",
                "recordObjectID",
                "image_exists"
        };

        // Only a failure to open the database is caught and turned into an empty list. Errors from
        // the query or from valueOf still propagate.
        SQLiteDatabase db;
        try {
            db = this.getReadableDatabase();
        } catch (Exception exception) {
            SLogger.e("DB", exception.getMessage());

            return new ArrayList<>();
        }

        Cursor cursor = db.query(
                "NOTIFICATION",     // имя таблицы
                projection,        // список колонк, которые надо вернуть
                null,              // колонки для условия WHERE
                null,              // значения для условия WHERE
                null,              // don't group the rows
                null,              // don't filter by row groups
                null               // порядок сортировки
        );

        while (cursor.moveToNext()) {
            NotificationApp notification = new NotificationApp();

            int COLUMN_ID = cursor.getInt(0);
            int COLUMN_CLINIC_ID = cursor.getInt(1);
            String COLUMN_DATE_START = cursor.getString(2);
            String COLUMN_DATE_END = cursor.getString(3);
            String COLUMN_TITLE = cursor.getString(4);
            String COLUMN_CONTENT = cursor.getString(5);
            String COLUMN_TYPE = cursor.getString(6);
            int COLUMN_IS_NEED_PUSH = cursor.getInt(7);
            int COLUMN_IS_SHOWN = cursor.getInt(8);
            String COLUMN_MEMORANDUM_VALUE = cursor.getString(9);
            int COLUMN_REMOTE_ID = cursor.getInt(10);
            int COLUMN_OBJECT_TYPE = cursor.getInt(11);
            String COLUMN_OBJECT_ID = cursor.getString(12);
            String COLUMN_USER_BARCODE = cursor.getString(13);
            int COLUMN_ALLOW_RECORD = cursor.getInt(14);
            int COLUMN_RECORD_OBJECT_TYPE = cursor.getInt(15);
            int COLUMN_RECORD_OBJECT_ID = cursor.getInt(16);
            int COLUMN_IS_IMAGE_EXISTS = cursor.getInt(17);

            notification.notificationId = COLUMN_ID;
            notification.clinicId = COLUMN_CLINIC_ID;
            notification.dateStart = COLUMN_DATE_START;
            notification.dateEnd = COLUMN_DATE_END;
            notification.title = COLUMN_TITLE;
            notification.content = COLUMN_CONTENT;
            // One row with an unknown type name makes the whole read throw, and no list is
            // returned.
            notification.type = NotificationType.valueOf(COLUMN_TYPE);
            notification.isNeedPush = COLUMN_IS_NEED_PUSH > 0;
            notification.isShown = COLUMN_IS_SHOWN > 0;
            notification.isImageExist = COLUMN_IS_IMAGE_EXISTS > 0;
            notification.memorandumValue = COLUMN_MEMORANDUM_VALUE;
            notification.remoteMessageId = COLUMN_REMOTE_ID;
            notification.objectType = COLUMN_OBJECT_TYPE;
            notification.objectId = COLUMN_OBJECT_ID;
            notification.userBarcode = COLUMN_USER_BARCODE;
            notification.allowRecord = COLUMN_ALLOW_RECORD > 0;
            notification.recordObjectType = COLUMN_RECORD_OBJECT_TYPE;
            notification.recordObjectID = COLUMN_RECORD_OBJECT_ID;

            notifications.add(notification);
        }

        cursor.close();

        return notifications;
    }

    /**
     * Редактирует флаг IsShown уведомлений с указанным ИД PUSH сообщения
     *
     * @param remoteMessageId
     * @param b
     */
    public synchronized void setNotificationIsShownByRemoteId(int remoteMessageId, boolean b) {
        ContentValues values = new ContentValues();
        values.put("is_shown", b ? 1 : 0);

        // Every row carrying this push message id is updated, not just one.
        String selection = "remote_id= ?";

        SQLiteDatabase db = this.getWritableDatabase();
        // If no row has this remote id, the update changes nothing.
        db.update("NOTIFICATION", values, selection, new String[]{String.valueOf(remoteMessageId)});
    }

    /**
     * Редактирует флаг IsShown уведомления
     *
     * @param notificationId
     * @param b
     */
    public synchronized void EditNotificationIsShown(int notificationId, boolean b) {
        ContentValues values = new ContentValues();
        values.put("is_shown", b ? 1 : 0);

        String selection = "_id= ?";

        SQLiteDatabase db = this.getWritableDatabase();
        // An unknown id updates no rows, and nothing reports that.
        db.update("NOTIFICATION", values, selection, new String[]{"" + notificationId});
    }

    /**
     * Редактирует флаг IsNeedPush уведомления
     *
     * @param notificationId
     * @param b
     */
    public synchronized void EditNotificationIsNeadPush(int notificationId, boolean b) {
        ContentValues values = new ContentValues();
        values.put("is_need_push", b ? 1 : 0);

        String selection = "_id= ?";

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("NOTIFICATION", values, selection, new String[]{"" + notificationId});
    }

    /**
     * Возвращает все данные по аутентификации
     *
     * @return
     */
    public synchronized List<AuthenticationDataModel> ReadAllAuthenticationData() {
        List<AuthenticationDataModel> result = new ArrayList<>();

        // Cursor indices below follow this projection order.
        String[] projection = {
                "_id",
                "clinic_id",
                "patient_id",
                "date_time",
                "is_finished",
                "is_success",
                "source",
                "action_guid",
                "patient_phone",
                "message"
        };

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(
                "AUTHENTICATION_INFORMATION",     // имя таблицы
                projection,        // список колонк, которые надо вернуть
                null,              // колонки для условия WHERE
                null,              // значения для условия WHERE
                null,              // don't group the rows
                null,              // don't filter by row groups
                null               // порядок сортировки
        );

        while (cursor.moveToNext()) {
            AuthenticationDataModel authenticationDataModel = new AuthenticationDataModel();

            int COLUMN_ID = cursor.getInt(0);
            int COLUMN_CLINIC_ID = cursor.getInt(1);
            int COLUMN_PATIENT_ID = cursor.getInt(2);
            String COLUMN_DATETIME = cursor.getString(3);
            int COLUMN_IS_FINISHED = cursor.getInt(4);
            int COLUMN_IS_SUCCESS = cursor.getInt(5);
            String COLUMN_SOURCE = cursor.getString(6);
            String COLUMN_ACTION_GUID = cursor.getString(7);
            String COLUMN_PHONE = cursor.getString(8);
            String COLUMN_MESSAGE = cursor.getString(9);

            authenticationDataModel.id = COLUMN_ID;
            authenticationDataModel.clinicId = COLUMN_CLINIC_ID;
            authenticationDataModel.patientId = COLUMN_PATIENT_ID;
            authenticationDataModel.datetime = COLUMN_DATETIME;
            authenticationDataModel.actionGUID = COLUMN_ACTION_GUID;

            // Only the exact value 1 counts as true here. Other positive values read as false,
            // unlike the notification readers, which accept any value above 0.
            if (COLUMN_IS_FINISHED == 1) authenticationDataModel.isFinished = true;
            else authenticationDataModel.isFinished = false;

            if (COLUMN_IS_SUCCESS == 1) authenticationDataModel.isSuccess = true;
            else authenticationDataModel.isSuccess = false;

            authenticationDataModel.source = COLUMN_SOURCE;
            authenticationDataModel.phone = COLUMN_PHONE;
            authenticationDataModel.message = COLUMN_MESSAGE;

            result.add(authenticationDataModel);
        }

        cursor.close();

        return result;
    }

}
