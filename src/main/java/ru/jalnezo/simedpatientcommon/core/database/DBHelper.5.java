package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.util.ArrayUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

/**
 * SQLite access for authentication records, workers and their branch and doctor links. Every
 * public method is synchronized on this instance, so calls that nest, such as Add calling Delete
 * or readWorker's lookups, re-enter the same monitor.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Static, so it is shared by every DBHelper instance, unlike the per-instance monitor. It is
     * held by the WORKER, WORKER_BRANCH and WORKER_DOCTOR writes and by findWorkerBranch.
     */
    private static final Object __lock = new Object();

    /**
     * Inserts one authentication record and returns nothing. If the database cannot be opened
     * here, the error is logged and no row is written.
     */
    public synchronized void AddAuthenticationInformation(String qr,
                                                          int personId,
                                                          int medorgId,
                                                          String phone,
                                                          boolean isFinished,
                                                          boolean authenticationSuccess,
                                                          String actionGUID,
                                                          String message) {
        // A successful authentication replaces any earlier records for this clinic and patient
        if (authenticationSuccess) {
            DeleteAuthenticationInformation(medorgId, personId);
        }
        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
        } catch (Exception ex) {
            Log.e("DB", ex.toString());
            return;
        }
        DateTimeHelper dt = new DateTimeHelper();
        // Booleans are stored as 0/1 integers. ReadAuthenticationInformationAt reads only exactly
        // 1 back as true.
        int finishedINT = 0;
        int successINT = 0;
        if (isFinished)
            finishedINT = 1;
        if (authenticationSuccess)
            successINT = 1;

        ContentValues values = new ContentValues();

        // The ids are written only when both are positive. Otherwise both columns are left out of
        // the insert and take the table default, so lookups by clinic and patient may not find the
        // row.
        if (medorgId > 0 && personId > 0) {
            values.put("clinic_id", medorgId);
            values.put("patient_id", personId);
        }

        values.put("source", qr);
        values.put("patient_phone", phone);
        values.put("date_time", dt.toString());
        values.put("is_finished", finishedINT);
        values.put("is_success", successINT);
        values.put("action_guid", actionGUID);
        values.put("message", message);

        long newRowId = db.insert("AUTHENTICATION_INFORMATION", null, values);
        // insert returns -1 on error. A row id of 0 is also logged as a failure.
        if (newRowId == -1 || newRowId == 0) {
            SLogger.i("DB", "Не удалось добавить AUTHENTICATION_INFORMATION");
        } else {
            SLogger.i("DB", "Добавлена запись в БД AUTHENTICATION_INFORMATION (" + newRowId + ") " + actionGUID);
        }

    }

    /**
     * Updates every record for the clinic/patient pair, not just the latest one. An empty or null
     * message is still written and only logged. Zero matched rows is logged, not treated as an
     * error.
     */
    public synchronized void EditAuthenticationInformationAt(int clinicId, int patientId, boolean isFinished, boolean authenticationSuccess, String message) {
        ContentValues values = new ContentValues();
        int finishedInt = 0;
        if (isFinished) {
            finishedInt = 1;
        }
        values.put("is_finished", finishedInt);

        int successInt = 0;
        if (authenticationSuccess) {
            successInt = 1;
        }
        values.put("is_success", successInt);
        values.put("message", message);
        if (TextUtils.isEmpty(message)) {
            Log.e("DB", "Принудительное сохранение пустого сообщения при редактировании информации об авторизации");
        }
        SQLiteDatabase db = getWritableDatabase();
        int result = db.update(
                "AUTHENTICATION_INFORMATION",
                values,
                "clinic_id= ? AND patient_id = ?",
                new String[]{"" + clinicId, "" + patientId});
        SLogger.i("DB", "EditAuthenticationInformationAt(clinicId = " + clinicId + ", patientId = " + patientId + "). isFinished = " + isFinished + " Сообщение: " + message + "  Изменено строк:" + result);
    }

    /**
     * Removes all records for the pair. It is also called from AddAuthenticationInformation on
     * success, inside the same monitor.
     */
    public synchronized void DeleteAuthenticationInformation(int medorgId, int personId) {
        SLogger.i("DB", "DeleteAuthenticationInformation(clinicId = " + medorgId + ", patientId = " + personId + "). ");
        SQLiteDatabase db = getWritableDatabase();
        db.delete(
                "AUTHENTICATION_INFORMATION",
                "clinic_id= ? AND patient_id = ?",
                new String[]{"" + medorgId, "" + personId});
    }

    /**
     * Matches the local _id of PATIENT, not a remote id.
     */
    public synchronized void DeletePatientData(int patientId) {
        SLogger.i("DB", "DeletePatientData(patientId = " + patientId + "). ");
        SQLiteDatabase db = getWritableDatabase();
        db.delete(
                "PATIENT",
                "_id = ?",
                new String[]{"" + patientId});
    }

    /**
     * Returns every record for the pair in no set order, or an empty list if none exist.
     */
    public synchronized List<AuthenticationDataModel> ReadAuthenticationInformationAt(int clinicId, int patientId) {
        List<AuthenticationDataModel> list = new ArrayList<>();
        String[] projection = {"_id",
                "clinic_id",
                "patient_id",
                "date_time",
                "is_finished",
                "is_success",
                "source",
                "action_guid",
                "patient_phone",
                "message",
        };
        String selection = "clinic_id=? AND patient_id =? ";

        String[] selectionArgs = {"" + clinicId, "" + patientId};
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("AUTHENTICATION_INFORMATION",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null);
        while (cursor.moveToNext()) {
            AuthenticationDataModel model = new AuthenticationDataModel();
            // These indices follow the projection order above. Reordering the projection means
            // renumbering these reads.
            int currentId = cursor.getInt(0);
            int COLUMN_CLINIC_ID = cursor.getInt(1);
            int COLUMN_PATIENT_ID = cursor.getInt(2);
            String COLUMN_DATETIME = cursor.getString(3);
            int COLUMN_IS_FINISHED = cursor.getInt(4);
            int COLUMN_IS_SUCCESS = cursor.getInt(5);
            String COLUMN_SOURCE = cursor.getString(6);
            String COLUMN_ACTION_GUID = cursor.getString(7);
            String COLUMN_PHONE = cursor.getString(8);
            String COLUMN_MESSAGE = cursor.getString(9);

            model.id = currentId;
            model.clinicId = COLUMN_CLINIC_ID;
            model.patientId = COLUMN_PATIENT_ID;
            model.datetime = COLUMN_DATETIME;
            model.actionGUID = COLUMN_ACTION_GUID;
            // Only exactly 1 counts as true here, whereas readWorker treats any value above 0 as
            // true.
            if (COLUMN_IS_FINISHED == 1) {
                model.isFinished = true;
            } else {
                model.isFinished = false;
            }
            if (COLUMN_IS_SUCCESS == 1) {
                model.isSuccess = true;
            } else {
                model.isSuccess = false;
            }
            model.source = COLUMN_SOURCE;
            model.phone = COLUMN_PHONE;
            model.message = COLUMN_MESSAGE;

            list.add(model);
        }
        cursor.close();
        SLogger.i("DB", "ReadAuthenticationInformationAt(clinicId = " + clinicId + ", patientId = " + patientId + "). Size = " + list.size());
        return list;

    }

    /**
     * Reads only the three name parts. workerId is copied from the argument. Returns null when no
     * row has this remote_id, and only the first row is used if several match.
     */
    public synchronized WorkerDataModel getWorkerFIO(int workerId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "WORKER",
                new String[]{"name", "surname", "patronimic"},
                "remote_id = ?",
                new String[]{String.valueOf(workerId)}, null, null, null);
        WorkerDataModel worker = null;
        if (cursor.moveToNext()) {
            worker = new WorkerDataModel();
            worker.workerId = workerId;
            worker.name = cursor.getString(0);
            worker.surname = cursor.getString(1);
            worker.patronimic = cursor.getString(2);
        }
        cursor.close();
        return worker;
    }

    /**
     * Does not check for an existing remote_id, so calling it twice for one worker inserts two
     * rows. Returns the new row id, or -1 on failure.
     */
    public synchronized long addWorker(WorkerDataModel worker) {
        synchronized (__lock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("clinic_id", worker.medorgId);
            values.put("surname", worker.surname);
            values.put("name", worker.name);
            values.put("patronimic", worker.patronimic);
            // A null photo is left out, so the column takes its table default instead of an
            // explicit null.
            if (worker.photo != null) {
                values.put("photo", worker.photo);
            }
            values.put("description", worker.description);
            values.put("specialization", worker.specialization);
            values.put("qualification", worker.qualification);
            values.put("services", worker.services);
            values.put("work_with", worker.workWith);
            values.put("work_with_pediatrician_from", worker.workWithPediatricianFrom);
            values.put("work_with_pediatrician_to", worker.workWithPediatricianTo);
            values.put("is_work_with_adult", worker.workWithAdult);
            values.put("is_work_with_pediatrician", worker.workWithPediatrician);
            values.put("remote_id", worker.workerId);
            values.put("record_prepaid_only", worker.recordPrepaidOnly);
            values.put("deny_record_canel", worker.denyRecordCancel);
            values.put("post_name", worker.postName);
            values.put("post_type", worker.postType);
            values.put("experience", worker.experience);

            long newRowId = db.insert("WORKER", null, values);
            if (newRowId == -1 || newRowId == 0) {
                SLogger.i("DB", "Не удалось добавить врача");
            } else {
                SLogger.i("DB", "Добавлена запись в БД о враче (" + newRowId + ")");
            }
            return newRowId;
        }
    }

    /**
     * Matches on remote_id, which is not in the values, so the remote id itself never changes. A
     * null photo leaves the stored photo as it was. A null worker, or no matching row, changes
     * nothing.
     */
    public synchronized void editWorker(WorkerDataModel worker) {
        if (worker == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("clinic_id", worker.medorgId);
        values.put("surname", worker.surname);
        values.put("name", worker.name);
        values.put("patronimic", worker.patronimic);
        if (worker.photo != null) {
            values.put("photo", worker.photo);
        }
        values.put("description", worker.description);
        values.put("specialization", worker.specialization);
        values.put("qualification", worker.qualification);
        values.put("services", worker.services);
        values.put("work_with", worker.workWith);
        values.put("work_with_pediatrician_from", worker.workWithPediatricianFrom);
        values.put("work_with_pediatrician_to", worker.workWithPediatricianTo);
        values.put("is_work_with_adult", worker.workWithAdult);
        values.put("is_work_with_pediatrician", worker.workWithPediatrician);
        values.put("record_prepaid_only", worker.recordPrepaidOnly);
        values.put("deny_record_canel", worker.denyRecordCancel);
        values.put("post_name", worker.postName);
        values.put("post_type", worker.postType);
        values.put("experience", worker.experience);

        db.update("WORKER",
                values,
                "remote_id= ?",
                new String[]{String.valueOf(worker.workerId)});

    }

    /**
     * Indices 0 to 20 must line up with the order of DBContract.WORKER.COLUMNS, the projection
     * every caller passes. Any extra column after index 20 is ignored. Not synchronized itself, it
     * relies on its callers holding the monitor.
     */
    private WorkerDataModel readWorker(Cursor cursor) {
        int currentId = cursor.getInt(0);
        int COLUMN_CLINIC_ID = cursor.getInt(1);
        String COLUMN_SURNAME = cursor.getString(2);
        String COLUMN_NAME = cursor.getString(3);
        String COLUMN_PATRONIMIC = cursor.getString(4);
        String COLUMN_PHOTO = cursor.getString(5);
        String COLUMN_DESCRIPTION = cursor.getString(6);
        String COLUMN_SPECIALIZATION = cursor.getString(7);
        String COLUMN_QUALIFICATION = cursor.getString(8);
        String COLUMN_SERVICES = cursor.getString(9);
        String COLUMN_WORK_WITH = cursor.getString(10);
        String COLUMN_WORK_WITH_PEDIATRICIAN_FROM = cursor.getString(11);
        String COLUMN_WORK_WITH_PEDIATRICIAN_TO = cursor.getString(12);
        int COLUMN_IS_WORK_WITH_ADULT = cursor.getInt(13);
        int COLUMN_IS_WORK_WITH_PEDIATRICIAN = cursor.getInt(14);
        int COLUMN_REMOTE_ID = cursor.getInt(15);
        int COLUMN_RECORD_PREPAID_ONLY = cursor.getInt(16);
        int COLUMN_DENY_RECORD_CANCEL = cursor.getInt(17);
        String COLUMN_POST_NAME = cursor.getString(18);
        int COLUMN_POST_TYPE = cursor.getInt(19);
        String COLUMN_EXPERIENCE = cursor.getString(20);

        WorkerDataModel model = new WorkerDataModel();
        model.id = currentId;
        model.medorgId = COLUMN_CLINIC_ID;
        model.surname = COLUMN_SURNAME;
        model.name = COLUMN_NAME;
        model.patronimic = COLUMN_PATRONIMIC;
        model.photo = COLUMN_PHOTO;
        model.description = COLUMN_DESCRIPTION;
        model.specialization = COLUMN_SPECIALIZATION;
        model.qualification = COLUMN_QUALIFICATION;
        model.services = COLUMN_SERVICES;
        model.workWith = COLUMN_WORK_WITH;
        model.workWithPediatricianFrom = COLUMN_WORK_WITH_PEDIATRICIAN_FROM;
        model.workWithPediatricianTo = COLUMN_WORK_WITH_PEDIATRICIAN_TO;
        model.workWithAdult = COLUMN_IS_WORK_WITH_ADULT > 0;
        model.workWithPediatrician = COLUMN_IS_WORK_WITH_PEDIATRICIAN > 0;
        model.workerId = COLUMN_REMOTE_ID;
        // Each worker costs two further queries, so getWorkers over 10 workers runs 1 + 2×10 = 21
        // queries.
        model.doctors = getWorkerDoctor(model.workerId);
        model.branchIDs = getWorkerBranch(model.workerId);
        model.recordPrepaidOnly = COLUMN_RECORD_PREPAID_ONLY > 0;
        model.denyRecordCancel = COLUMN_DENY_RECORD_CANCEL > 0;
        model.postName = COLUMN_POST_NAME;
        model.postType = COLUMN_POST_TYPE;
        model.experience = COLUMN_EXPERIENCE;
        return model;
    }

    public synchronized WorkerDataModel getWorker(int workerId) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                "WORKER",
                DBContract.WORKER.COLUMNS,
                "remote_id = ?",
                new String[]{String.valueOf(workerId)}, null, null, null);
        WorkerDataModel model = null;
        if (cursor.moveToNext()) {
            model = readWorker(cursor);
        }
        cursor.close();
        return model;
    }

    /**
     * Ordered by surname. Each item carries its doctor and branch lists.
     */
    public synchronized ArrayList<WorkerDataModel> getWorkers() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "WORKER",
                DBContract.WORKER.COLUMNS,
                null,
                null, null, null,
                "surname");
        ArrayList<WorkerDataModel> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(readWorker(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Returns only remote ids. Duplicate remote_id rows collapse into one entry.
     */
    public synchronized HashSet<Integer> getWorkerHashSet() {
        //Список ключей достаточно эффективно определяет присутствие в нем
        HashSet<Integer> list = new HashSet<>();
        String[] projection = {
                "remote_id"};
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "WORKER",
                projection,
                null,
                null, null, null, null);
        while (cursor.moveToNext()) {
            list.add(cursor.getInt(0));
        }
        cursor.close();
        return list;
    }

    /**
     * Deletes only WORKER rows. The worker's WORKER_BRANCH and WORKER_DOCTOR rows stay until
     * removeWorkerBranch and removeWorkerDoctor are called.
     */
    public synchronized void removeWorker(int workerId) {
        SLogger.i("DB", "DeleteNotification(notificationId = " + workerId + "). ");
        SQLiteDatabase db = getWritableDatabase();
        db.delete(
                "WORKER",
                "remote_id = ?",
                new String[]{"" + workerId});
        Log.d("DB", "remove worker " + workerId);
    }

    /**
     * Removes every doctor link for the worker.
     */
    public synchronized void removeWorkerDoctor(int workerId) {
        SLogger.i("DB", "DeleteNotification(notificationId = " + workerId + "). ");
        SQLiteDatabase db = getWritableDatabase();
        db.delete(
                "WORKER_DOCTOR",
                "worker_id = ?",
                new String[]{"" + workerId});
    }

    //WORKER_BRANCH
    public synchronized long addWorkerBranch(int workerId, int branchId) {
        // An existing pair returns -1 without inserting, the same value an insert failure gives.
        // Callers cannot tell the two apart.
        if (findWorkerBranch(workerId, branchId)) return -1;
        synchronized (__lock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("worker_id", workerId);
            values.put("branch_id", branchId);
            long newRowId = db.insert("WORKER_BRANCH", null, values);
            return newRowId;
        }
    }

    /**
     * Removes all branch links for the worker. The overload below removes a single pair.
     */
    public synchronized void removeWorkerBranch(int workerId) {
        synchronized (__lock) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(
                    "WORKER_BRANCH",
                    "worker_id = ?",
                    new String[]{"" + workerId});
        }
    }

    public synchronized void removeWorkerBranch(int workerId, int branchId) {
        synchronized (__lock) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(
                    "WORKER_BRANCH",
                    "worker_id = ? AND branch_id = ?",
                    new String[]{"" + workerId, "" + branchId});
        }
    }

    /**
     * True when at least one row links this worker to this branch.
     */
    public synchronized boolean findWorkerBranch(int workerId, int branchId) {
        synchronized (__lock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(
                    "WORKER_BRANCH",
                    null,
                    "branch_id=? AND worker_id=?",
                    new String[]{"" + branchId, "" + workerId},
                    null,
                    null, null);
            if (cursor.moveToNext()) {
                cursor.close();
                return true;
            }
            cursor.close();
            return false;
        }
    }

    public synchronized List<WorkerDataModel> getWorkerBranchForBranch(int branchId) {
        // remote_id comes from WORKER and worker_id from WORKER_BRANCH, so each link row yields
        // one worker row.
        String table = "WORKER INNER JOIN WORKER_BRANCH ON remote_id = worker_id";
        String selection = "branch_id=? ";
        SQLiteDatabase db = getReadableDatabase();
        // branch_id is appended after the worker columns, at index 21. readWorker's indices 0 to
        // 20 stay valid and it ignores the extra column.
        Cursor cursor = db.query(table, ArrayUtils.concat(DBContract.WORKER.COLUMNS, new String[]{"branch_id"}),
                selection,
                new String[]{String.valueOf(branchId)}, null, null, "surname");
        List<WorkerDataModel> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(readWorker(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Branch ids for the worker in no set order, or an empty list if there are none.
     */
    public synchronized List<Integer> getWorkerBranch(int workerId) {
        String selection = "worker_id=? ";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursors = db.query("WORKER_BRANCH",
                new String[]{"branch_id"},
                selection,
                new String[]{String.valueOf(workerId)}, null, null, null);
        List<Integer> list = new ArrayList<>();
        while (cursors.moveToNext()) {
            list.add(cursors.getInt(0));
        }
        cursors.close();
        return list;
    }

    /**
     * Unlike addWorkerBranch, there is no duplicate check, so repeating a pair inserts another
     * row. Returns the row id, or -1 on failure.
     */
    public synchronized long addWorkerDoctor(int workerId, int doctorId) {
        synchronized (__lock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("worker_id", workerId);
            values.put("doctor_id", doctorId);
            long newRowId = db.insert("WORKER_DOCTOR", null, values);
            if (newRowId == -1 || newRowId == 0) {
                android.util.Log.d("WorkerRepository", "Не удалось добавить врача");
            } else {
                android.util.Log.d("WorkerRepository", "Добавлена запись в БД о враче (" + newRowId + ")");
            }
            return newRowId;
        }
    }

}
