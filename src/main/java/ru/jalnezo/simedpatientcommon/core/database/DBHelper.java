package ru.jalnezo.simedpatientcommon.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the app's SQLite schema. SQLiteOpenHelper calls onCreate only when the database file does
 * not exist yet, so the table definitions below apply to fresh installs only.
 */
public class DBHelper extends SQLiteOpenHelper{
        public static final String DATABASE_NAME = "simedPatient";
        /**
         * Existing installs are rebuilt only when this number rises. SQLiteOpenHelper compares it
         * with the stored user_version and calls onUpgrade when the stored value is lower. Change
         * it together with any change to the CREATE statements.
         */
        public static final int DATABASE_VERSION = 96;

        private static final String TAG = "DB";
        private static final Object __lock = new Object();

        private final Context mContext;

        public DBHelper(Context context) {
            // The null cursor factory selects the default SQLiteCursor.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        /**
         * SQLiteOpenHelper runs this inside one transaction. If any statement throws, every table
         * made so far is rolled back and the version is not recorded, so the next open runs
         * onCreate again.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id here has no AUTOINCREMENT, so it is a plain rowid alias. Rows are inserted with
            // the clinic's own id, and a deleted id may be reused.
            db.execSQL("CREATE TABLE CLINIC(_id INTEGER PRIMARY KEY, " +
                    "name TEXT, legalName TEXT, address TEXT, phones TEXT, " +
                    "payment_rules TEXT, payment_return TEXT, person_policy TEXT, " +
                    "privacy_policy TEXT, person_agreement TEXT, user_agreement " +
                    "TEXT, clinic_documents TEXT, user_domain TEXT, ogrn " +
                    "TEXT, kpp TEXT, website TEXT, telegram " +
                    "TEXT, allow_access BOOLEAN" +
                    ");"
            );

            // AUTOINCREMENT keeps patient ids from ever being reused after deletion.
            // CLINIC_PATIENT, RECEPTION_RECORD_HISTORY and others point at these ids.
            db.execSQL("CREATE TABLE PATIENT " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT NOT NULL, sName TEXT NOT NULL, mName TEXT NOT NULL, " +
                    "birthdate TEXT NOT NULL, gender TEXT NOT NULL, " +
                    "last_selected INTEGER NOT NULL DEFAULT 0, " +
                    "phone_confirmed INTEGER NOT NULL DEFAULT 0, " +
                    "phone TEXT NOT NULL, " +
                    "role INTEGER NULL, " +
                    "email TEXT NULL, " +
                    "email_confirmed INTEGER DEFAULT 0 NOT NULL," +
                    "email_confirm_expires INTEGER DEFAULT 0 NOT NULL," +
                    "send_to_egisz INTEGER DEFAULT NULL," +
                    "inn TEXT DEFAULT NULL" +
                    ");");

            // The ON DELETE CASCADE clauses throughout take effect only while foreign key
            // enforcement is on for the connection. SQLite leaves it off by default.
            db.execSQL("CREATE TABLE CLINIC_PATIENT " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "barcode TEXT NULL, patient_id INTEGER NOT NULL, " +
                    "clinic_id INTEGER NOT NULL, " +
                    "role TEXT NULL, " +
                    "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE, " +
                    "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                    ");");

            // The FK to CLINIC has no ON DELETE action. With enforcement on, a clinic that still
            // has notifications cannot be deleted.
            db.execSQL("CREATE TABLE NOTIFICATION " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "title TEXT NOT NULL, " +
                    "content TEXT NOT NULL, " +
                    "date_start TEXT NOT NULL, " +
                    "date_end TEXT NULL, " +
                    "is_shown INTEGER NOT NULL DEFAULT 0, " +
                    "is_need_push INTEGER NOT NULL DEFAULT 0, " +
                    "clinic_id INTEGER NOT NULL, " +
                    "notification_type TEXT NOT NULL, " +
                    "memorandum TEXT NULL, " +
                    "remote_id INTEGER NULL, " +
                    "image_exists INTEGER NOT NULL DEFAULT 0, " +
                    "image TEXT NULL, " +

                    "object_type INTEGER NULL, " +
                    "object_id TEXT NULL, " +
                    "user_barcode TEXT NULL, " +

                    "allowRecord INTEGER NOT NULL DEFAULT 0, " +
                    "recordObjectType INTEGER NULL, " +
                    "recordObjectID INTEGER NULL, " +

                    "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id)" +
                    ");");

            // Branch ids are unique only within a clinic. The same _id may appear under several
            // clinic_id values, so lookups need both columns.
            db.execSQL("CREATE TABLE BRANCH " +
                    "(_id INTEGER NOT NULL, " +
                    "name TEXT NOT NULL, " +
                    "town TEXT  NULL, " +
                    "address TEXT  NULL, " +
                    "phone TEXT NULL, " +
                    "description TEXT NULL, " +
                    "email TEXT NULL, " +
                    "working_period TEXT NULL, " +
                    "latitude REAL NULL, " +
                    "longitude REAL NULL, " +
                    "clinic_id INTEGER NOT NULL, " +
                    "map_url TEXT NULL, " +
                    "CONSTRAINT BRANCH_pk PRIMARY KEY (_id,clinic_id), " +
                    "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id)" +
                    ");");

            // original_id is NOT NULL with no default, so every insert must supply it.
            db.execSQL("CREATE TABLE RECEPTION_RECORD_HISTORY " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "rec_date TEXT NOT NULL, rec_time TEXT NOT NULL, " +
                    "rec_worker TEXT NOT NULL, rec_doctor TEXT NOT NULL, " +
                    "rec_duration INTEGER NOT NULL DEFAULT 0, rec_evaluation REAL NULL, " +
                    "rec_comment TEXT NULL, clinic_id INTEGER NOT NULL, " +
                    "branch_id INTEGER NOT NULL, patient_id INTEGER NOT NULL, " +
                    "original_id INTEGER NOT NULL, " +
                    "is_sent_evaluetion INTEGER NOT NULL DEFAULT 0, " +
                    "FOREIGN KEY (branch_id) REFERENCES BRANCH(_id) ON DELETE CASCADE, " +
                    "FOREIGN KEY (clinic_id) REFERENCES BRANCH(clinic_id) ON DELETE CASCADE, " +
                    "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE " +
                    ");");

            // IF NOT EXISTS leaves an existing table as it is, including its old column set.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "AUTHENTICATION_INFORMATION " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "date_time TEXT NOT NULL, " +
                    "clinic_id INTEGER NOT NULL, " +
                    "is_success INTEGER NOT NULL DEFAULT 0, " +
                    "is_finished INTEGER NOT NULL DEFAULT 0, " +
                    "patient_id INTEGER NOT NULL, " +
                    "patient_phone TEXT  NOT NULL, " +
                    "action_guid TEXT NULL, " +
                    "source TEXT NOT NULL, " +
                    "message TEXT NULL, " +
                    "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE, " +
                    "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                    ");");

