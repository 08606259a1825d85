package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus;

public class DBHelper extends SQLiteOpenHelper {
    private final Context mContext;

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        SLogger.w("SQLite", "Обновление БД с версии " + oldVersion + " на версию " + newVersion);
        // Each step checks only an upper bound and there is no else, so a database runs every step
        // above its old version, in this order. New steps go at the end. A step whose table is
        // created above must skip versions that already run that CREATE.
        if(oldVersion <= 65)
        {
            SLogger.w("SQLite", "Добавление столбца OBJECT_TYPE в таблицу NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN object_type INTEGER DEFAULT 0 NULL; ");

            SLogger.w("SQLite", "Добавление столбца OBJECT_ID в таблицу NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN object_id TEXT NULL; ");
        }
        if(oldVersion <= 66)
        {
            SLogger.w("SQLite", "Создание таблицы CLINIC_SETTINGS");
            db.execSQL("CREATE TABLE CLINIC_SETTINGS (_id INTEGER PRIMARY KEY AUTOINCREMENT, setting_clinic_id INTEGER NOT NULL, setting_name TEXT NOT NULL, setting_value TEXT NOT NULL, setting__system INTEGER NOT NULL, FOREIGN KEY (setting_clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE);");
        }
        if(oldVersion <= 68)
        {
            SLogger.w("SQLite", "Создание таблицы RECEPTION_DOCUMENT");
            db.execSQL("CREATE TABLE IF NOT EXISTS RECEPTION_DOCUMENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_guid TEXT NOT NULL,reception_guid TEXT NOT NULL,document_title TEXT NOT NULL,document_file_name TEXT NOT NULL,document_data BLOB NULL,document_hash TEXT NOT NULL,document_path TEXT NULL,document_status INTEGER DEFAULT 0 NOT NULL,UNIQUE(document_guid)); ");
        }
        if(oldVersion <= 74)
        {
            SLogger.w("SQLite", "Добавление столбца ROLE в PATIENT");
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN role INTEGER NULL; ");

            SLogger.w("SQLite", "Добавление столбца USER_BARCODE в NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN user_barcode TEXT NULL; ");
        }
        if(oldVersion <= 75)
        {
            SLogger.w("SQLite", "Добавление столбца ALLOW_RECORD в NOTIFICATION");
            SLogger.w("SQLite", "Добавление столбца RECORD_OBJECT_TYPE в NOTIFICATION");
            SLogger.w("SQLite", "Добавление столбца RECORD_OBJECT_ID в NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN allowRecord INTEGER DEFAULT 0 NULL; ");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN recordObjectType INTEGER NULL; ");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN recordObjectID INTEGER NULL; ");
        }

        if(oldVersion <= 76)
        {
            SLogger.w("SQLite", "Добавление столбца LONGITUDE в BRANCH");
            db.execSQL("ALTER TABLE BRANCH ADD COLUMN longitude REAL NULL; ");

            SLogger.w("SQLite", "Добавление столбца LATITUDE в BRANCH");
            db.execSQL("ALTER TABLE BRANCH ADD COLUMN latitude REAL NULL; ");
        }

        if(oldVersion <= 77)
        {
            // This CREATE already holds the columns that later steps add to WORKER, SERVICE and
            // PATIENT_CONTRACT for older tables, so the two must stay in sync.
            db.execSQL("CREATE TABLE IF NOT EXISTS WORKER (_id INTEGER PRIMARY KEY AUTOINCREMENT, clinic_id INTEGER NOT NULL, worker_doctor_id INTEGER NULL, surname TEXT NOT NULL, name TEXT NOT NULL, patronimic TEXT NULL, photo TEXT NULL, description TEXT NOT NULL, specialization TEXT NOT NULL, qualification TEXT NOT NULL, services TEXT NOT NULL, work_with TEXT NULL, work_with_pediatrician_from TEXT NULL, work_with_pediatrician_to TEXT NULL, is_work_with_adult INTEGER NOT NULL, is_work_with_pediatrician INTEGER NOT NULL, remote_id INTEGER NOT NULL, record_prepaid_only INTEGER NOT NULL, deny_record_canel INTEGER NOT NULL, post_name TEXT, post_type INTEGER NOT NULL, experience TEXT NULL, FOREIGN KEY (worker_doctor_id) REFERENCES WORKER_DOCTOR(_id) ON DELETE CASCADE, FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE);");
            db.execSQL("CREATE TABLE IF NOT EXISTS SERVICE (_ID INTEGER PRIMARY KEY AUTOINCREMENT, serv_type_id INTEGER NOT NULL, doct_id INTEGER NOT NULL, serv_grp_id INTEGER NOT NULL, name TEXT NOT NULL, code TEXT NULL, description TEXT NULL, duration INTEGER NULL, deadline TEXT NULL, NDS INTEGER NULL, PRICE REAL NULL, day_to_prepare INTEGER, message_to_prepare TEXT NULL, FOREIGN KEY (doct_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE);");
            db.execSQL("CREATE TABLE IF NOT EXISTS DOCTOR (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, record_without_time INTEGER NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS WORKER_BRANCH (worker_id INTEGER NOT NULL, branch_id INTEGER NOT NULL, constraint _id primary key (worker_id, branch_id))");
            db.execSQL("CREATE TABLE IF NOT EXISTS WORKER_DOCTOR (worker_id INTEGER NOT NULL, doctor_id INTEGER NOT NULL, constraint _id primary key (worker_id, doctor_id))");
        }

        if(oldVersion <= 78)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS IDENTITY_DOCUMENT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, doctype INTEGER NOT NULL, serial TEXT NOT NULL, number TEXT NOT NULL, date INTEGER NOT NULL, organization TEXT NOT NULL, organizationcode TEXT NULL, patient_id INTEGER NOT NULL, snils TEXT, status INTEGER NOT NULL, error TEXT, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, UNIQUE(patient_id));");
            db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_CONTRACT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, patient_id INTEGER NOT NULL, status INTEGER NOT NULL, error TEXT, end_date TEXT, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, UNIQUE(patient_id));");
            db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_ACTION (guid TEXT PRIMARY KEY, type INTEGER NOT NULL, patient_id INTEGER NOT NULL, ref_guid TEXT NULL, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE);");
            db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_MAIN (patient_id INTEGER PRIMARY KEY, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE);");

            // The patient with the lowest _id becomes the single main patient in PATIENT_MAIN.
            // Without GROUP BY, the aggregate always gives one row.
            Cursor result = db.rawQuery("select min(_id) from PATIENT", null);
            int id = -1;
            if(result.moveToNext())
            {
                id = result.getInt(0);
            }
            result.close();

            ContentValues patientMainContentValues = new ContentValues();
            patientMainContentValues.put("patient_id", id);
            db.insert("PATIENT_MAIN", null, patientMainContentValues);
        }

        if(oldVersion <= 79)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS RECEPTION_SIGNING (guid TEXT PRIMARY KEY, action_guid TEXT NOT NULL, patient_id INTEGER NOT NULL, status INTEGER, is_repeat BOOLEAN NOT NULL, error TEXT, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE);");
        }

        if(oldVersion <= 80)
        {
            // Databases older than 78 just got SERVICE from the version 77 block with these
            // columns already in it, so adding them again would fail with a duplicate column.
            if(oldVersion > 77) {
                db.execSQL("ALTER TABLE SERVICE ADD COLUMN day_to_prepare INTEGER NULL;");
                db.execSQL("ALTER TABLE SERVICE ADD COLUMN message_to_prepare TEXT NULL;");
            }
            // PATIENT_ACTION created by the version 78 block already has ref_guid. Only tables
            // made before that need the column added.
            if(oldVersion > 78) {
                db.execSQL("ALTER TABLE PATIENT_ACTION ADD COLUMN ref_guid TEXT NULL;");
            }
        }

        if(oldVersion <= 81)
        {
            db.execSQL("DROP TABLE IF EXISTS " + "ACTION" + ";");
            db.execSQL("DROP TABLE IF EXISTS " + "CLIENT_INFORMATION" + ";");
            db.execSQL("CREATE TABLE IF NOT EXISTS DOCTOR_BRANCH (branch_id INTEGER NOT NULL, doctor_id INTEGER NOT NULL, constraint _id primary key (branch_id, doctor_id), FOREIGN KEY (doctor_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE, FOREIGN KEY (branch_id) REFERENCES BRANCH(_id) ON DELETE CASCADE);");
        }
        if(oldVersion <= 82)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS DMS_POLICY (id INTEGER, action_id TEXT PRIMARY KEY, patient_id INTEGER NOT NULL, company_id INTEGER NOT NULL, number TEXT, date_start TEXT, date_end TEXT, status INTEGER NOT NULL, error TEXT, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE);");
            db.execSQL("CREATE TABLE IF NOT EXISTS DMS_ORGANIZATION (id INTEGER PRIMARY KEY, name TEXT NOT NULL, inn TEXT, address TEXT, deleted BOOLEAN NOT NULL);");
        }
        // At version 68 or below, RECEPTION_DOCUMENT was created above with document_status
        // already, so the column is added only to tables that existed before.
        if(oldVersion <= 83 && oldVersion > 68)
        {
            db.execSQL("ALTER TABLE RECEPTION_DOCUMENT ADD COLUMN document_status INTEGER DEFAULT 0 NOT NULL;");
        }
        if(oldVersion <= 84)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_TAXATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, action_id TEXT NOT NULL, patient_id INTEGER NOT NULL, order_type INTEGER, year INTEGER NOT NULL, sum REAL DEFAULT 0, payer_fio TEXT NOT NULL, payer_birthdate TEXT NOT NULL, status INTEGER NOT NULL, error TEXT, timestamp INTEGER DEFAULT 0, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE UNIQUE (action_id));");
            db.execSQL("CREATE INDEX index_PATIENT_TAXATION_action_id ON PATIENT_TAXATION(action_id);");
        }
        if(oldVersion <= 85)
        {
            // These statements run in the order of the array. A failing one aborts the upgrade.
            for(String sql: DBContract.CLINIC.SQL_UPDATE_TO_MEDORG_FORMAT)
            {
                db.execSQL(sql);
            }
        }
        // The version 84 block creates PATIENT_TAXATION with timestamp, so only databases already
        // past 84 get the column added.
        if(oldVersion <= 86 && oldVersion > 84)
        {
            db.execSQL("ALTER TABLE PATIENT_TAXATION ADD COLUMN timestamp INTEGER default 0;");
        }
        if(oldVersion <= 87)
        {
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN email TEXT NULL");
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN email_confirmed INTEGER DEFAULT 0 NOT NULL");
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN email_confirm_expires INTEGER DEFAULT 0 NOT NULL");
        }
        if(oldVersion <= 88)
        {
            db.execSQL("ALTER TABLE BRANCH ADD COLUMN map_url TEXT NULL;");
        }
        if(oldVersion <= 89)
        {
            // WORKER made by the version 77 block already has deny_record_canel. The later WORKER
            // and PATIENT_CONTRACT guards follow the same rule.
            if(oldVersion > 77) {
                db.execSQL("ALTER TABLE WORKER ADD COLUMN deny_record_canel INTEGER NOT NULL DEFAULT 0;");
            }
            db.execSQL("ALTER TABLE CLINIC ADD COLUMN telegram TEXT default null;");
        }
        if(oldVersion <= 90)
        {
            if(oldVersion > 78) {
                db.execSQL("ALTER TABLE PATIENT_CONTRACT ADD COLUMN end_date TEXT NULL;");
            }
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN send_to_egisz INTEGER DEFAULT NULL");
            db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_EGISZ_STATUS (_ID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, patient_id INTEGER NOT NULL, status INTEGER NOT NULL, error TEXT, type INTEGER NOT NULL, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, UNIQUE(patient_id,type));");
        }
        if(oldVersion <= 91) {
            if(oldVersion > 77) {
                db.execSQL("ALTER TABLE WORKER ADD COLUMN post_name TEXT DEFAULT NULL;");
                db.execSQL("ALTER TABLE WORKER ADD COLUMN post_type INTEGER NOT NULL DEFAULT 0;");
            }
        }
        if(oldVersion <= 92) {
            db.execSQL("ALTER TABLE CLINIC ADD COLUMN user_agreement TEXT default null;");
            db.execSQL("ALTER TABLE CLINIC ADD COLUMN clinic_documents TEXT default null;");
        }
        if(oldVersion <= 93) {
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN inn TEXT DEFAULT NULL");
        }
        // Older databases got RECEPTION_DOCUMENT from the version 68 block with
        // UNIQUE(document_guid), so only tables that predate that need rebuilding.
        if(oldVersion <= 94 && oldVersion > 68)
        {
            updateReceptionDocumentTable(db);
        }
        if(oldVersion <= 95 && oldVersion > 77)
        {
            db.execSQL("ALTER TABLE WORKER ADD COLUMN experience TEXT DEFAULT NULL;");
        }
    }

    /**
     * This rebuilds RECEPTION_DOCUMENT with one row per document GUID. Writes go through the
     * database handed in by onUpgrade, not through a new handle from this helper.
     */
    public void updateReceptionDocumentTable(SQLiteDatabase db) {
        ReceptionRecordDocumentsDBHelper dbHelper = new ReceptionRecordDocumentsDBHelper(this);
        // SQLite takes the bare columns of a row from the row that holds min(_id), so each
        // document_guid keeps only its earliest row. For example, rows 3 and 7 with the same GUID
        // leave row 3.
        Cursor cursor = db.rawQuery("select *, min(_id) from RECEPTION_DOCUMENT group by document_guid", new String[0]);

        // All rows are read into memory before the drop, because the table is gone after the next
        // statement.
        List<ReceptionDocumentEntity> arrFiles =dbHelper.readAllDocuments(cursor);
        cursor.close();
        db.execSQL("DROP TABLE RECEPTION_DOCUMENT");
        // This is the same definition as in the version 68 step. UNIQUE(document_guid) now stops
        // duplicates from coming back.
        db.execSQL("CREATE TABLE IF NOT EXISTS RECEPTION_DOCUMENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_guid TEXT NOT NULL,reception_guid TEXT NOT NULL,document_title TEXT NOT NULL,document_file_name TEXT NOT NULL,document_data BLOB NULL,document_hash TEXT NOT NULL,document_path TEXT NULL,document_status INTEGER DEFAULT 0 NOT NULL,UNIQUE(document_guid)); ");
        String folder = mContext.getFilesDir().toString() + "/docs/";

        for (ReceptionDocumentEntity entity : arrFiles) {
            try {
                // A document marked as an error is counted as done if a file named by its GUID
                // exists in files/docs.
                if(entity.status == ReceptionDocumentStatus.Error) //документ в статусе ошибки: проверяем наличие файла
                {
                    File file = new File(folder, entity.documentGUID);
                    if(file.exists())
                        entity.status = ReceptionDocumentStatus.Success;
                }
                dbHelper.writeDocument(entity, db);
            }
            catch (Exception e)
            {
                Log.e("DB", "Failed to copy document to RECEPTION_DOCUMENT table: " + e.getMessage());
            }
        }
    }

    public List<MedOrganizationData> ReadClinics()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // The column order here must match the argument order of the MedOrganizationData
        // constructor below. Index 0 is allow_access and index 17 is telegram.
        Cursor cursor = db.query("CLINIC",
                new String[]{"allow_access", "_id",
                        "name", "legalName",
                        "address", "phones",
                        "payment_rules", "payment_return",
                        "person_policy", "privacy_policy",
                        "person_agreement", "user_agreement",
                        "clinic_documents", "user_domain",
                        "ogrn", "kpp",
                        "website", "telegram"},
                null, null, null, null, null);

        List<MedOrganizationData> items = new ArrayList<>();

        while (cursor.moveToNext())
        {
            MedOrganizationData item = new MedOrganizationData(
                    cursor.getInt(0)>0,
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    cursor.getString(9),
                    cursor.getString(10),
                    cursor.getString(11),
                    cursor.getString(12),
                    cursor.getString(13),
                    cursor.getString(14),
                    cursor.getString(15),
                    cursor.getString(16),
                    cursor.getString(17),
                    Collections.emptyList());
            items.add(item);
        }
        cursor.close();
        return items;
    }

    public synchronized List<Integer> getClinicIds()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("CLINIC", new String[]{"_id"}, null, null, null, null, null);

        List<Integer> items = new ArrayList<>();

        while (cursor.moveToNext())
        {
            items.add(cursor.getInt(0));
        }
        cursor.close();
        return items;
    }

    public List<UserDataModel> ReadPatients()
    {
        // The cursor goes to ReadPatient(Cursor), so this column list is what that method reads
        // from. Columns added by later upgrades, such as email and inn, must be listed here as
        // well.
        String[] jointPatientAndClincPatientColumns = {"_id",
                "name", "sName",
                "mName", "gender",
                "last_selected", "phone",
                "birthdate", "phone_confirmed", "role",
                "email",
                "email_confirmed",
                "email_confirm_expires",
                "inn"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("PATIENT", jointPatientAndClincPatientColumns, null, null, null, null, null);
        List<UserDataModel> items = new ArrayList<>();
        while (cursor.moveToNext())
        {
            UserDataModel item = ReadPatient(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    public synchronized int getUserCount()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // count() always returns one row, so an empty PATIENT table gives 0.
        Cursor cursor = db.query("PATIENT",
                new String[]{"count(" + "_id" + ")"},
                null, null, null, null, null);
        int count =0;
        if(cursor.moveToNext())
        {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    public synchronized UserDataModel getCurrentUser()
    {
        // The user flagged last_selected = 1 is the current user. If no row has that flag, the
        // main user is returned instead.
        UserDataModel patient = ReadPatient("last_selected" + "=?", new String[]{Integer.toString(1)});
        if(patient == null)
        {
            patient = this.getMainUser();
        }
        return patient;
    }
}
