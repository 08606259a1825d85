package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

/*
    Класс для работы с локальной базой данных
*/
public class DBHelper extends SQLiteOpenHelper {

    public UserDataModel ReadPatient(int patientId) {
        return ReadPatient("_id=?", new String[]{String.valueOf(patientId)});
    }

    /**
     * Only the first matching row is used. The method returns null when nothing matches, and the
     * cursor is closed on both paths.
     */
    private UserDataModel ReadPatient(String query, String[] queryArgs) {
        UserDataModel user = null;
        String[] columns = {"_id", "name", "sName",
                "mName", "gender", "last_selected",
                "phone", "birthdate", "phone_confirmed",
                "role", "email", "email_confirmed", "email_confirm_expires", "inn"};

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.query("PATIENT", columns, query, queryArgs, null, null, null);
        if (cursor.moveToNext()) {
            user = ReadPatient(cursor);
        }

        cursor.close();
        return user;

    }

    /**
     * The values are read by position, so the indices must follow the order of the columns array
     * in ReadPatient(String, String[]). The flag columns are stored as integers, and any value
     * above 0 means true.
     */
    private UserDataModel ReadPatient(Cursor cursor) {
        UserDataModel user;
        int currentID = cursor.getInt(0);
        String COLUMN_NAME = cursor.getString(1);
        String COLUMN_S_NAME = cursor.getString(2);
        String COLUMN_M_NAME = cursor.getString(3);
        String COLUMN_GENDER = cursor.getString(4);
        boolean COLUMN_LAST_SELECTED = cursor.getInt(5) > 0; // Проверка флага на выбранного по умолчанию пользователя
        String COLUMN_PHONE = cursor.getString(6);
        String COLUMN_BIRTHDATE = cursor.getString(7);
        boolean COLUMN_IS_PHONE_CONFIRMED = cursor.getInt(8) > 0;
        Integer COLUMN_ROLE = cursor.getInt(9);
        String COLUMN_EMAIL = cursor.getString(10);
        boolean COLUMN_IS_EMAIL_CONFIRMED = cursor.getInt(11) > 0;
        Long COLUMN_EMAIL_CONFIRM_EXPIRES = cursor.getLong(12);
        String COLUMN_INN = cursor.getString(13);
        user = new UserDataModel(currentID, COLUMN_PHONE,
                COLUMN_NAME, COLUMN_S_NAME, COLUMN_M_NAME, COLUMN_BIRTHDATE, COLUMN_GENDER,
                COLUMN_IS_PHONE_CONFIRMED, COLUMN_LAST_SELECTED, COLUMN_ROLE,
                COLUMN_EMAIL, COLUMN_IS_EMAIL_CONFIRMED, COLUMN_EMAIL_CONFIRM_EXPIRES, COLUMN_INN);

        return user;
    }

    /**
     * This returns an empty list, never null, when the clinic has no branches.
     */
    public List<BranchDataModel> ReadClinicBranches(int clinicId) {
        List<BranchDataModel> branches = new ArrayList<>();
        String[] columns = {"_id", "clinic_id", "address",
                "name", "phone", "town", "description",
                "email", "working_period", "latitude", "longitude",
                "map_url"};
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.query("BRANCH", columns, "clinic_id=?", new String[]{"" + clinicId}, null, null, null);
        while (cursor.moveToNext()) {
            BranchDataModel branch = new BranchDataModel();
            int currentID = cursor.getInt(0);
            // The clinic_id column is read but not kept. medorgId is taken from the clinicId
            // argument, which the WHERE clause guarantees is the same value.
            cursor.getString(1);
            String COLUMN_ADDRESS = cursor.getString(2);
            String COLUMN_NAME = cursor.getString(3);
            String COLUMN_PHONE = cursor.getString(4);
            String COLUMN_TOWN = cursor.getString(5);
            String COLUMN_DESCRIPTION = cursor.getString(6);
            String COLUMN_EMAIL = cursor.getString(7);
            String COLUMN_WORKING_PERIOD = cursor.getString(8);
            double COLUMN_LATITUDE = cursor.getDouble(9);
            double COLUMN_LONGITUDE = cursor.getDouble(10);
            String COLUMN_MAP_URL = cursor.getString(11);

            branch.branchId = currentID;
            branch.medorgId = clinicId;
            branch.name = COLUMN_NAME;
            branch.address = COLUMN_ADDRESS;
            branch.phone = COLUMN_PHONE;
            branch.town = COLUMN_TOWN;
            branch.description = COLUMN_DESCRIPTION;
            branch.email = COLUMN_EMAIL;
            branch.working_period = COLUMN_WORKING_PERIOD;
            branch.latitude = COLUMN_LATITUDE;
            branch.longitude = COLUMN_LONGITUDE;
            branch.yandexMapUrl = COLUMN_MAP_URL;

            branches.add(branch);
        }
        cursor.close();
        return branches;
    }

