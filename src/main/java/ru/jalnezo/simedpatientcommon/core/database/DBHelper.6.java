package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;

/**
 * Read and write access to the DOCTOR, WORKER_DOCTOR, DOCTOR_BRANCH, SERVICE and IDENTITY_DOCUMENT
 * tables. Every query result is read by column position, so each column array must keep the order
 * its getInt and getString indices expect.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Static, so it is shared by every DBHelper instance. Methods that take it exclude each other
     * across instances. Methods that are only synchronized exclude each other just on the same
     * instance.
     */
    private final static Object __lock = new Object();

    /**
     * Doctors linked to the worker through WORKER_DOCTOR. Returns an empty list when the worker
     * has none.
     */
    public synchronized List<DoctorModel> getWorkerDoctor(int worker_id) {
        synchronized (__lock) {
            ArrayList<DoctorModel> list = new ArrayList<>();
            String[] column = new String[]{"worker_id", "doctor_id",
                    "_id", "name", "record_without_time"
            };
            // The inner join drops links whose doctor has no DOCTOR row.
            String table = "WORKER_DOCTOR INNER JOIN DOCTOR ON doctor_id = DOCTOR._id";
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(table, column,
                    "worker_id=? ", new String[]{(worker_id + "") + ""},
                    null, null, null);
            while (cursor.moveToNext()) {
                int COLUMN_WORKER_ID = cursor.getInt(0);
                int COLUMN_DOCTOR_ID = cursor.getInt(1);

                int COLUMN_ID = cursor.getInt(2);
                String COLUMN_DOCTOR_NAME = cursor.getString(3);
                int COLUMN_IS_RECORD_WITHOUT_TIME = cursor.getInt(4);
                // The model takes doctor_id from column 1, not DOCTOR._id from column 2. The join
                // condition makes the two equal. Any positive flag value means true, while 0 or a
                // negative value means false.
                DoctorModel doct = new DoctorModel(COLUMN_DOCTOR_ID, COLUMN_DOCTOR_NAME,
                        COLUMN_IS_RECORD_WITHOUT_TIME <= 0 ? false : true);
                list.add(doct);
            }
            cursor.close();
            return list;
        }
    }

    /**
     * Returns -1 without inserting when a doctor with this id already exists. Otherwise it returns
     * the row id from insert, which is -1 on failure. The existence check runs before this method
     * takes __lock; findDoctor takes it on its own.
     */
    public synchronized long addDoctor(DoctorModel doctor) {
        if (findDoctor(doctor.id) != null) {
            return -1;
        }
        synchronized (__lock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();

            // The id is written explicitly, so DOCTOR._id holds the id carried by the model rather
            // than one assigned by the database.
            cv.put("_id", doctor.id);
            cv.put("name", doctor.name);
            cv.put("record_without_time", doctor.recordWithoutTime);
            long rowID = db.insert("DOCTOR", null, cv);
            // A row id of 0 is logged as a failure just like -1. The caller still receives the raw
            // value unchanged.
            if (rowID != -1 && rowID != 0) {
                SLogger.i("DB", "Добавлена запись в БД о doctor (" + rowID + ")");
            } else {
                SLogger.i("DB", "Не удалось добавить doctor");
            }
            return rowID;
        }

    }

    /**
     * Only name and the flag are changed, and doctor.id is the key. If no row has that id, nothing
     * changes and nothing is reported.
     */
    public synchronized void updateDoctor(DoctorModel doctor) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", doctor.name);
        cv.put("record_without_time", doctor.recordWithoutTime);
        db.update("DOCTOR",
                cv,
                "_id=?",
                new String[]{String.valueOf(doctor.id)});
    }

    /**
     * True only when insert returns a row id above 0. A failed insert returns -1, which gives
     * false.
     */
    public synchronized boolean addDoctorBranch(int doctor_id, int branch_id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("doctor_id", doctor_id);
        values.put("branch_id", branch_id);
        return (db.insert("DOCTOR_BRANCH", null, values) > 0);
    }

    /**
     * True when at least one matching link row was deleted.
     */
    public synchronized boolean removeDoctorBranch(int doctor_id, int branch_id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("DOCTOR_BRANCH", "branch_id = ? AND doctor_id =? ",
                new String[]{String.valueOf(branch_id), String.valueOf(doctor_id)}) > 0;
    }

    /**
     * A branchId of 0 means no branch filter: every doctor is returned, ordered by name.
     */
    public synchronized List<DoctorModel> getBranchDoctors(int branchId) {
        if (branchId == 0) {
            return getDoctors();
        }
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<DoctorModel> list = new ArrayList<>();
        // The id is qualified with DOCTOR because the query spans the joined link table. A doctor
        // linked to the branch twice appears twice in the result.
        String[] column = new String[]{"DOCTOR._id", "name", "record_without_time"};
        String table = "DOCTOR JOIN DOCTOR_BRANCH ON DOCTOR._id = DOCTOR_BRANCH.doctor_id";
        Cursor cursor = db.query(table, column,
                "DOCTOR_BRANCH.branch_id=? ", new String[]{String.valueOf(branchId)},
                null, null, "name");
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String name = cursor.getString(1);
            boolean isRecordWithoutTime = cursor.getInt(2) > 0;
            list.add(new DoctorModel(id, name, isRecordWithoutTime));
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the first matching doctor or null. The filter is on _id, so at most one row is
     * expected and the name ordering has no effect.
     */
    public synchronized DoctorModel findDoctor(int doct_id) {
        synchronized (__lock) {
            ArrayList<DoctorModel> list = new ArrayList<>();
            String[] column = new String[]{"_id", "name", "record_without_time"};
            String table = "DOCTOR";
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(table, column,
                    "_id=? ", new String[]{(doct_id + "") + ""},
                    null, null, "name");
            while (cursor.moveToNext()) {
                int COLUMN_ID = cursor.getInt(0);
                String COLUMN_DOCTOR_NAME = cursor.getString(1);
                boolean COLUMN_DOCTOR_RECORD_WITHOUT_TIME = cursor.getInt(2) > 0;
                DoctorModel doct = new DoctorModel(COLUMN_ID, COLUMN_DOCTOR_NAME, COLUMN_DOCTOR_RECORD_WITHOUT_TIME);
                list.add(doct);
            }
            cursor.close();
            return list.size() > 0 ? list.get(0) : null;
        }
    }

    /**
     * All doctors ordered by name. Returns an empty list when the table is empty.
     */
    public synchronized List<DoctorModel> getDoctors() {
        synchronized (__lock) {
            ArrayList<DoctorModel> list = new ArrayList<>();
            String[] column = new String[]{"_id", "name", "record_without_time"};
            String table = "DOCTOR";
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(table, column,
                    null, null,
                    null, null, "name");
            while (cursor.moveToNext()) {
                int COLUMN_ID = cursor.getInt(0);
                String COLUMN_DOCTOR_NAME = cursor.getString(1);
                boolean COLUMN_DOCTOR_RECORD_WITHOUT_TIME = cursor.getInt(2) > 0;
                DoctorModel doct = new DoctorModel(COLUMN_ID, COLUMN_DOCTOR_NAME, COLUMN_DOCTOR_RECORD_WITHOUT_TIME);
                list.add(doct);
            }
            cursor.close();
            return list;
        }
    }

    /**
     * Same result as findDoctor but without taking __lock. The cursor is closed on both the found
     * path and the not-found path.
     */
    public synchronized DoctorModel getDoctor(int doctorId) {
        String[] column = new String[]{"_id", "name", "record_without_time"};
        String table = "DOCTOR";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(table, column, "_id=?", new String[]{String.valueOf(doctorId)}, null, null, "name");
        if (cursor.moveToNext()) {
            int COLUMN_ID = cursor.getInt(0);
            String COLUMN_DOCTOR_NAME = cursor.getString(1);
            boolean COLUMN_DOCTOR_RECORD_WITHOUT_TIME = false;
            if (cursor.getInt(2) > 0) {
                COLUMN_DOCTOR_RECORD_WITHOUT_TIME = true;
            }
            cursor.close();
            return new DoctorModel(COLUMN_ID, COLUMN_DOCTOR_NAME, COLUMN_DOCTOR_RECORD_WITHOUT_TIME);
        }
        cursor.close();
        return null;
    }

    public synchronized void removeWorkerDoctor(int worker_id, int doctor_id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("WORKER_DOCTOR", "worker_id = ? AND doctor_id =? ",
                new String[]{"" + worker_id, "" + doctor_id});
    }

    /**
     * Only the DOCTOR row is deleted. WORKER_DOCTOR, DOCTOR_BRANCH and SERVICE rows that refer to
     * the doctor are not touched here.
     */
    public synchronized void removeDoctor(int doctor_id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("DOCTOR", "_id = ? ",
                new String[]{"" + doctor_id});
    }

    /**
     * The log line is written whether or not a row matched, because the delete count is ignored.
     */
    public synchronized void removeService(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("SERVICE", "_ID = ? ",
                new String[]{"" + id});
        SLogger.i("DB", "Удалена запись в БД о сервисе (" + id + ")");
    }

    /**
     * SQLite column names are case-insensitive, so "_ID" here and "_id" in the other tables name
     * the same kind of key column. Returns the row id from insert, -1 on failure. A value of 0 is
     * also logged as a failure.
     */
    public synchronized long addService(ServiceModel serv) {
        synchronized (__lock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put("_ID", serv.id);
            cv.put("serv_type_id", serv.serv_type_id);
            cv.put("doct_id", serv.doct_id);
            cv.put("serv_grp_id", serv.serv_grp_id);
            cv.put("name", serv.name);
            cv.put("code", serv.code);
            cv.put("description", serv.description);
            cv.put("duration", serv.duration);
            cv.put("deadline", serv.deadline);
            cv.put("NDS", serv.nds);
            cv.put("PRICE", serv.price);
            cv.put("day_to_prepare", serv.day_to_prepare);
            cv.put("message_to_prepare", serv.message_to_prepare);

            long rowID = db.insert("SERVICE", null, cv);
            if (rowID != -1 && rowID != 0) {
                SLogger.i("DB", "Добавлена запись в БД о сервисе (" + rowID + ")");
            } else {
                SLogger.i("DB", "Не удалось добавить о сервисе");
            }
            return rowID;
        }
    }

    /**
     * Every column is rewritten, including _ID, which receives the same value that selects the
     * row. A missing row results in no change.
     */
    public synchronized void updateService(ServiceModel serv) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("_ID", serv.id);
        cv.put("serv_type_id", serv.serv_type_id);
        cv.put("doct_id", serv.doct_id);
        cv.put("serv_grp_id", serv.serv_grp_id);
        cv.put("name", serv.name);
        cv.put("code", serv.code);
        cv.put("description", serv.description);
        cv.put("duration", serv.duration);
        cv.put("deadline", serv.deadline);
        cv.put("NDS", serv.nds);
        cv.put("PRICE", serv.price);
        cv.put("day_to_prepare", serv.day_to_prepare);
        cv.put("message_to_prepare", serv.message_to_prepare);
        db.update("SERVICE",
                cv,
                "_ID= ?",
                new String[]{"" + serv.id});
    }

    /**
     * Returns the service with this id or null. The thirteen columns are read by position 0 to 12
     * in the order of the column array.
     */
    public synchronized ServiceModel getService(int servId) {
        synchronized (__lock) {
            ArrayList<ServiceModel> list = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            String[] column = new String[]{"_ID", "serv_type_id",
                    "doct_id", "serv_grp_id",
                    "name", "code",
                    "description", "duration",
                    "deadline", "NDS",
                    "PRICE", "day_to_prepare",
                    "message_to_prepare"
            };
            String table = "SERVICE";
            Cursor cursor = db.query(table, column,
                    "_ID=? ", new String[]{"" + servId},
                    null, null, "name");
            if (cursor.moveToNext()) {
                ServiceModel serv = new ServiceModel();
                int COLUMN_SERV_ID = cursor.getInt(0);
                int COLUMN_SERV_TYPE_ID = cursor.getInt(1);
                int COLUMN_DOCTOR_ID = cursor.getInt(2);
                int COLUMN_SERV_GRP_ID = cursor.getInt(3);
                String COLUMN_NAME = cursor.getString(4);
                String COLUMN_CODE = cursor.getString(5);
                String COLUMN_DESCRIPTION = cursor.getString(6);
                int COLUMN_DURATION = cursor.getInt(7);
                String COLUMN_DEADLINE = cursor.getString(8);
                int COLUMN_NDS = cursor.getInt(9);
                // The price is read as a double, while NDS and duration are read as ints.
                double COLUMN_PRICE = cursor.getDouble(10);
                int COLUMN_DAYS_TO_PREPARE = cursor.getInt(11);
                String COLUMN_MESSAGE_TO_PREPARE = cursor.getString(12);

                serv.id = COLUMN_SERV_ID;
                serv.serv_type_id = COLUMN_SERV_TYPE_ID;
                serv.doct_id = COLUMN_DOCTOR_ID;
                serv.serv_grp_id = COLUMN_SERV_GRP_ID;
                serv.name = COLUMN_NAME;
                serv.code = COLUMN_CODE;
                serv.description = COLUMN_DESCRIPTION;
                serv.duration = COLUMN_DURATION;
                serv.deadline = COLUMN_DEADLINE;
                serv.nds = COLUMN_NDS;
                serv.price = COLUMN_PRICE;
                serv.day_to_prepare = COLUMN_DAYS_TO_PREPARE;
                serv.message_to_prepare = COLUMN_MESSAGE_TO_PREPARE;
                list.add(serv);
            }
            if (servId == 96369) {
                System.out.println();
            }
            cursor.close();
            return list.size() > 0 ? list.get(0) : null;
        }
    }

    /**
     * Services whose doct_id matches, ordered by name. Returns an empty list when there are none.
     */
    public synchronized ArrayList<ServiceModel> getServiceDoctor(int doctorId) {
        ArrayList<ServiceModel> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] column = new String[]{"_ID", "serv_type_id",
                "doct_id", "serv_grp_id",
                "name", "code",
                "description", "duration",
                "deadline", "NDS",
                "PRICE", "day_to_prepare",
                "message_to_prepare"
        };
        String table = "SERVICE";
        Cursor cursor = db.query(table, column,
                "doct_id=? ", new String[]{"" + doctorId},
                null, null, "name");
        while (cursor.moveToNext()) {
            ServiceModel serv = new ServiceModel();
            int COLUMN_ID = cursor.getInt(0);
            int COLUMN_SERV_TYPE_ID = cursor.getInt(1);
            int COLUMN_DOCTOR_ID = cursor.getInt(2);
            int COLUMN_SERV_GRP_ID = cursor.getInt(3);
            String COLUMN_NAME = cursor.getString(4);
            String COLUMN_CODE = cursor.getString(5);
            String COLUMN_DESCRIPTION = cursor.getString(6);
            int COLUMN_DURATION = cursor.getInt(7);
            String COLUMN_DEADLINE = cursor.getString(8);
            int COLUMN_NDS = cursor.getInt(9);
            double COLUMN_PRICE = cursor.getDouble(10);
            int COLUMN_DAYS_TO_PREPARE = cursor.getInt(11);
            String COLUMN_MESSAGE_TO_PREPARE = cursor.getString(12);

            serv.id = COLUMN_ID;
            serv.serv_type_id = COLUMN_SERV_TYPE_ID;
            serv.doct_id = COLUMN_DOCTOR_ID;
            serv.serv_grp_id = COLUMN_SERV_GRP_ID;
            serv.name = COLUMN_NAME;
            serv.code = COLUMN_CODE;
            serv.description = COLUMN_DESCRIPTION;
            serv.duration = COLUMN_DURATION;
            serv.deadline = COLUMN_DEADLINE;
            serv.nds = COLUMN_NDS;
            serv.price = COLUMN_PRICE;
            serv.day_to_prepare = COLUMN_DAYS_TO_PREPARE;
            serv.message_to_prepare = COLUMN_MESSAGE_TO_PREPARE;
            list.add(serv);
        }
        cursor.close();
        return list;
    }

    /**
     * All services ordered by name. Returns an empty list when the table is empty.
     */
    public synchronized ArrayList<ServiceModel> getServices() {
        ArrayList<ServiceModel> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] column = new String[]{"_ID", "serv_type_id",
                "doct_id", "serv_grp_id",
                "name", "code",
                "description", "duration",
                "deadline", "NDS",
                "PRICE", "day_to_prepare",
                "message_to_prepare"
        };
        String table = "SERVICE";
        Cursor cursor = db.query(table, column,
                null, null,
                null, null, "name");
        while (cursor.moveToNext()) {
            ServiceModel serv = new ServiceModel();
            int COLUMN_ID = cursor.getInt(0);
            int COLUMN_SERV_TYPE_ID = cursor.getInt(1);
            int COLUMN_DOCTOR_ID = cursor.getInt(2);
            int COLUMN_SERV_GRP_ID = cursor.getInt(3);
            String COLUMN_NAME = cursor.getString(4);
            String COLUMN_CODE = cursor.getString(5);
            String COLUMN_DESCRIPTION = cursor.getString(6);
            int COLUMN_DURATION = cursor.getInt(7);
            String COLUMN_DEADLINE = cursor.getString(8);
            int COLUMN_NDS = cursor.getInt(9);
            double COLUMN_PRICE = cursor.getDouble(10);
            int COLUMN_DAYS_TO_PREPARE = cursor.getInt(11);
            String COLUMN_MESSAGE_TO_PREPARE = cursor.getString(12);

            serv.id = COLUMN_ID;
            serv.serv_type_id = COLUMN_SERV_TYPE_ID;
            serv.doct_id = COLUMN_DOCTOR_ID;
            serv.serv_grp_id = COLUMN_SERV_GRP_ID;
            serv.name = COLUMN_NAME;
            serv.code = COLUMN_CODE;
            serv.description = COLUMN_DESCRIPTION;
            serv.duration = COLUMN_DURATION;
            serv.deadline = COLUMN_DEADLINE;
            serv.nds = COLUMN_NDS;
            serv.price = COLUMN_PRICE;
            serv.day_to_prepare = COLUMN_DAYS_TO_PREPARE;
            serv.message_to_prepare = COLUMN_MESSAGE_TO_PREPARE;
            list.add(serv);
        }
        cursor.close();
        return list;
    }

    /**
     * Only column 0, the service id, is used. The set drops repeated ids, and the name ordering
     * does not carry into a HashSet.
     */
    public synchronized HashSet<Integer> getHashSetServices() {
        HashSet<Integer> list = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] column = new String[]{"_ID", "serv_type_id",
                "doct_id", "serv_grp_id",
                "name", "code",
                "description", "duration",
                "deadline", "NDS",
                "PRICE"
        };
        String table = "SERVICE";
        Cursor cursor = db.query(table, column,
                null, null,
                null, null, "name");
        while (cursor.moveToNext()) {
            int COLUMN_ID = cursor.getInt(0);
            list.add(COLUMN_ID);
        }
        cursor.close();
        return list;
    }

    /**
     * Replaces every IDENTITY_DOCUMENT row of the patient with one new row whose status is Sent.
     * Returns true only when the insert succeeded; the previous document then no longer exists.
     */
    public synchronized Boolean setIdentityDocument(int patientId, IdentityDocument identityDocument, String snils) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("doctype", identityDocument.getDocType());
        values.put("serial", identityDocument.getSerial());
        values.put("number", identityDocument.getNumber());
        values.put("date", identityDocument.getDate());
        values.put("organization", identityDocument.getOrganization());
        values.put("organizationcode", identityDocument.getOrganizationCode());
        values.put("snils", snils);
        values.put("patient_id", patientId);
        values.put("status", ActionStatus.Sent.getStatus());

        // replace the patient's document with the new one in a single transaction
        db.beginTransaction();
        // The delete runs before the insert so that after a success this method leaves exactly one
        // document row for the patient.
        db.delete("IDENTITY_DOCUMENT", "patient_id= ?", new String[]{String.valueOf(patientId)});
        long rowID = db.insert("IDENTITY_DOCUMENT", null, values);
        // On a failed insert the transaction is ended without being marked successful. The delete
        // is then rolled back and the old document stays in place.
        if (rowID == -1) {
            SLogger.e("DB", "Failed to add identity document");
        } else {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
        return rowID != -1;
    }

}
