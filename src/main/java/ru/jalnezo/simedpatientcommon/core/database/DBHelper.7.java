package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;
import java.util.ArrayList;
import java.util.List;

import kotlin.Triple;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus;
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType;
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity;
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument;
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType;
import ru.jalnezo.simedpatientcommon.utils.DateUtils;

/**
 * Every public method except setMainUser is synchronized on this helper. Calls through one
 * instance therefore run one at a time.
 */
public class DBHelper extends SQLiteOpenHelper {
    private final Context mContext;

    /**
     * Returns (null, null) when the patient has no identity document. Otherwise the first row is
     * read, and the SNILS value comes back separately from the document.
     */
    public synchronized Pair<IdentityDocument, String> getUserIdentityDocument(int patientId) {

            String[] projection = {
                    "doctype",
                    "serial",
                    "number",
                    "date",
                    "organization",
                    "organizationcode",
                    "snils"
            };

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor c = db.query(
                    "IDENTITY_DOCUMENT",  // The table to query
                    projection,               // The array of columns to return (pass null to get all)
                    "patient_id=?",                // The columns for the WHERE clause
                    new String[]{String.valueOf(patientId)},            // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null               // The sort order
            );
            if (!c.moveToNext()) {
                c.close();
                return Pair.create(null, null);
            }
            // Column indices follow the projection order above. Index 0 is doctype, and index 6 is
            // snils.
            int type = c.getInt(0);
            String typeText = mContext.getResources().getString(IdentityDocumentType.getTextId(type));
            IdentityDocument doc = new IdentityDocument(type, typeText, c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5));
            String snils = c.getString(6);