    /**
     * This never returns null. When no row matches clinicId and branchId, a fresh BranchDataModel
     * with only its default field values is returned.
     */
    public BranchDataModel ReadClinicBranch(int clinicId, int branchId) {
        BranchDataModel branch = new BranchDataModel();
        String[] columns = {"_id", "clinic_id", "address",
                "name", "phone", "town", "description",
                "email", "working_period", "latitude", "longitude", "map_url"};
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.query("BRANCH", columns, "clinic_id=? AND _id=?", new String[]{"" + clinicId, "" + branchId}, null, null, null);
        if (cursor.moveToNext()) {
            int currentID = cursor.getInt(0);
            cursor.getString(1);
            String COLUMN_ADDRESS = cursor.getString(2);
            String COLUMN_NAME = cursor.getString(3);
            String COLUMN_PHONE = cursor.getString(4);
            String COLUMN_TOWN = cursor.getString(5);
            String COLUMN_DESCRIPTION = cursor.getString(6);
            String COLUMN_EMAIL = cursor.getString(7);
            String COLUMN_WORKING_PERIOD = cursor.getString(8);
            double COLUMN_LATITUDE = cursor.getFloat(9);
            double COLUMN_LONGITUDE = cursor.getFloat(10);
            String COLUMN_MAP_URL = cursor.getString(11);

            branch.branchId = currentID;
            branch.medorgId = clinicId;
            branch.name = COLUMN_NAME;
            branch.address = COLUMN_ADDRESS;
            branch.phone = COLUMN_PHONE;
            branch.town = COLUMN_TOWN;
            branch.description = COLUMN_DESCRIPTION;
            branch.email = COLUMN_EMAIL;
            branch.working_period = COLUMN_WORKING_PERIOD;
            branch.latitude = COLUMN_LATITUDE;
            branch.longitude = COLUMN_LONGITUDE;
            branch.yandexMapUrl = COLUMN_MAP_URL;
        }
        cursor.close();
        return branch;
    }

    //Clinic_Patient
    public synchronized List<Clinic_PatientDataModel> ReadClinic_Patients(int clinicId) {
        // This returns every CLINIC_PATIENT row for the clinic, or an empty list when there are
        // none.
        List<Clinic_PatientDataModel> clinic_patients = new ArrayList<>();
        String[] columns = {"_id", "clinic_id",
                "patient_id", "barcode"};
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.query("CLINIC_PATIENT", columns, "clinic_id=?", new String[]{"" + clinicId}, null, null, null);
        while (cursor.moveToNext()) {
            Clinic_PatientDataModel cp = new Clinic_PatientDataModel();
            int currentID = cursor.getInt(0);
            int COLUMN_CLINIC_ID = cursor.getInt(1);
            int COLUMN_PATIENT_ID = cursor.getInt(2);
            String COLUMN_BARCODE = cursor.getString(3);

            cp.Id = currentID;
            cp.ClinicId = COLUMN_CLINIC_ID;
            cp.PatientId = COLUMN_PATIENT_ID;
            cp.Barcode = COLUMN_BARCODE;

            clinic_patients.add(cp);
        }
        cursor.close();
        return clinic_patients;
    }

    /**
     * This returns null when the patient has no row for this clinic. If there are several rows,
     * the first one's barcode is used.
     */
    public synchronized String getUserBarcode(int clinicId, int patientId) {
        String barcode = null;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("CLINIC_PATIENT", new String[]{"barcode"}, "clinic_id=? AND patient_id=?",
                new String[]{String.valueOf(clinicId), String.valueOf(patientId)}, null, null, null);

        if (cursor.moveToNext()) {
            barcode = cursor.getString(0);
        }

        cursor.close();
        return barcode;
    }