            // A clinic may hold several rows with the same setting_name, because nothing here
            // makes it unique.
            db.execSQL("CREATE TABLE CLINIC_SETTINGS " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "setting_clinic_id INTEGER NOT NULL, " +
                    "setting_name TEXT NOT NULL, " +
                    "setting_value TEXT NOT NULL, " +
                    "setting__system INTEGER NOT NULL, " +

                    "FOREIGN KEY (setting_clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +

                    ");");


            // UNIQUE(document_guid) makes a second insert with the same guid fail, unless a
            // conflict algorithm such as REPLACE is used. document_data may be null while
            // document_path is set.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "RECEPTION_DOCUMENT " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "document_guid TEXT NOT NULL," +
                    "reception_guid TEXT NOT NULL," +
                    "document_title TEXT NOT NULL," +
                    "document_file_name TEXT NOT NULL," +
                    "document_data BLOB NULL," +
                    "document_hash TEXT NOT NULL," +
                    "document_path TEXT NULL," +
                    "document_status INTEGER DEFAULT 0 NOT NULL," +
                    "UNIQUE(document_guid)" +
                    "); ");

            // SQLite accepts a foreign key to a table created later in this method, such as
            // WORKER_DOCTOR here. References are checked only when rows change.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "WORKER " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "clinic_id INTEGER NOT NULL, " +
                    "worker_doctor_id INTEGER NULL, " +
                    "surname TEXT NOT NULL, " +
                    "name TEXT NOT NULL, " +
                    "patronimic TEXT NULL, " +
                    "photo TEXT NULL, " +
                    "description TEXT NOT NULL, " +
                    "specialization TEXT NOT NULL, " +
                    "qualification TEXT NOT NULL, " +
                    "services TEXT NOT NULL, " +
                    "work_with TEXT NULL, " +
                    "work_with_pediatrician_from TEXT NULL, " +
                    "work_with_pediatrician_to TEXT NULL, " +
                    "is_work_with_adult INTEGER NOT NULL, " +
                    "is_work_with_pediatrician INTEGER NOT NULL, " +
                    "remote_id INTEGER NOT NULL, " +
                    "record_prepaid_only INTEGER NOT NULL, " +
                    "deny_record_canel INTEGER NOT NULL, " +
                    "post_name TEXT, " +
                    "post_type INTEGER NOT NULL, " +
                    "experience TEXT NULL, " +
                    "FOREIGN KEY (worker_doctor_id) REFERENCES WORKER_DOCTOR(_id) ON DELETE CASCADE, " +
                    "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                    ");");

            // This table's key column is spelled _ID. SQLite column names are case-insensitive, so
            // "_id" also matches it.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "SERVICE (_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "serv_type_id INTEGER NOT NULL, " +
                    "doct_id INTEGER NOT NULL, " +
                    "serv_grp_id INTEGER NOT NULL, " +
                    "name TEXT NOT NULL, " +
                    "code TEXT NULL, " +
                    "description TEXT NULL, " +
                    "duration INTEGER NULL, " +
                    "deadline TEXT NULL, " +
                    "NDS INTEGER NULL, " +
                    "PRICE REAL NULL, " +
                    "day_to_prepare INTEGER, " +
                    "message_to_prepare TEXT NULL, " +
                    "FOREIGN KEY (doct_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "DOCTOR (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT NOT NULL, " +
                    "record_without_time INTEGER NOT NULL" +
                    ");");

            // The composite key allows each worker–branch pair once. A duplicate insert fails.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "WORKER_BRANCH " +
                    "(worker_id INTEGER NOT NULL, " +
                    "branch_id INTEGER NOT NULL, " +
                    "constraint _id primary key (worker_id, branch_id)" +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "WORKER_DOCTOR " +
                    "(worker_id INTEGER NOT NULL, " +
                    "doctor_id INTEGER NOT NULL, " +
                    "constraint _id primary key (worker_id, doctor_id)" +
                    ")");

            // DOCTOR already exists at this point, so IF NOT EXISTS makes this statement do
            // nothing.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "DOCTOR (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT NOT NULL, " +
                    "record_without_time INTEGER NOT NULL" +
                    ");");

            // The composite key allows each branch–doctor pair once.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "DOCTOR_BRANCH " +
                    "(branch_id INTEGER NOT NULL, " +
                    "doctor_id INTEGER NOT NULL, " +
                    "constraint _id primary key (branch_id, doctor_id), " +
                    "FOREIGN KEY (doctor_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE, " +
                    "FOREIGN KEY (branch_id) REFERENCES BRANCH(_id) ON DELETE CASCADE" +
                    ");");

            // UNIQUE(patient_id) limits each patient to one identity document row. date is stored
            // as an integer, while other date columns use TEXT.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "IDENTITY_DOCUMENT " +
                    "(_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "doctype INTEGER NOT NULL, " +
                    "serial TEXT NOT NULL, " +
                    "number TEXT NOT NULL, " +
                    "date INTEGER NOT NULL, " +
                    "organization TEXT NOT NULL, " +
                    "organizationcode TEXT NULL, " +
                    "patient_id INTEGER NOT NULL, " +
                    "snils TEXT, " +
                    "status INTEGER NOT NULL, " +
                    "error TEXT, " +
                    "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, " +
                    "UNIQUE(patient_id)" +
                    ");");

            // One contract row per patient, enforced by UNIQUE(patient_id).
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "PATIENT_CONTRACT " +
                    "(_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "guid TEXT, patient_id INTEGER NOT NULL, " +
                    "status INTEGER NOT NULL, " +
                    "error TEXT, " +
                    "end_date TEXT, " +
                    "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, " +
                    "UNIQUE(patient_id)" +
                    ");");

            // guid is the key, so each action is stored once. ref_guid may be null.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "PATIENT_ACTION " +
                    "(guid TEXT PRIMARY KEY, " +
                    "type INTEGER NOT NULL, " +
                    "patient_id INTEGER NOT NULL, " +
                    "ref_guid TEXT NULL, " +
                    "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE" +
                    ");");

            // patient_id is the whole key, so a patient can appear at most once.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "PATIENT_MAIN " +
                    "(patient_id INTEGER PRIMARY KEY, " +
                    "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE" +
                    ");");

            // BOOLEAN has numeric affinity in SQLite. is_repeat is stored as 0 or 1.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "RECEPTION_SIGNING " +
                    "(guid TEXT PRIMARY KEY, " +
                    "action_guid TEXT NOT NULL, " +
                    "patient_id INTEGER NOT NULL, " +
                    "status INTEGER, " +
                    "is_repeat BOOLEAN NOT NULL, " +
                    "error TEXT, " +
                    "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE" +
                    ");");

            // action_id is the key rather than id. id has no NOT NULL, so it may be null until
            // known.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "DMS_POLICY " +
                    "(id INTEGER, " +
                    "action_id TEXT PRIMARY KEY, " +
                    "patient_id INTEGER NOT NULL, " +
                    "company_id INTEGER NOT NULL, " +
                    "number TEXT, " +
                    "date_start TEXT, " +
                    "date_end TEXT, " +
                    "status INTEGER NOT NULL, " +
                    "error TEXT, " +
                    "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE" +
                    ");");

            // id has no AUTOINCREMENT, so rows are inserted with the organization's own id.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "DMS_ORGANIZATION " +
                    "(id INTEGER PRIMARY KEY, " +
                    "name TEXT NOT NULL, " +
                    "inn TEXT, " +
                    "address TEXT, " +
                    "deleted BOOLEAN NOT NULL" +
                    ");");

            // UNIQUE(action_id) allows only one taxation row per action. A repeated action_id
            // fails on insert unless a conflict algorithm is given.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "PATIENT_TAXATION " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "action_id TEXT NOT NULL, " +
                    "patient_id INTEGER NOT NULL, " +
                    "order_type INTEGER, " +
                    "year INTEGER NOT NULL, " +
                    "sum REAL DEFAULT 0, " +
                    "payer_fio TEXT NOT NULL, " +
                    "payer_birthdate TEXT NOT NULL, " +
                    "status INTEGER NOT NULL, " +
                    "error TEXT, " +
                    "timestamp INTEGER DEFAULT 0, " +
                    "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE " +
                    "UNIQUE (action_id)" +
                    ");");
            // Plain CREATE INDEX without IF NOT EXISTS throws if the index already exists, which
            // aborts onCreate as a whole.
            db.execSQL("CREATE INDEX index_PATIENT_TAXATION_action_id ON PATIENT_TAXATION(action_id);");

            // Статус egisz для пациента
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "PATIENT_EGISZ_STATUS " +
                    "(_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "guid TEXT, patient_id INTEGER NOT NULL, " +
                    "status INTEGER NOT NULL, " +
                    "error TEXT, " +
                    "type INTEGER NOT NULL, " +
                    "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, " +
                    "UNIQUE(patient_id,type)" +
                    ");");

        }

        /**
         * Drops the tables one by one outside any transaction. Tables dropped before a failure
         * stay dropped.
         */
        public void onDrop() {
            // SQLiteOpenHelper normally returns a writable connection from getReadableDatabase,
            // which these DROP statements need.
            SQLiteDatabase db = this.getReadableDatabase();

            // DROP TABLE without IF EXISTS throws SQLiteException when the table is absent. The
            // drops after it then never run.
            db.execSQL("DROP TABLE CLINIC");
            db.execSQL("DROP TABLE PATIENT");
            db.execSQL("DROP TABLE CLINIC_PATIENT");
            db.execSQL("DROP TABLE NOTIFICATION");
            db.execSQL("DROP TABLE BRANCH");
            db.execSQL("DROP TABLE RECEPTION_RECORD_HISTORY");
            db.execSQL("DROP TABLE AUTHENTICATION_INFORMATION");
            db.execSQL("DROP TABLE CLINIC_SETTINGS");
            db.execSQL("DROP TABLE RECEPTION_DOCUMENT");
            db.execSQL("DROP TABLE IDENTITY_DOCUMENT");
            db.execSQL("DROP TABLE PATIENT_CONTRACT");
            db.execSQL("DROP TABLE PATIENT_ACTION");
            db.execSQL("DROP TABLE PATIENT_MAIN");
            db.execSQL("DROP TABLE RECEPTION_SIGNING");
            db.execSQL("DROP TABLE DMS_POLICY");
            db.execSQL("DROP TABLE DMS_ORGANIZATION");
            db.execSQL("DROP TABLE PATIENT_TAXATION");
            db.execSQL("DROP TABLE PATIENT_EGISZ_STATUS");
        }

}