            c.close();
            return Pair.create(doc, snils);



    }


    /**
     * Returns true only when exactly one row was updated. No row, or several rows for the patient,
     * gives false, although in the second case the rows are still changed.
     */
    public synchronized boolean setUserIdentityDocumentStatus(int patient_id, ActionStatus status, String error) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        int count = db.update(
                "IDENTITY_DOCUMENT",
                values,
                "patient_id=?",
                new String[]{String.valueOf(patient_id)});
        return count == 1;


    }


    /**
     * Both parts are null when no row exists. The status alone is null when its stored code is
     * rejected by getActionStatus.
     */
    public synchronized Pair<ActionStatus, String> getUserIdentityDocumentStatus(int patient_id) {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] cols = {
                    "status",
                    "error"
            };

            Cursor c = db.query(
                    "IDENTITY_DOCUMENT",  // The table to query
                    cols,                               // The array of columns to return (pass null to get all)
                    "patient_id=?",                // The columns for the WHERE clause
                    new String[]{String.valueOf(patient_id)},                            // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null               // The sort order
            );

        ActionStatus status = null;
        String error = null;
            if (c.moveToNext()) {
                try {
                    status = ActionStatus.getActionStatus(c.getInt(0));
                } catch (Exception ignore) {}
                error = c.getString(1);
            }
            c.close();



        return Pair.create(status, error);
    }

    /**
     * The inner join leaves out actions whose patient has no CLINIC_PATIENT row. Each pair is
     * (barcode, action guid).
     */
    public synchronized List<Pair<String, String>> getActiveActions() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT CLINIC_PATIENT.barcode, PATIENT_ACTION.guid FROM PATIENT_ACTION JOIN CLINIC_PATIENT ON PATIENT_ACTION.patient_id=CLINIC_PATIENT.patient_id", new String[0]);
        List<Pair<String, String>> res = new ArrayList<>();
        while (c.moveToNext()) {
            res.add(Pair.create(c.getString(0), c.getString(1)));
        }
        c.close();
        return res;
    }

    /**
     * Returns false and logs when insert reports -1.
     */
    public synchronized Boolean addAction(int patientId, String guid, PatientActionType type, String refGuid) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("ref_guid", refGuid);
        values.put("type", type.getPatientActionTypeCode());
        values.put("patient_id", patientId);

        long newRowId = db.insert("PATIENT_ACTION", null, values);
        if (newRowId == -1)
            SLogger.e("DB", "Failed to add identity document");
        return (newRowId != -1);

    }
    /**
     * Lists the pending actions of one type. The ref_guid column is stored in objectID, and
     * actionType is taken from the argument rather than the row.
     */
    public synchronized List<ActionEntity> getActiveActions(PatientActionType type) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] cols = {
                "guid",
                "ref_guid",
                "patient_id"
        };

        Cursor c = db.query(
                "PATIENT_ACTION",  // The table to query
                cols,                               // The array of columns to return (pass null to get all)
                "type=?",                // The columns for the WHERE clause
                new String[]{String.valueOf(type.getPatientActionTypeCode())},
                null,                     // don't group the rows
                null,                                     // don't filter by row groups
                null               // The sort order
        );

        List<ActionEntity> res = new ArrayList<>();


        while (c.moveToNext()) {
            ActionEntity action = new ActionEntity();
            action.actionType = type.getPatientActionTypeCode();
            action.guid = c.getString(0);
            action.objectID = c.getString(1);
            action.clinicPatientId = c.getInt(2);
            res.add(action);
        }
        c.close();
        return res;
    }

    public synchronized boolean deleteAction(String guid) {
        SQLiteDatabase db = this.getWritableDatabase();
        int count = db.delete("PATIENT_ACTION", "guid=?", new String[]{guid});
        return count == 1;
    }

    /**
     * Contract rows are keyed by the action guid here, so the guid of the contract action doubles
     * as PATIENT_CONTRACT.guid.
     */
    private void setContractMissed(String guid, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("status", ActionStatus.InternalError.getStatus());
        db.update("PATIENT_CONTRACT", values, "guid=?", new String[]{guid});
    }

    /**
     * Identity documents have no action guid column, so the row is found through the patient the
     * action belonged to.
     */
    private void setIdentityDocumentMissed(int patient_id, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("status", ActionStatus.InternalError.getStatus());
        db.update("IDENTITY_DOCUMENT", values, "patient_id=?", new String[]{String.valueOf(patient_id)});
    }

    /**
     * Signing entries are matched by action_guid, not by their own guid, and get Error rather than
     * InternalError.
     */
    private void setReceptionDocumentMissed(String guid, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("status", ActionStatus.Error.getStatus());
        db.update("RECEPTION_SIGNING", values, "action_guid=?", new String[]{guid});
    }

    /**
     * Handles an action the server no longer knows. The action's own record is marked failed, then
     * the action row is removed. Returns false when no action with this guid exists, and then
     * nothing is changed.
     */
    public synchronized boolean deleteNotFoundAction(String guid) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] cols = {
                "type",
                "patient_id"
        };

        Cursor c = db.query(
                "PATIENT_ACTION",  // The table to query
                cols,                               // The array of columns to return (pass null to get all)
                "guid=?",                // The columns for the WHERE clause
                new String[]{guid},
                null,                     // don't group the rows
                null,                                     // don't filter by row groups
                null               // The sort order
        );

        int clinicPatientId = 0;
        PatientActionType actionType = null;

        // Type and patient must be read before the delete below, because they decide which related
        // record gets marked.
        if (c.moveToNext()) {
            actionType = PatientActionType.valueOf(c.getInt(0));
            clinicPatientId = c.getInt(1);
        }
        c.close();
        if (actionType == null)
            return false;
        // Action types without a case here are only deleted. No related record is updated for
        // them.
        switch (actionType) {
            case sign_person_dogovor_request:
                setContractMissed(guid, db);
                break;
            case send_identity_data_request:
                setIdentityDocumentMissed(clinicPatientId, db);
                break;
            case sign_reception_document_request:
                setReceptionDocumentMissed(guid, db);
                break;
        }


        int count = db.delete("PATIENT_ACTION", "guid=?", new String[]{guid});
        return count == 1;
    }

    /**
     * Tri-state result. It is null when the patient row is missing or the column is NULL, true for
     * any positive value, and false otherwise.
     */
    public synchronized Boolean getUserSendToEGISZ(int patient_id) {
        SQLiteDatabase db = this.getReadableDatabase();
            String[] cols = {
                    "send_to_egisz"
            };

            Cursor c = db.query(
                    "PATIENT",  // The table to query
                    cols,                               // The array of columns to return (pass null to get all)
                    "_id=?",                // The columns for the WHERE clause
                    new String[]{String.valueOf(patient_id)},
                    null,                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null               // The sort order
            );

        Boolean result = null;

            if (c.moveToNext()) {
                if (!c.isNull(0))
                    result = (c.getInt(0) > 0);
            }

            c.close();


        return result;
    }


    public synchronized boolean setUserSendToEGISZ(int patient_id, Boolean send) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // A null choice is written as SQL NULL, which getUserSendToEGISZ reads back as "not
        // decided" (null).
        values.put("send_to_egisz", send == null ? null : (send ? 1 : 0));
        int count = db.update(
                "PATIENT",
                values,
                "_id=?",
                new String[]{String.valueOf(patient_id)});
        return count == 1;


    }


    public synchronized boolean addUserContract(int patient_id, String guid, String error) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("patient_id", patient_id);
        values.put("guid", guid);
        // A null guid means the contract request never got an id, so the row is stored with Error
        // status and the error text. Any non-null guid is stored as Sent.
        values.put("status", guid == null ? ActionStatus.Error.getStatus() : ActionStatus.Sent.getStatus());
        values.put("error", error);
        // The contract swap runs in one transaction. If the insert below fails, the transaction is
        // never marked successful, so endTransaction rolls back the document re-pointing and the
        // delete as well.
        db.beginTransaction();

        String[] cols = {
                "guid"
        };

        Cursor c = db.query(
                "PATIENT_CONTRACT",  // The table to query
                cols,                               // The array of columns to return (pass null to get all)
                "patient_id=?",                // The columns for the WHERE clause
                new String[]{String.valueOf(patient_id)},
                null,                     // don't group the rows
                null,                                     // don't filter by row groups
                null               // The sort order
        );

        // The previous contract guid must be read before the delete below removes it. Without it,
        // the documents filed under that guid could no longer be found and moved.
        String exGUID = null;
        if (c.moveToNext())
            exGUID = c.getString(0);
        c.close();
        // Documents of the replaced contract are moved to the new guid and set back to Loading, so
        // they follow the new contract instead of being orphaned. When there is no previous
        // contract, nothing is moved.
        if (exGUID != null) {
            ContentValues vals = new ContentValues();
            vals.put("reception_guid", guid);
            vals.put("document_status", ReceptionDocumentStatus.Loading.getStatus());
            db.update("RECEPTION_DOCUMENT", vals, "reception_guid=?", new String[]{exGUID});
        }
        // Removing every earlier row for the patient keeps at most one contract row per
        // patient_id. Lookups by patient_id read only the first matching row.
        db.delete("PATIENT_CONTRACT","patient_id= ?",new String[]{String.valueOf(patient_id)});
        long newRowId = db.insert(
                "PATIENT_CONTRACT",
                null,
                values);
        // Committed only when the new contract row was inserted.
        if (newRowId != -1)
            db.setTransactionSuccessful();

        db.endTransaction();

        return (newRowId != -1);
    }


    public synchronized boolean setUserContractStatus(int patient_id, ActionStatus status, String error, String dateEnd) {
        SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("status", status.getStatus());
            values.put("error", error);
            values.put("end_date", dateEnd);
           int count = db.update(
                    "PATIENT_CONTRACT",
                    values,
                    "patient_id=?",
                    new String[]{String.valueOf(patient_id)});
           return count == 1;


    }


    public synchronized Triple<ActionStatus, String, String> getUserContractStatus(int patient_id) {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] cols = {
                    "status",
                    "error",
                    "end_date"
            };

            Cursor c = db.query(
                    "PATIENT_CONTRACT",  // The table to query
                    cols,                               // The array of columns to return (pass null to get all)
                    "patient_id=?",                // The columns for the WHERE clause
                    new String[]{String.valueOf(patient_id)},
                    null,                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null               // The sort order
            );


        ActionStatus status = null;
        String error = null;
        String endDate = null;
            if (c.moveToNext()) {
                // A status code that getActionStatus rejects leaves status null instead of failing
                // the read. The error and end date are still returned.
                try {
                    status = ActionStatus.getActionStatus(c.getInt(0));
                } catch (Exception ignore) {
                }
                error = c.getString(1);
                endDate = c.getString(2);
            }
            c.close();
        // Only a Success status is checked against the end date. Other statuses are returned as
        // stored.
        if (status == ActionStatus.Success) {
            // A successful contract with no end date is reported as if no contract existed.
            if (endDate == null)
                return new Triple<ActionStatus, String, String>(null, null, null);
            // An empty end date marks a contract without expiry. The status is kept and the date
            // is returned as null.
            if (endDate.isEmpty())
                return new Triple<ActionStatus, String, String>(status, error, null);
            DateTimeHelper dth = new DateTimeHelper();
            dth.Parce(endDate);
            // A successful contract whose end date is before the current date counts as expired
            // and is reported as absent (all nulls).
            if (dth.toDate().compareTo(DateUtils.Companion.getCurrentDate()) < 0)
                return new Triple<ActionStatus, String, String>(null, null, null);
        }
        return new Triple<ActionStatus, String, String>(status, error, endDate);
    }

    /**
     * Returns null, not an empty list, when the patient has no guid for this document type.
     */
    public synchronized List<ReceptionDocumentEntity> getUserContractFiles(int patient_id, SignDocumentType sign) {
        String guid = getUserContractGUID(patient_id, sign);
        if (guid == null)
            return null;
        ReceptionRecordDocumentsDBHelper helper = new ReceptionRecordDocumentsDBHelper(this);
        List<ReceptionDocumentEntity> files = helper.readAllDocumentsAtReceptionRecordGUID(guid);
        return files;
    }

    public synchronized String getUserContractGUID(int patient_id) {
        return getUserContractGUID(patient_id,SignDocumentType.Contract);
    }

    /**
     * Contract selects PATIENT_CONTRACT. Every other document type reads PATIENT_EGISZ_STATUS.
     * Only the first matching row's guid is returned, or null when the patient has none.
     */
    public synchronized String getUserContractGUID(int patient_id, SignDocumentType sign) {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] cols = {
                    "guid"
            };

            Cursor c = db.query(
                    sign == SignDocumentType.Contract ? "PATIENT_CONTRACT" : "PATIENT_EGISZ_STATUS",
                    cols,                               // The array of columns to return (pass null to get all)
                    "patient_id=?",                // The columns for the WHERE clause
                    new String[]{String.valueOf(patient_id)},
                    null,                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null               // The sort order
            );


            String guid = null;

            if (c.moveToNext()) {
                guid = c.getString(0);
            }
            c.close();
        return guid;
    }

    /**
     * Resolves patient to contract guid, then to the document guid filed under it. Null at either
     * step gives null.
     */
    public synchronized String getUserContractFileGUID(int patient_id) {
        String guid = getUserContractGUID(patient_id, SignDocumentType.Contract);
        if (guid == null)
            return null;
        return getUserContractFileGUID(guid);

    }

    public synchronized String getUserEGISZContractFileGUID(int patient_id) {
        String guid = getUserContractGUID(patient_id, SignDocumentType.EGISZConsent);
        if (guid == null)
            return null;
        return getUserContractFileGUID(guid);

    }

    /**
     * The recordGUID is matched against RECEPTION_DOCUMENT.reception_guid. Contract and consent
     * documents are filed under their record's guid there.
     */
    public synchronized String getUserContractFileGUID(String recordGUID) {
        SQLiteDatabase db = this.getReadableDatabase();
            String[] cols = {
                    "document_guid"
            };

            Cursor c = db.query(
                    "RECEPTION_DOCUMENT",  // The table to query
                    cols,                               // The array of columns to return (pass null to get all)
                    "reception_guid=?",                // The columns for the WHERE clause
                    new String[]{recordGUID},
                    null,                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null               // The sort order
            );


            String guid = null;

            if (c.moveToNext()) {
                guid = c.getString(0);
            }
            c.close();

        return guid;
    }



    /**
     * Goes through the contract guid only, never the EGISZ consent guid.
     */
    public synchronized ReceptionDocumentStatus getUserContractFileStatus(int patient_id) {
        String recordGUID = getUserContractGUID(patient_id);
        if (recordGUID == null)
            return null;
        return getUserContractFileStatus(recordGUID);
    }

    public synchronized ReceptionDocumentStatus getUserContractFileStatus(String recordGUID) {
        SQLiteDatabase db = this.getReadableDatabase();
            String[] cols = {
                    "document_status"
            };

            Cursor c = db.query(
                    "RECEPTION_DOCUMENT",  // The table to query
                    cols,                               // The array of columns to return (pass null to get all)
                    "reception_guid=?",                // The columns for the WHERE clause
                    new String[]{recordGUID},
                    null,                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null               // The sort order
            );


            ReceptionDocumentStatus status = null;

            if (c.moveToNext()) {
                status = ReceptionDocumentStatus.Companion.fromInt(c.getInt(0));
            }
            c.close();

        return status;

    }

    /**
     * The table is cleared before the insert, so it holds at most one main patient. If the insert
     * fails, the table is left with no main patient.
     */
    public boolean setMainUser(int patient_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("patient_id", patient_id);
        db.execSQL("delete from PATIENT_MAIN");

        long res = db.insert("PATIENT_MAIN", null, values);

        return res >= 0;
    }

    /**
     * Returns null when no main patient has been set.
     */
    public synchronized UserDataModel getMainUser() {

        SQLiteDatabase db = this.getReadableDatabase();
        try(Cursor c = db.rawQuery("select * from PATIENT_MAIN", null)){
            if (c.moveToNext()) {
                // Reads column 0 of "select *", which relies on patient_id being the first column
                // of PATIENT_MAIN.
                int patient_id = c.getInt(0);
                return ReadPatient(patient_id);
            } else
                return null;
        }
    }

    /**
     * The result is the action guid of the latest signing entry for the reception, or null when it
     * was never signed.
     */
    public synchronized String getReceptionSignedDocumentsGUID(String receptionDocumentGUID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] cols = {
                "action_guid"
        };

        Cursor c = db.query(
                "RECEPTION_SIGNING",  // The table to query
                cols,                               // The array of columns to return (pass null to get all)
                "guid=?",                // The columns for the WHERE clause
                new String[]{receptionDocumentGUID},
                null,                     // don't group the rows
                null,                                     // don't filter by row groups
                null               // The sort order
        );


        String guid = null;

        if (c.moveToNext()) {
            guid = c.getString(0);
        }
        c.close();
        return guid;
    }

    /**
     * Signed files are stored under the signing entry's action guid, not under the reception guid
     * passed in.
     */
    public synchronized List<ReceptionDocumentEntity> getReceptionSignedDocuments(String receptionDocumentGUID) {
        String guid = getReceptionSignedDocumentsGUID(receptionDocumentGUID);
        if (guid == null)
            return null;
        ReceptionRecordDocumentsDBHelper helper = new ReceptionRecordDocumentsDBHelper(this);
        List<ReceptionDocumentEntity> files = helper.readAllDocumentsAtReceptionRecordGUID(guid);
        return files;
    }

    /**
     * Replaces the signing entry for one reception in a single transaction. Documents move to the
     * new action guid, any old entry is dropped, and the new entry is inserted, all or nothing.
     */
    public synchronized boolean addReceptionSignEntry(String receptionGUID, String actionGUID, int patient_id) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        boolean result = true;

        String[] cols = {
                "action_guid"
        };

        Cursor c = db.query(
                "RECEPTION_SIGNING",  // The table to query
                cols,                               // The array of columns to return (pass null to get all)
                "guid=?",                // The columns for the WHERE clause
                new String[]{receptionGUID},
                null,                     // don't group the rows
                null,                                     // don't filter by row groups
                null               // The sort order
        );


        // When the reception was signed before, its documents are stored under the previous action
        // guid. They are re-pointed to the new action guid so the signed files stay reachable from
        // the new entry.
        if (c.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("reception_guid", actionGUID);
            db.update("RECEPTION_DOCUMENT", values, "reception_guid=?", new String[]{c.getString(0)});

        }
        c.close();

        // The delete count doubles as the repeat flag. Example: a reception signed once already
        // has one row, so 1 is deleted and is_repeat is stored as true.
        boolean isRepeat = (db.delete("RECEPTION_SIGNING", "guid=?", new String[]{receptionGUID}) > 0);

        ContentValues values = new ContentValues();
        values.put("guid", receptionGUID);
        values.put("action_guid", actionGUID);
        values.put("patient_id", patient_id);
        values.put("is_repeat", isRepeat);
        values.put("status", ActionStatus.Sent.getStatus());

        long newRowId = db.insert("RECEPTION_SIGNING", null, values);
        if (newRowId < 0)
            result = false;


        // Without this call, endTransaction rolls back the re-pointing and the delete when the
        // insert failed.
        if (result)
            db.setTransactionSuccessful();

        db.endTransaction();

        return result;
    }

    public synchronized boolean setReceptionSignStatus(String recordGUID, ActionStatus status, String error) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        int count = db.update("RECEPTION_SIGNING", values, "guid=?", new String[]{recordGUID});
        return count == 1;


    }


    /**
     * When the reception has no signing entry, the result is (null, null, false).
     */
    public synchronized Triple<ActionStatus, String, Boolean> getReceptionSignStatus(String recordGUID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] cols = {
                "status",
                "error",
                "is_repeat",
        };

        Cursor c = db.query(
                "RECEPTION_SIGNING",  // The table to query
                cols,                               // The array of columns to return (pass null to get all)
                "guid=?",                // The columns for the WHERE clause
                new String[]{recordGUID},
                null,                     // don't group the rows
                null,                                     // don't filter by row groups
                null               // The sort order
        );


        Triple<ActionStatus, String, Boolean> res = new Triple<ActionStatus, String, Boolean>(null, null, false);

        if (c.moveToNext()) {
            res = new Triple<ActionStatus, String, Boolean>(ActionStatus.getActionStatus(c.getInt(0)), c.getString(1), (c.getInt(2) != 0));
        }
        c.close();

        return res;

    }

    /**
     * Matches by the action guid, unlike setReceptionSignStatus, which matches by the reception
     * guid.
     */
    public synchronized boolean setReceptionSignStatusAtAction(String recordActionGUID, ActionStatus status, String error) {
        SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("status", status.getStatus());
            values.put("error", error);
            int count = db.update("RECEPTION_SIGNING", values, "action_guid=?", new String[]{recordActionGUID});
            return count == 1;
    }

    /**
     * True while a get_medical_data_request action referencing this reception is still in
     * PATIENT_ACTION. Such actions are removed from the table when they end.
     */
    public synchronized boolean isReceptionMedicalDataLoading(String receptionGuid) {
        SQLiteDatabase db = this.getReadableDatabase();
            String[] cols = {
                    "guid"
            };

            Cursor c = db.query(
                    "PATIENT_ACTION",  // The table to query
                    cols,                               // The array of columns to return (pass null to get all)
                    "ref_guid=? AND type=?",                // The columns for the WHERE clause
                    new String[]{receptionGuid, String.valueOf(PatientActionType.get_medical_data_request.getPatientActionTypeCode())},
                    null,                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null               // The sort order
            );


            boolean isLoading = c.moveToNext();

            c.close();

        return isLoading;
    }

    /**
     * Returns the reception guid of the first document with this guid, or null when none exists.
     */
    public synchronized String getReceptionGuidByDocumentGuid(String documentGuid) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] cols = {
                "reception_guid"
        };

        Cursor c = db.query(
                "RECEPTION_DOCUMENT",  // The table to query
                cols,                               // The array of columns to return (pass null to get all)
                "document_guid=?",                // The columns for the WHERE clause
                new String[]{documentGuid},
                null,                     // don't group the rows
                null,                                     // don't filter by row groups
                null               // The sort order
        );


        boolean isLoading = c.moveToNext();

        String reception_guid = null;
        if (isLoading)
            reception_guid = c.getString(0);
        c.close();

        return reception_guid;
    }

    /**
     * Organizations flagged as deleted stay in the table but are left out of this list.
     */
    public synchronized List<InsuranceOrganization> getInsuranceOrganizations() {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] cols = {
                    "id",
                    "name",
                    "inn",
                    "address"
            };

            Cursor c = db.query(
                    "DMS_ORGANIZATION",  // The table to query
                    cols,                               // The array of columns to return (pass null to get all)
                    "deleted=0",                // The columns for the WHERE clause
                    null,
                    null,                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null               // The sort order
            );


            List<InsuranceOrganization> organizations = new ArrayList<>();

            while (c.moveToNext()) {
                organizations.add(new InsuranceOrganization(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
            }
            c.close();


        return organizations;
    }

    public synchronized boolean addInsuranceOrganization(InsuranceOrganization organization) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", organization.getId());
        values.put("name", organization.getName());
        values.put("inn", organization.getInn());
        values.put("address", organization.getAddress());
        values.put("deleted", false);

        long newRowId = db.insert("DMS_ORGANIZATION", null, values);
        return newRowId>0;
    }

    /**
     * The deleted flag is not touched, so updating a removed organization leaves it hidden.
     */
    public synchronized boolean updateInsuranceOrganization(InsuranceOrganization organization) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", organization.getName());
        values.put("inn", organization.getInn());
        values.put("address", organization.getAddress());
        int count = db.update("DMS_ORGANIZATION", values, "id=?", new String[]{String.valueOf(organization.getId())});
        return count == 1;
    }

    /**
     * Soft delete. The row is kept with deleted set, so the id stays in the table and
     * getInsuranceOrganizations hides it.
     */
    public synchronized boolean removeInsuranceOrganization(InsuranceOrganization organization) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deleted", true);
        int count = db.update("DMS_ORGANIZATION", values, "id=?", new String[]{String.valueOf(organization.getId())});
        return count == 1;
    }
}