    /**
     * This covers all clinics, so the same patient_id can appear once per clinic.
     */
    public synchronized List<android.util.Pair<Integer, String>> getUserBarcodes() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("CLINIC_PATIENT", new String[]{"patient_id", "barcode"}, null, null, null, null, null);
        List<android.util.Pair<Integer, String>> users = new ArrayList<>();
        while (cursor.moveToNext()) {
            users.add(new android.util.Pair<Integer, String>(cursor.getInt(0), cursor.getString(1)));
        }
        cursor.close();
        return users;
    }

    /**
     * -1 means no row has this barcode in this clinic.
     */
    public synchronized int getUserIdByBarcode(int clinicId, String barcode) {
        int userId = -1;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("CLINIC_PATIENT", new String[]{"patient_id"}, "clinic_id=? AND barcode=?",
                new String[]{String.valueOf(clinicId), barcode}, null, null, null);

        if (cursor.moveToNext()) {
            userId = cursor.getInt(0);
        }

        cursor.close();
        return userId;
    }

    public synchronized UserDataModel getUserFromBarcode(int clinicId, String barcode) {
        int userId = getUserIdByBarcode(clinicId, barcode);

        // Both the -1 "not found" value and an id of 0 yield null.
        if (userId > 0)
            return ReadPatient(userId);

        return null;
    }

    /**
     * True when at least one CLINIC_PATIENT row links this patient to this clinic.
     */
    public synchronized boolean isRegisteredInClinic(int clinicId, int patientId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("CLINIC_PATIENT", new String[]{"patient_id"}, "clinic_id=? AND patient_id=?",
                new String[]{String.valueOf(clinicId), String.valueOf(patientId)}, null, null, null);
        boolean ok = cursor.moveToNext();
        cursor.close();
        return ok;
    }

    /**
     * After this, only the given user's row has last_selected = 1, and every patient returned by
     * ReadPatients is reset first. Any exception is logged and reported as false.
     */
    public boolean SelectUser(int userId) {
        try {
            List<UserDataModel> patients = ReadPatients();
            for (UserDataModel patient : patients) {
                setUserSelection(patient.PatientId, false);
            }
            return setUserSelection(userId, true);
        } catch (Exception e) {
            Log.e("DB", e.toString());
            return false;
        }
    }

    public boolean setUserSelection(int userId, boolean isSelected) {
        int value = 0;
        if (isSelected)
            value = 1;

        try {
            ContentValues values = new ContentValues();
            values.put("last_selected", value);
            SQLiteDatabase db = getWritableDatabase();
            db.update("PATIENT", values, "_id= ?", new String[]{"" + userId});
            // True means no exception was thrown. An update that matched no row, such as an
            // unknown userId, still returns true.
            return true;
        } catch (Exception e) {
            Log.e("DB", e.toString());
            return false;
        }
    }

    // Edit
    public void EditClinic(MedOrganizationData clinicDataModel) {
        // The clinic row is updated in place, and then its branches are synced. Incoming branches
        // missing from BRANCH are inserted and the rest are updated. Stored branches absent from
        // the model are left untouched.
        ContentValues values = new ContentValues();
        values.put("allow_access", clinicDataModel.getAllowAccess());
        values.put("name", clinicDataModel.getName());
        values.put("legalName", clinicDataModel.getLegalName());
        values.put("address", clinicDataModel.getLegalAddress());
        values.put("phones", clinicDataModel.getPhones());
        values.put("payment_rules", clinicDataModel.getPaymentRulesLink());
        values.put("payment_return", clinicDataModel.getPaymentReturnRulesLink());
        values.put("person_policy", clinicDataModel.getPersonPolicyLink());
        values.put("privacy_policy", clinicDataModel.getPrivacyPolicyLink());
        values.put("person_agreement", clinicDataModel.getPersonAgreementLink());
        values.put("user_agreement", clinicDataModel.getUserAgreementLink());
        values.put("clinic_documents", clinicDataModel.getClinicDocumentsLink());
        values.put("user_domain", clinicDataModel.getUserDomain());
        values.put("ogrn", clinicDataModel.getOgrn());
        values.put("kpp", clinicDataModel.getKpp());
        values.put("website", clinicDataModel.getWebSiteLink());
        values.put("telegram", clinicDataModel.getTelegram());

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("CLINIC", values, "_id= ?", new String[]{String.valueOf(clinicDataModel.getMedOrgId())});

        List<BranchDataModel> dbBranches = ReadClinicBranches(clinicDataModel.getMedOrgId());
        for (BranchDataModel branch : clinicDataModel.getBranches()) {
            if (dbBranches == null || dbBranches.isEmpty()) {
                AddBranchToClinic(branch, clinicDataModel.getMedOrgId());
                continue;
            }
            boolean isInDB = false;
            for (BranchDataModel dbBranch : dbBranches) {
                // A branch counts as stored only when both ids match. dbBranch.medorgId always
                // equals the clinic id passed to ReadClinicBranches.
                if (dbBranch.branchId == branch.branchId && dbBranch.medorgId == branch.medorgId) {
                    isInDB = true;
                    break;
                }

            }
            if (!isInDB) {
                // New branches are stored under the model's clinic id, not under branch.medorgId.
                AddBranchToClinic(branch, clinicDataModel.getMedOrgId());
            } else {
                EditBranch(branch);
            }
        }
    }

    /**
     * Only the name, surname, patronymic, birthdate, gender and phone_confirmed columns are
     * overwritten. The stored phone, email, role and selection flag are kept. Nothing happens when
     * no PATIENT row has this PatientId.
     */
    public void EditPatient(UserDataModel userDataModel) {
        UserDataModel patient = ReadPatient(userDataModel.PatientId);
        if (patient == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("birthdate", userDataModel.Birthdate);
        int isPhoneConfirmed = 0;
        // The confirmation survives only if the incoming model is confirmed and its phone equals
        // the stored one. For example, stored "A" with incoming confirmed "B" writes 0.
        if (userDataModel.isPhoneConfirmed() && patient.Phone.equals(userDataModel.Phone)) {
            isPhoneConfirmed = 1;
        }
        values.put("phone_confirmed", isPhoneConfirmed);
        values.put("gender", userDataModel.Gender);
        values.put("name", userDataModel.Name);
        values.put("mName", userDataModel.Patronymic);
        values.put("sName", userDataModel.Surname);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("PATIENT", values, "_id= ?", new String[]{"" + patient.PatientId});
    }

    /**
     * Unlike EditPatient, this does not check that the row exists, and it writes the confirmation
     * flag exactly as given. The phone is not written.
     */
    public void updatePatient(int userId, UserDataModel patient) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sName", patient.Surname);
        values.put("name", patient.Name);
        values.put("mName", patient.Patronymic);
        values.put("birthdate", patient.Birthdate);
        values.put("gender", patient.Gender);
        // The boolean is stored as 1 or 0, which ReadPatient reads back with "> 0".
        values.put("phone_confirmed", patient.isPhoneConfirmed());

        db.update("PATIENT", values, "_id = ?", new String[]{"" + userId});
    }

    private void AddBranchToClinic(BranchDataModel branch, int clinicId) {
        AddBranchToClinic(branch, clinicId, null);
    }

    /**
     * When connection is null, the helper's writable database is used. Otherwise the caller's
     * handle is used, so the insert joins whatever transaction that handle has open.
     */
    private void AddBranchToClinic(BranchDataModel branch, int clinicId, SQLiteDatabase connection) {
        SQLiteDatabase db;
        if (connection == null) {
            db = this.getWritableDatabase();
        } else {
            db = connection;
        }
        ContentValues values = new ContentValues();
        values.put("name", branch.name);
        values.put("address", branch.address);
        values.put("clinic_id", clinicId);
        // The branch keeps its external id as _id. EditBranch and ReadClinicBranch look it up by
        // that id together with clinic_id.
        values.put("_id", branch.branchId);
        values.put("phone", branch.phone);
        values.put("town", branch.town);
        values.put("description", branch.description);
        values.put("email", branch.email);
        values.put("working_period", branch.working_period);
        values.put("latitude", branch.latitude);
        values.put("longitude", branch.longitude);
        values.put("map_url", branch.yandexMapUrl);

        db.insert("BRANCH", null, values);
    }

    /**
     * The row is located by branchId together with branch.medorgId, so a branch whose medorgId
     * differs from the stored clinic_id is not updated.
     */
    private void EditBranch(BranchDataModel branch) {
        ContentValues values = new ContentValues();
        values.put("town", branch.town);
        values.put("address", branch.address);
        values.put("phone", branch.phone);
        values.put("_id", branch.branchId);
        values.put("clinic_id", branch.medorgId);
        values.put("name", branch.name);
        values.put("description", branch.description);
        values.put("email", branch.email);
        values.put("working_period", branch.working_period);
        values.put("latitude", branch.latitude);
        values.put("longitude", branch.longitude);
        values.put("map_url", branch.yandexMapUrl);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("BRANCH", values, "_id = ? AND clinic_id = ?",
                new String[]{"" + branch.branchId, "" + branch.medorgId});
    }

    public void AddClinic(MedOrganizationData clinicDataModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("allow_access", clinicDataModel.getAllowAccess());
        values.put("_id", clinicDataModel.getMedOrgId());
        values.put("name", clinicDataModel.getName());
        values.put("legalName", clinicDataModel.getLegalName());
        values.put("address", clinicDataModel.getLegalAddress());
        values.put("phones", clinicDataModel.getPhones());
        values.put("payment_rules", clinicDataModel.getPaymentRulesLink());
        values.put("payment_return", clinicDataModel.getPaymentReturnRulesLink());
        values.put("person_policy", clinicDataModel.getPersonPolicyLink());
        values.put("privacy_policy", clinicDataModel.getPrivacyPolicyLink());
        values.put("person_agreement", clinicDataModel.getPersonAgreementLink());
        values.put("user_agreement", clinicDataModel.getUserAgreementLink());
        values.put("clinic_documents", clinicDataModel.getClinicDocumentsLink());
        values.put("user_domain", clinicDataModel.getUserDomain());
        values.put("ogrn", clinicDataModel.getOgrn());
        values.put("kpp", clinicDataModel.getKpp());
        values.put("website", clinicDataModel.getWebSiteLink());

        // The clinic row and its branch rows commit together. An exception thrown before
        // setTransactionSuccessful rolls all of them back.
        db.beginTransaction();
        try {
            long newRowId = db.insert("CLINIC", null, values);
            // A result of -1 means the clinic insert failed, so no branches are added for it.
            if (newRowId >= 0) {
                for (BranchDataModel branch : clinicDataModel.getBranches()) {
                    // The branch inserts reuse the open transaction's handle, so they belong to
                    // the same transaction as the clinic row.
                    AddBranchToClinic(branch, (int) newRowId, db);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    // Add
    public UserDataModel AddPatient(UserDataModel patient) {  // Добавление нового пациента
        // This sets only the name, birthdate, gender, phone, phone confirmation and role. The same
        // object is returned with PatientId filled in, or null if the insert fails.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sName", patient.Surname);
        values.put("name", patient.Name);
        values.put("mName", patient.Patronymic);
        values.put("birthdate", patient.Birthdate);
        values.put("gender", patient.Gender);
        values.put("phone_confirmed", patient.isPhoneConfirmed());
        values.put("phone", patient.Phone);
        values.put("role", patient.Role);

        long newRowId = db.insert("PATIENT", null, values);

        if (newRowId == -1) {
            SLogger.i("DB", "Не удалось добавить пользователя (пациента)");
            return null;
        } else {
            // A row id above Integer.MAX_VALUE, such as 2147483648, makes parseInt throw
            // NumberFormatException.
            int id = Integer.parseInt("" + newRowId);
            patient.PatientId = id;

            SLogger.i("DB", "Добавлен пользователь в систему. " + patient.toString());
            return patient;
        }
    }

    /**
     * The outcome is only logged. The caller gets no result and no exception from a failed insert.
     */
    public void AddPatientInClinic(int patientId, int clinicId, String barcode, boolean isInetReception) {  // Добавление нового пациента к определённой клинике
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("clinic_id", clinicId);
        values.put("patient_id", patientId);
        values.put("barcode", barcode);

        long newRowId = db.insert("CLINIC_PATIENT", null, values);

        // A row id of 0 is logged as a failure as well as -1.
        if (newRowId == -1 || newRowId == 0) {
            SLogger.i("DB", "Не удалось добавить пользователя (пациента) к клинике");
        } else {
            SLogger.i("DB", "Добавлена запись в БД о авторизации пользователя в клинике (" + newRowId + ")" +
                    "Id пациента: " + patientId + " Id клиники: " + clinicId);
        }
    }
}
