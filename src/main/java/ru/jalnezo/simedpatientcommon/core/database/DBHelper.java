package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.util.ArrayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kotlin.Triple;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus;
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType;
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.DMSPolicy;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument;
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization;
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy;
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel;
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate;
import ru.jalnezo.simedpatientcommon.core.entities.TaxationOrderType;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserEGISZStatus;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType;
import ru.jalnezo.simedpatientcommon.utils.DateUtils;

/**
 * Класс для работы с локальной базой данных
 *
 * Owns the app's SQLite schema. SQLiteOpenHelper calls onCreate only when the database file does
 * not exist yet, so the table definitions below apply to fresh installs only.
 *
 * All notification and authentication access goes through synchronized methods on this one
 * instance, so calls from different threads run one at a time. The exception is FindPatient, which
 * is not synchronized.
 *
 * SQLite access for authentication records, workers and their branch and doctor links. Every
 * public method is synchronized on this instance, so calls that nest, such as Add calling Delete
 * or readWorker's lookups, re-enter the same monitor.
 *
 * Read and write access to the DOCTOR, WORKER_DOCTOR, DOCTOR_BRANCH, SERVICE and IDENTITY_DOCUMENT
 * tables. Every query result is read by column position, so each column array must keep the order
 * its getInt and getString indices expect.
 *
 * Every public method except setMainUser is synchronized on this helper. Calls through one
 * instance therefore run one at a time.
 */
public class DBHelper extends SQLiteOpenHelper{
        /**
         * File name handed to SQLiteOpenHelper; the helper opens or creates the database under
         * this name, so a different name starts from an empty database and leaves the old file's
         * data unread.
         */
        public static final String DATABASE_NAME = "simedPatient";
        /**
         * Stored in the database file and compared on each open: a file without a version goes to
         * onCreate, a file with a lower number goes to onUpgrade with its old number. The highest
         * guard in onUpgrade is 95, so a file at 95 still gets its last step. A schema change
         * needs a higher number here, a new guarded block in onUpgrade and the same change in
         * onCreate for fresh installs.
         */
        public static final int DATABASE_VERSION = 96;

        private static final String TAG = "DB";
        /**
         * Static, so it is shared by every DBHelper instance, unlike the per-instance monitor. It is
         * held by the WORKER, WORKER_BRANCH and WORKER_DOCTOR writes, by findWorkerBranch and by
         * the DOCTOR and SERVICE methods. Methods that take it exclude each other
         * across instances. Methods that are only synchronized exclude each other just on the same
         * instance.
         */
        private static final Object __lock = new Object();

        /**
         * Kept for the two places that need app resources: updateReceptionDocumentTable looks for
         * saved files under getFilesDir()/docs, and getUserIdentityDocument turns a document type
         * code into display text through getResources().
         */
        private final Context mContext;

        /**
         * Only records name and version; no database is opened here. The first getReadableDatabase
         * or getWritableDatabase call opens the file and runs onCreate or onUpgrade as needed, so
         * schema work happens on whatever thread makes that first call.
         */
        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        /**
         * Called by SQLiteOpenHelper only when the file has no schema version yet. Each statement
         * defines a table in its latest layout, matching what onUpgrade builds step by step for
         * older files; both paths must end with the same columns, because the readers below select
         * columns by name and read them by position.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // CLINIC._id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, and AddClinic
            // always supplies it from the organization's own id, so the local row id equals the
            // clinic's server id and the clinic_id columns elsewhere hold that same number.
            db.execSQL("CREATE TABLE CLINIC(_id INTEGER PRIMARY KEY, " +
                    "name TEXT, legalName TEXT, address TEXT, phones TEXT, " +
                    "payment_rules TEXT, payment_return TEXT, person_policy TEXT, " +
                    "privacy_policy TEXT, person_agreement TEXT, user_agreement " +
                    "TEXT, clinic_documents TEXT, user_domain TEXT, ogrn " +
                    "TEXT, kpp TEXT, website TEXT, telegram " +
                    "TEXT, allow_access BOOLEAN" +
                    ");"
            );

            // PATIENT ids come from AUTOINCREMENT, so the id of a deleted patient is never handed
            // out again. last_selected marks the currently chosen user that getCurrentUser looks
            // for; send_to_egisz stays NULL until set, which getUserSendToEGISZ reports as null
            // rather than false.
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

            // Links a local patient to a clinic and holds the clinic's barcode for that patient.
            // Nothing makes the (clinic_id, patient_id) pair unique, so a patient can have one row
            // per clinic, and a repeated AddPatientInClinic adds a second row for the same clinic;
            // barcode lookups below take the first match.
            db.execSQL("CREATE TABLE CLINIC_PATIENT " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "barcode TEXT NULL, patient_id INTEGER NOT NULL, " +
                    "clinic_id INTEGER NOT NULL, " +
                    "role TEXT NULL, " +
                    "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE, " +
                    "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                    ");");

            // Notifications keep the push message id in remote_id, left NULL when there is none,
            // and store notification_type as text that readers turn back into the enum with
            // NotificationType.valueOf. The object and record columns mirror the ones later
            // upgrade steps add to older files.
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

            // A branch is identified by the pair (_id, clinic_id), so two clinics may both own a
            // branch numbered 1. The insert, update and read methods below always address a branch
            // by both values.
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

            // Visit history rows point at a branch, a clinic and a patient; the declared ON DELETE
            // CASCADE actions take effect only while SQLite foreign key enforcement is on for the
            // connection.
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

            // Authentication attempts, possibly several per clinic and patient;
            // AddAuthenticationInformation clears earlier rows of a pair when a new attempt
            // succeeds, and EditAuthenticationInformationAt updates every row of the pair at once.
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

            // Settings are kept as name and value text per clinic; the same CREATE statement
            // appears in onUpgrade for files at version 66 or below.
            db.execSQL("CREATE TABLE CLINIC_SETTINGS " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "setting_clinic_id INTEGER NOT NULL, " +
                    "setting_name TEXT NOT NULL, " +
                    "setting_value TEXT NOT NULL, " +
                    "setting__system INTEGER NOT NULL, " +

                    "FOREIGN KEY (setting_clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +

                    ");");


            // One row per document GUID, enforced by UNIQUE(document_guid). reception_guid groups
            // documents under the GUID of the request they belong to, such as a contract, an EGISZ
            // consent or a signing action, as the contract and signing methods below show.
            // document_status holds a ReceptionDocumentStatus code, 0 by default.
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

            // Workers keep a local AUTOINCREMENT _id, but every worker method here finds rows by
            // remote_id, the server's worker id, and WORKER_BRANCH and WORKER_DOCTOR store that
            // same remote id in worker_id. remote_id is not declared unique, so whether to call
            // addWorker or editWorker is up to the caller.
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

            // SERVICE._ID is given explicitly by addService, so it carries the server's service
            // id; doct_id refers to a DOCTOR row. SQLite column names are case-insensitive, which
            // is why queries can write _ID here and _id for other tables.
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

            // DOCTOR._id is also supplied by the caller in addDoctor, so it holds the server's
            // doctor id; record_without_time is read back as a boolean that is true for any
            // positive value.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "DOCTOR (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT NOT NULL, " +
                    "record_without_time INTEGER NOT NULL" +
                    ");");

            // The two-column primary key makes each worker and branch pair unique, so a repeated
            // insert fails; addWorkerBranch checks findWorkerBranch first and returns -1 instead.
            // No foreign keys are declared, so these links outlive a removed worker until
            // removeWorkerBranch clears them.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "WORKER_BRANCH " +
                    "(worker_id INTEGER NOT NULL, " +
                    "branch_id INTEGER NOT NULL, " +
                    "constraint _id primary key (worker_id, branch_id)" +
                    ")");

            // Same shape for worker and doctor links; addWorkerDoctor inserts without checking, so
            // an existing pair makes its insert return -1.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "WORKER_DOCTOR " +
                    "(worker_id INTEGER NOT NULL, " +
                    "doctor_id INTEGER NOT NULL, " +
                    "constraint _id primary key (worker_id, doctor_id)" +
                    ")");

            // Repeats the DOCTOR definition above; with IF NOT EXISTS it finds the table already
            // created and changes nothing.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "DOCTOR (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT NOT NULL, " +
                    "record_without_time INTEGER NOT NULL" +
                    ");");

            // Links doctors to branches, one row per pair; getBranchDoctors joins it with DOCTOR
            // to list the doctors of a branch.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "DOCTOR_BRANCH " +
                    "(branch_id INTEGER NOT NULL, " +
                    "doctor_id INTEGER NOT NULL, " +
                    "constraint _id primary key (branch_id, doctor_id), " +
                    "FOREIGN KEY (doctor_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE, " +
                    "FOREIGN KEY (branch_id) REFERENCES BRANCH(_id) ON DELETE CASCADE" +
                    ");");

            // UNIQUE(patient_id) allows at most one identity document per patient, which is why
            // setIdentityDocument deletes the old row before inserting. status holds an
            // ActionStatus code.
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

            // At most one contract request per patient. guid is the server action GUID and also
            // the reception_guid of the contract's files; addUserContract replaces the row and
            // moves those files to the new GUID.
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

            // Pending server actions keyed by their GUID. type holds a PatientActionType code and
            // ref_guid an optional GUID of the object the action concerns, such as the reception
            // that isReceptionMedicalDataLoading checks.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "PATIENT_ACTION " +
                    "(guid TEXT PRIMARY KEY, " +
                    "type INTEGER NOT NULL, " +
                    "patient_id INTEGER NOT NULL, " +
                    "ref_guid TEXT NULL, " +
                    "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE" +
                    ");");

            // Holds the id of the main user. The patient_id primary key and setMainUser's
            // delete-then-insert keep it to at most one row, which getMainUser reads.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "PATIENT_MAIN " +
                    "(patient_id INTEGER PRIMARY KEY, " +
                    "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE" +
                    ");");

            // One signing request per reception document GUID in guid; action_guid is the server
            // action and is also written into RECEPTION_DOCUMENT.reception_guid for the signed
            // files. is_repeat records whether an earlier request for the same guid was replaced.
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

            // Insurance policies keyed by the GUID of the request that created them. id is the
            // server's policy id and may stay NULL until setDMSPolicyStatus fills it in;
            // company_id points at DMS_ORGANIZATION.id.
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

            // Insurance companies keyed by the server's id. This class never deletes rows here;
            // removeInsuranceOrganization sets deleted, and getInsuranceOrganizations skips such
            // rows, so policies can still join to a removed company.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "DMS_ORGANIZATION " +
                    "(id INTEGER PRIMARY KEY, " +
                    "name TEXT NOT NULL, " +
                    "inn TEXT, " +
                    "address TEXT, " +
                    "deleted BOOLEAN NOT NULL" +
                    ");");

            // Tax certificate requests, unique per action_id. payer_fio and payer_birthdate take
            // part in the match in hasActiveTaxationRequest; timestamp defaults to 0 when not
            // given.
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
            // Index on action_id, the column every taxation update and delete filters on.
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
         * Drops the listed tables on the open database. The stored schema version is not touched,
         * so the next open sees the same version and calls neither onCreate nor onUpgrade, and the
         * tables stay gone. Each DROP TABLE lacks IF EXISTS, so one absent table throws and skips
         * every drop after it.
         */
        public void onDrop() {
            SQLiteDatabase db = this.getReadableDatabase();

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

    /**
     * Brings an older file up to the current layout. Each block runs when oldVersion is at or
     * below its threshold, in ascending order, so a file at version 88 passes through the 88, 89,
     * 90 and later blocks in turn. Some blocks also require oldVersion above a bound: when an
     * earlier block in the same run has just created a table in its newest layout, adding the
     * column again would fail with a duplicate column error.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        SLogger.w("SQLite", "Обновление БД с версии " + oldVersion + " на версию " + newVersion);
        // Files up to 65 get the object fields that link a notification to an object.
        if(oldVersion <= 65)
        {
            SLogger.w("SQLite", "Добавление столбца OBJECT_TYPE в таблицу NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN object_type INTEGER DEFAULT 0 NULL; ");

            SLogger.w("SQLite", "Добавление столбца OBJECT_ID в таблицу NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN object_id TEXT NULL; ");
        }
        // Uses plain CREATE TABLE, so it expects CLINIC_SETTINGS to be absent, which holds for
        // files at 66 or below.
        if(oldVersion <= 66)
        {
            SLogger.w("SQLite", "Создание таблицы CLINIC_SETTINGS");
            db.execSQL("CREATE TABLE CLINIC_SETTINGS (_id INTEGER PRIMARY KEY AUTOINCREMENT, setting_clinic_id INTEGER NOT NULL, setting_name TEXT NOT NULL, setting_value TEXT NOT NULL, setting__system INTEGER NOT NULL, FOREIGN KEY (setting_clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE);");
        }
        // Creates the documents table already with document_status and UNIQUE(document_guid),
        // which is why the later column step and the rebuild only run for files above 68.
        if(oldVersion <= 68)
        {
            SLogger.w("SQLite", "Создание таблицы RECEPTION_DOCUMENT");
            db.execSQL("CREATE TABLE IF NOT EXISTS RECEPTION_DOCUMENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_guid TEXT NOT NULL,reception_guid TEXT NOT NULL,document_title TEXT NOT NULL,document_file_name TEXT NOT NULL,document_data BLOB NULL,document_hash TEXT NOT NULL,document_path TEXT NULL,document_status INTEGER DEFAULT 0 NOT NULL,UNIQUE(document_guid)); ");
        }
        // Adds the patient role and the barcode a notification belongs to.
        if(oldVersion <= 74)
        {
            SLogger.w("SQLite", "Добавление столбца ROLE в PATIENT");
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN role INTEGER NULL; ");

            SLogger.w("SQLite", "Добавление столбца USER_BARCODE в NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN user_barcode TEXT NULL; ");
        }
        // allowRecord defaults to 0, so existing notifications read as not allowing a record; the
        // two record object columns start NULL.
        if(oldVersion <= 75)
        {
            SLogger.w("SQLite", "Добавление столбца ALLOW_RECORD в NOTIFICATION");
            SLogger.w("SQLite", "Добавление столбца RECORD_OBJECT_TYPE в NOTIFICATION");
            SLogger.w("SQLite", "Добавление столбца RECORD_OBJECT_ID в NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN allowRecord INTEGER DEFAULT 0 NULL; ");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN recordObjectType INTEGER NULL; ");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN recordObjectID INTEGER NULL; ");
        }

        // Coordinates are nullable, so branches stored before this step keep NULL until EditClinic
        // rewrites them.
        if(oldVersion <= 76)
        {
            SLogger.w("SQLite", "Добавление столбца LONGITUDE в BRANCH");
            db.execSQL("ALTER TABLE BRANCH ADD COLUMN longitude REAL NULL; ");

            SLogger.w("SQLite", "Добавление столбца LATITUDE в BRANCH");
            db.execSQL("ALTER TABLE BRANCH ADD COLUMN latitude REAL NULL; ");
        }

        // Files at 77 or below get the worker, service, doctor and link tables in their newest
        // layout here, including post_name, post_type, deny_record_canel, experience and the
        // SERVICE preparation columns. Later steps that add those columns therefore require
        // oldVersion above 77.
        if(oldVersion <= 77)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS WORKER (_id INTEGER PRIMARY KEY AUTOINCREMENT, clinic_id INTEGER NOT NULL, worker_doctor_id INTEGER NULL, surname TEXT NOT NULL, name TEXT NOT NULL, patronimic TEXT NULL, photo TEXT NULL, description TEXT NOT NULL, specialization TEXT NOT NULL, qualification TEXT NOT NULL, services TEXT NOT NULL, work_with TEXT NULL, work_with_pediatrician_from TEXT NULL, work_with_pediatrician_to TEXT NULL, is_work_with_adult INTEGER NOT NULL, is_work_with_pediatrician INTEGER NOT NULL, remote_id INTEGER NOT NULL, record_prepaid_only INTEGER NOT NULL, deny_record_canel INTEGER NOT NULL, post_name TEXT, post_type INTEGER NOT NULL, experience TEXT NULL, FOREIGN KEY (worker_doctor_id) REFERENCES WORKER_DOCTOR(_id) ON DELETE CASCADE, FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE);");
            db.execSQL("CREATE TABLE IF NOT EXISTS SERVICE (_ID INTEGER PRIMARY KEY AUTOINCREMENT, serv_type_id INTEGER NOT NULL, doct_id INTEGER NOT NULL, serv_grp_id INTEGER NOT NULL, name TEXT NOT NULL, code TEXT NULL, description TEXT NULL, duration INTEGER NULL, deadline TEXT NULL, NDS INTEGER NULL, PRICE REAL NULL, day_to_prepare INTEGER, message_to_prepare TEXT NULL, FOREIGN KEY (doct_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE);");
            db.execSQL("CREATE TABLE IF NOT EXISTS DOCTOR (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, record_without_time INTEGER NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS WORKER_BRANCH (worker_id INTEGER NOT NULL, branch_id INTEGER NOT NULL, constraint _id primary key (worker_id, branch_id))");
            db.execSQL("CREATE TABLE IF NOT EXISTS WORKER_DOCTOR (worker_id INTEGER NOT NULL, doctor_id INTEGER NOT NULL, constraint _id primary key (worker_id, doctor_id))");
        }

        // Adds the identity, contract, action and main user tables, then picks a main user for an
        // existing install.
        if(oldVersion <= 78)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS IDENTITY_DOCUMENT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, doctype INTEGER NOT NULL, serial TEXT NOT NULL, number TEXT NOT NULL, date INTEGER NOT NULL, organization TEXT NOT NULL, organizationcode TEXT NULL, patient_id INTEGER NOT NULL, snils TEXT, status INTEGER NOT NULL, error TEXT, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, UNIQUE(patient_id));");
            db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_CONTRACT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, patient_id INTEGER NOT NULL, status INTEGER NOT NULL, error TEXT, end_date TEXT, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, UNIQUE(patient_id));");
            db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_ACTION (guid TEXT PRIMARY KEY, type INTEGER NOT NULL, patient_id INTEGER NOT NULL, ref_guid TEXT NULL, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE);");
            db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_MAIN (patient_id INTEGER PRIMARY KEY, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE);");

            // min() is an aggregate, so the query returns exactly one row even when PATIENT is
            // empty; id keeps -1 only if no row came back at all.
            Cursor result = db.rawQuery("select min(_id) from PATIENT", null);
            int id = -1;
            if(result.moveToNext())
            {
                id = result.getInt(0);
            }
            result.close();

            // Seeds PATIENT_MAIN with the lowest patient id, the first patient saved, so
            // getMainUser has an answer right after the upgrade.
            ContentValues patientMainContentValues = new ContentValues();
            patientMainContentValues.put("patient_id", id);
            db.insert("PATIENT_MAIN", null, patientMainContentValues);
        }

        // RECEPTION_SIGNING is created in its final form.
        if(oldVersion <= 79)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS RECEPTION_SIGNING (guid TEXT PRIMARY KEY, action_guid TEXT NOT NULL, patient_id INTEGER NOT NULL, status INTEGER, is_repeat BOOLEAN NOT NULL, error TEXT, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE);");
        }

        // Adds columns only to tables that existed before this run. Example: from 77, SERVICE was
        // just created with day_to_prepare, so neither ALTER runs; from 78, SERVICE predates the
        // run and is altered while PATIENT_ACTION was just created with ref_guid and is skipped;
        // from 79, both tables predate the run and both get their columns.
        if(oldVersion <= 80)
        {
            if(oldVersion > 77) {
                db.execSQL("ALTER TABLE SERVICE ADD COLUMN day_to_prepare INTEGER NULL;");
                db.execSQL("ALTER TABLE SERVICE ADD COLUMN message_to_prepare TEXT NULL;");
            }
            if(oldVersion > 78) {
                db.execSQL("ALTER TABLE PATIENT_ACTION ADD COLUMN ref_guid TEXT NULL;");
            }
        }

        // Drops two tables that are no longer in the schema, with IF EXISTS so files that never
        // had them pass, and adds DOCTOR_BRANCH.
        if(oldVersion <= 81)
        {
            db.execSQL("DROP TABLE IF EXISTS " + "ACTION" + ";");
            db.execSQL("DROP TABLE IF EXISTS " + "CLIENT_INFORMATION" + ";");
            db.execSQL("CREATE TABLE IF NOT EXISTS DOCTOR_BRANCH (branch_id INTEGER NOT NULL, doctor_id INTEGER NOT NULL, constraint _id primary key (branch_id, doctor_id), FOREIGN KEY (doctor_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE, FOREIGN KEY (branch_id) REFERENCES BRANCH(_id) ON DELETE CASCADE);");
        }
        // Adds the insurance policy and company tables.
        if(oldVersion <= 82)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS DMS_POLICY (id INTEGER, action_id TEXT PRIMARY KEY, patient_id INTEGER NOT NULL, company_id INTEGER NOT NULL, number TEXT, date_start TEXT, date_end TEXT, status INTEGER NOT NULL, error TEXT, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE);");
            db.execSQL("CREATE TABLE IF NOT EXISTS DMS_ORGANIZATION (id INTEGER PRIMARY KEY, name TEXT NOT NULL, inn TEXT, address TEXT, deleted BOOLEAN NOT NULL);");
        }
        // From 68 or below the table was just created with document_status, so only files from 69
        // to 83 get the column here.
        if(oldVersion <= 83 && oldVersion > 68)
        {
            db.execSQL("ALTER TABLE RECEPTION_DOCUMENT ADD COLUMN document_status INTEGER DEFAULT 0 NOT NULL;");
        }
        // Creates PATIENT_TAXATION already with timestamp and its index on action_id.
        if(oldVersion <= 84)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_TAXATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, action_id TEXT NOT NULL, patient_id INTEGER NOT NULL, order_type INTEGER, year INTEGER NOT NULL, sum REAL DEFAULT 0, payer_fio TEXT NOT NULL, payer_birthdate TEXT NOT NULL, status INTEGER NOT NULL, error TEXT, timestamp INTEGER DEFAULT 0, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE UNIQUE (action_id));");
            db.execSQL("CREATE INDEX index_PATIENT_TAXATION_action_id ON PATIENT_TAXATION(action_id);");
        }
        // Runs each statement of DBContract.CLINIC.SQL_UPDATE_TO_MEDORG_FORMAT in array order on
        // the upgrade connection.
        if(oldVersion <= 85)
        {
            for(String sql: DBContract.CLINIC.SQL_UPDATE_TO_MEDORG_FORMAT)
            {
                db.execSQL(sql);
            }
        }
        // Example: a file at 85 had PATIENT_TAXATION without timestamp and gets it here; a file at
        // 84 created the table with timestamp just above and skips this step.
        if(oldVersion <= 86 && oldVersion > 84)
        {
            db.execSQL("ALTER TABLE PATIENT_TAXATION ADD COLUMN timestamp INTEGER default 0;");
        }
        // email_confirmed and email_confirm_expires default to 0, so existing patients satisfy
        // their NOT NULL constraints.
        if(oldVersion <= 87)
        {
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN email TEXT NULL");
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN email_confirmed INTEGER DEFAULT 0 NOT NULL");
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN email_confirm_expires INTEGER DEFAULT 0 NOT NULL");
        }
        // map_url stays NULL for existing branches until EditClinic writes it.
        if(oldVersion <= 88)
        {
            db.execSQL("ALTER TABLE BRANCH ADD COLUMN map_url TEXT NULL;");
        }
        // deny_record_canel is added only when WORKER predates this run, with default 0 so
        // existing workers satisfy NOT NULL; the CLINIC column is added in every case.
        if(oldVersion <= 89)
        {
            if(oldVersion > 77) {
                db.execSQL("ALTER TABLE WORKER ADD COLUMN deny_record_canel INTEGER NOT NULL DEFAULT 0;");
            }
            db.execSQL("ALTER TABLE CLINIC ADD COLUMN telegram TEXT default null;");
        }
        // end_date goes only to a PATIENT_CONTRACT created before this run; send_to_egisz starts
        // NULL for every patient, which getUserSendToEGISZ reports as null.
        if(oldVersion <= 90)
        {
            if(oldVersion > 78) {
                db.execSQL("ALTER TABLE PATIENT_CONTRACT ADD COLUMN end_date TEXT NULL;");
            }
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN send_to_egisz INTEGER DEFAULT NULL");
            db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_EGISZ_STATUS (_ID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, patient_id INTEGER NOT NULL, status INTEGER NOT NULL, error TEXT, type INTEGER NOT NULL, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, UNIQUE(patient_id,type));");
        }
        // post_type gets default 0 so existing workers satisfy its NOT NULL; both columns are
        // skipped when WORKER was created in this run.
        if(oldVersion <= 91) {
            if(oldVersion > 77) {
                db.execSQL("ALTER TABLE WORKER ADD COLUMN post_name TEXT DEFAULT NULL;");
                db.execSQL("ALTER TABLE WORKER ADD COLUMN post_type INTEGER NOT NULL DEFAULT 0;");
            }
        }
        // Existing clinics read NULL in these link columns until EditClinic stores them.
        if(oldVersion <= 92) {
            db.execSQL("ALTER TABLE CLINIC ADD COLUMN user_agreement TEXT default null;");
            db.execSQL("ALTER TABLE CLINIC ADD COLUMN clinic_documents TEXT default null;");
        }
        // inn starts NULL for existing patients and is written by setUserInn.
        if(oldVersion <= 93) {
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN inn TEXT DEFAULT NULL");
        }
        // Rebuilds RECEPTION_DOCUMENT with one row per document GUID for files whose table existed
        // before this run; a file at 68 or below already got the unique table earlier in the run.
        if(oldVersion <= 94 && oldVersion > 68)
        {
            updateReceptionDocumentTable(db);
        }
        // experience goes only to a WORKER table that predates this run; from 77 or below it was
        // created with the column.
        if(oldVersion <= 95 && oldVersion > 77)
        {
            db.execSQL("ALTER TABLE WORKER ADD COLUMN experience TEXT DEFAULT NULL;");
        }
    }

    /**
     * Rebuilds RECEPTION_DOCUMENT on the given connection: it reads one row per document GUID,
     * drops and recreates the table with UNIQUE(document_guid), then writes the rows back. It must
     * receive onUpgrade's db, because calling getWritableDatabase while SQLiteOpenHelper is still
     * upgrading throws an IllegalStateException.
     */
    public void updateReceptionDocumentTable(SQLiteDatabase db) {
        // The documents helper is built around this DBHelper but is handed the cursor and the db
        // explicitly, so its reads and writes stay on the connection being upgraded.
        ReceptionRecordDocumentsDBHelper dbHelper = new ReceptionRecordDocumentsDBHelper(this);
        // GROUP BY document_guid collapses duplicates; with a bare min(_id), SQLite takes the
        // other columns from the row holding the smallest _id. Example: rows 3 and 9 share guid G,
        // so only the title, status and data of row 3 survive.
        Cursor cursor = db.rawQuery("select *, min(_id) from RECEPTION_DOCUMENT group by document_guid", new String[0]);

        // All rows are read into memory and the cursor closed before the drop, since the rows the
        // cursor reads vanish with the table.
        List<ReceptionDocumentEntity> arrFiles =dbHelper.readAllDocuments(cursor);
        cursor.close();
        db.execSQL("DROP TABLE RECEPTION_DOCUMENT");
        db.execSQL("CREATE TABLE IF NOT EXISTS RECEPTION_DOCUMENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_guid TEXT NOT NULL,reception_guid TEXT NOT NULL,document_title TEXT NOT NULL,document_file_name TEXT NOT NULL,document_data BLOB NULL,document_hash TEXT NOT NULL,document_path TEXT NULL,document_status INTEGER DEFAULT 0 NOT NULL,UNIQUE(document_guid)); ");
        // Saved files are expected at <filesDir>/docs/<documentGUID>, the path checked below.
        String folder = mContext.getFilesDir().toString() + "/docs/";

        for (ReceptionDocumentEntity entity : arrFiles) {
            try {
                if(entity.status == ReceptionDocumentStatus.Error) //документ в статусе ошибки: проверяем наличие файла
                {
                    // Example: a row in Error whose file exists is written back as Success; one
                    // without the file stays in Error.
                    File file = new File(folder, entity.documentGUID);
                    if(file.exists())
                        entity.status = ReceptionDocumentStatus.Success;
                }
                // Each row is written through the upgrade connection; a failure on one document is
                // logged and the loop goes on, so that row is left out of the new table instead of
                // aborting the upgrade.
                dbHelper.writeDocument(entity, db);
            }
            catch (Exception e)
            {
                Log.e("DB", "Failed to copy document to RECEPTION_DOCUMENT table: " + e.getMessage());
            }
        }
    }

    /**
     * Reads every clinic row; not synchronized, unlike getClinicIds. The projection order must
     * match the MedOrganizationData constructor's argument order: allow_access first as a boolean
     * that is true for any positive value, then _id, then the texts. Branches are not loaded here;
     * each clinic gets an empty list, and ReadClinicBranches fetches them.
     */
    public List<MedOrganizationData> ReadClinics()
    {
        SQLiteDatabase db = this.getReadableDatabase();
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

    /**
     * Only the clinic ids, in the table's natural order.
     */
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

    /**
     * Reads all patients through ReadPatient(Cursor); this column array must list the same columns
     * in the same order as the one in ReadPatient(String, String[]), because the row mapper reads
     * by index.
     */
    public List<UserDataModel> ReadPatients()
    {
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

    /**
     * count() always yields one row, so the 0 default matters only if the cursor were empty.
     */
    public synchronized int getUserCount()
    {
        SQLiteDatabase db = this.getReadableDatabase();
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

    /**
     * Current user resolution: the patient flagged last_selected, otherwise the main user from
     * PATIENT_MAIN, otherwise null. The fallback matters when no flag is set, for example right
     * after an upgrade.
     */
    public synchronized UserDataModel getCurrentUser()
    {
        // With no ORDER BY, if more than one row is flagged the one returned is whichever SQLite
        // yields first.
        UserDataModel patient = ReadPatient("last_selected" + "=?", new String[]{Integer.toString(1)});
        if(patient == null)
        {
            patient = this.getMainUser();
        }
        return patient;
    }

    /**
     * Returns null when no patient has this id.
     */
    public UserDataModel ReadPatient(int patientId) {
        return ReadPatient("_id=?", new String[]{String.valueOf(patientId)});
    }

    /**
     * Runs the given selection on PATIENT and maps only the first row, or returns null when
     * nothing matches. Values go through queryArgs, so they are bound rather than spliced into the
     * SQL.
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
     * Maps the current row, which must come from a query with this column order: _id, name, sName,
     * mName, gender, last_selected, phone, birthdate, phone_confirmed, role, email,
     * email_confirmed, email_confirm_expires, inn. Flags become true for any positive value.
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
     * Reads all branches of one clinic. medorgId is set from the argument, which equals the row's
     * clinic_id because of the WHERE clause.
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
            // Index 1 is clinic_id, read and not kept; the indices after it depend on its place in
            // the column array.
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
     * Looks up one branch by its full key. When no row matches it still returns a fresh
     * BranchDataModel whose fields keep their defaults, never null, so callers must judge the
     * result by its contents.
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
     * Barcode for one clinic and patient pair, or null when the patient is not registered there or
     * the stored barcode is NULL.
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
     * One pair of patient id and barcode per CLINIC_PATIENT row across all clinics, so a patient
     * registered in two clinics appears twice.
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
     * Returns -1 when no registration in the clinic has this barcode; patient ids start at 1, so
     * -1 cannot clash with a real id.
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

    /**
     * The > 0 test turns the -1 from getUserIdByBarcode into null; ReadPatient can also return
     * null when the link points to a deleted patient.
     */
    public synchronized UserDataModel getUserFromBarcode(int clinicId, String barcode) {
        int userId = getUserIdByBarcode(clinicId, barcode);

        if (userId > 0)
            return ReadPatient(userId);

        return null;
    }

    /**
     * True when at least one registration row exists for the pair.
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
     * Makes one patient the current user: it first clears last_selected on every patient, then
     * sets it on userId. The steps are separate updates with no transaction, and setUserSelection
     * swallows its own errors, so a failure midway leaves a partly cleared state. The result
     * reflects only the last update and is true even when no patient has userId, since the update
     * count is not checked.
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

    /**
     * Writes 1 or 0 into last_selected for one patient. Returns false only when an exception is
     * thrown; updating an id that does not exist still returns true.
     */
    public boolean setUserSelection(int userId, boolean isSelected) {
        int value = 0;
        if (isSelected)
            value = 1;

        try {
            ContentValues values = new ContentValues();
            values.put("last_selected", value);
            SQLiteDatabase db = getWritableDatabase();
            db.update("PATIENT", values, "_id= ?", new String[]{"" + userId});
            return true;
        } catch (Exception e) {
            Log.e("DB", e.toString());
            return false;
        }
    }

    // Edit
    public void EditClinic(MedOrganizationData clinicDataModel) {
        // Updates the clinic row matched by its medorg id, then reconciles branches: each branch
        // in the model is inserted when the database has no branch with the same id and clinic,
        // and updated otherwise. Branches stored locally but absent from the model are kept. Not
        // synchronized, and the clinic update and the branch changes are separate statements
        // outside a transaction.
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

        // The stored branches are read once, before any change. Example: stored branches 1 and 2
        // of clinic 10, incoming branches 2 and 3 with medorgId 10: branch 2 is updated, branch 3
        // inserted, branch 1 left as it is.
        List<BranchDataModel> dbBranches = ReadClinicBranches(clinicDataModel.getMedOrgId());
        for (BranchDataModel branch : clinicDataModel.getBranches()) {
            // ReadClinicBranches returns an empty list rather than null when nothing is stored;
            // then every incoming branch is inserted.
            if (dbBranches == null || dbBranches.isEmpty()) {
                AddBranchToClinic(branch, clinicDataModel.getMedOrgId());
                continue;
            }
            boolean isInDB = false;
            for (BranchDataModel dbBranch : dbBranches) {
                // The match compares the incoming branch's own medorgId with the stored clinic id,
                // so it relies on each branch carrying its clinic's id.
                if (dbBranch.branchId == branch.branchId && dbBranch.medorgId == branch.medorgId) {
                    isInDB = true;
                    break;
                }

            }
            if (!isInDB) {
                AddBranchToClinic(branch, clinicDataModel.getMedOrgId());
            } else {
                EditBranch(branch);
            }
        }
    }

    public void EditPatient(UserDataModel userDataModel) {
        // Copies name, patronymic, surname, birthdate and gender into the stored patient; phone,
        // role, email and inn are not written. Does nothing when the patient does not exist.
        UserDataModel patient = ReadPatient(userDataModel.PatientId);
        if (patient == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("birthdate", userDataModel.Birthdate);
        int isPhoneConfirmed = 0;
        // phone_confirmed stays set only when the incoming model is confirmed and carries the same
        // phone as the stored row. Example: stored phone A, incoming phone B marked confirmed
        // writes 0; incoming phone A marked confirmed writes 1.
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

    public void updatePatient(int userId, UserDataModel patient) {
        // Overwrites the same personal fields as EditPatient but takes phone_confirmed straight
        // from the model, without comparing phones, and does not check that the row exists.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sName", patient.Surname);
        values.put("name", patient.Name);
        values.put("mName", patient.Patronymic);
        values.put("birthdate", patient.Birthdate);
        values.put("gender", patient.Gender);
        values.put("phone_confirmed", patient.isPhoneConfirmed());

        db.update("PATIENT", values, "_id = ?", new String[]{"" + userId});
    }

    private void AddBranchToClinic(BranchDataModel branch, int clinicId) {
        AddBranchToClinic(branch, clinicId, null);
    }

    /**
     * Inserts one branch under clinicId. AddClinic passes its open db so the insert joins its
     * transaction; other callers pass null and the helper's writable database is used. The
     * branch's own medorgId is not written; clinicId is.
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
        values.put("_id", branch.branchId);
        values.put("phone", branch.phone);
        values.put("town", branch.town);
        values.put("description", branch.description);
        values.put("email", branch.email);
        values.put("working_period", branch.working_period);
        values.put("latitude", branch.latitude);
        values.put("longitude", branch.longitude);
        values.put("map_url", branch.yandexMapUrl);

        // SQLiteDatabase.insert reports a failure such as an existing (_id, clinic_id) pair by
        // returning -1, and that value is dropped here.
        db.insert("BRANCH", null, values);
    }

    /**
     * Rewrites every branch column, including the key columns with their current values, for the
     * row matched by the branch's own id and medorgId; when no row matches, nothing changes.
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
        // Inserts a clinic with its server id and all its branches. The clinic insert and the
        // branch inserts share one transaction, so an exception in any of them rolls back all of
        // them; an insert that merely fails returns -1 without throwing.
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
        values.put("telegram", clinicDataModel.getTelegram());

        db.beginTransaction();
        try {
            long newRowId = db.insert("CLINIC", null, values);
            // Because _id was supplied, the returned row id equals the clinic's medorg id. -1, for
            // example when the clinic is already stored, skips the branches.
            if (newRowId >= 0) {
                for (BranchDataModel branch : clinicDataModel.getBranches()) {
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
        // Inserts a new patient and, on success, writes the generated id back into the same model
        // object and returns it; on failure returns null. name, sName, mName, birthdate, gender
        // and phone are NOT NULL, so a null in any of them makes the insert fail. Email and inn
        // are not written here.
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
            // Row ids are longs; parsing through a string throws NumberFormatException if an id
            // ever exceeded the int range.
            int id = Integer.parseInt("" + newRowId);
            patient.PatientId = id;

            SLogger.i("DB", "Добавлен пользователь в систему. " + patient.toString());
            return patient;
        }
    }

    public void AddPatientInClinic(int patientId, int clinicId, String barcode, boolean isInetReception) {  // Добавление нового пациента к определённой клинике
        // Adds a patient's registration in a clinic with its barcode. A second call for the same
        // pair adds a second row, and getUserBarcode then returns whichever row SQLite yields
        // first.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("clinic_id", clinicId);
        values.put("patient_id", patientId);
        values.put("barcode", barcode);

        long newRowId = db.insert("CLINIC_PATIENT", null, values);

        // Treats 0 as a failure too; AUTOINCREMENT ids start at 1, so a real insert never returns
        // 0.
        if (newRowId == -1 || newRowId == 0) {
            SLogger.i("DB", "Не удалось добавить пользователя (пациента) к клинике");
        } else {
            SLogger.i("DB", "Добавлена запись в БД о авторизации пользователя в клинике (" + newRowId + ")" +
                    "Id пациента: " + patientId + " Id клиники: " + clinicId);
        }
    }

    /**
     * Найти пациента по телефону
     *
     * @param user
     * @return
     */
    public UserDataModel FindPatient(UserDataModel user) {
        // Returns the first patient whose stored phone equals user.Phone exactly, or null;
        // differently formatted numbers do not match.
        String whereClause = "phone=? ";

        return ReadPatient(whereClause, new String[]{user.Phone});
    }

    /**
     * True only when exactly one patient row was updated.
     */
    public synchronized boolean setPatientRole(int id, int role) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("role", role);

        return db.update("PATIENT", values, "_id=?", new String[]{String.valueOf(id)}) == 1;
    }

    /**
     * Добавляет уведомление в БД
     *
     * @param notification
     * @return Id записанной записи
     */
    public synchronized long AddNotification(NotificationApp notification) {
        // Returns 0 for a null notification, while a failed insert returns -1; a successful insert
        // returns the new id, at least 1.
        if (notification == null) return 0;

        // A notification already shown never needs a push. Example: isShown true gives 0 whatever
        // isNeedPush says; isShown false with isNeedPush true gives 1.
        int isNeedPush = notification.isShown ? 0 : notification.isNeedPush ? 1 : 0;
        int isShows = notification.isShown ? 1 : 0;
        int isImageExist = notification.isImageExist ? 1 : 0;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // The clinicId is always written, because clinic_id is NOT NULL and has no table default.
        values.put("clinic_id", notification.clinicId);

        values.put("title", notification.title);
        values.put("content", notification.content);
        values.put("date_start", notification.dateStart);
        values.put("date_end", notification.dateEnd);
        values.put("is_need_push", isNeedPush);
        values.put("is_shown", isShows);
        values.put("image_exists", isImageExist);
        // The type is stored via toString and read back with NotificationType.valueOf, so toString
        // must return the constant's name or reading the row would throw.
        values.put("notification_type", notification.type.toString());

        values.put("object_type", notification.objectType);
        values.put("object_id", notification.objectId);
        values.put("user_barcode", notification.userBarcode);
        values.put("allowRecord", notification.allowRecord);
        values.put("recordObjectType", notification.recordObjectType);
        values.put("recordObjectID", notification.recordObjectID);

        // memorandum and remote_id are only put when present, so absent values stay NULL; a
        // remoteMessageId of 0 or less counts as absent.
        if (notification.memorandumValue != null)
            values.put("memorandum", notification.memorandumValue);

        if (notification.remoteMessageId > 0)
            values.put("remote_id", notification.remoteMessageId);

        long newRowId = db.insert("NOTIFICATION", null, values);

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
        // Counts rows whose is_shown is 0, the notifications not yet shown.
        SQLiteDatabase db = this.getReadableDatabase();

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
        // Returns a new empty list for null or empty input, never null.
        if (idList == null || idList.size() == 0) return new ArrayList<>();

        // Works on a copy so the caller's list is untouched; ids found in NOTIFICATION are removed
        // from the copy.
        List<Integer> notAddedIDs = new ArrayList<>(idList);

        String[] projection = {
                "_id",
                "remote_id"
        };

        SQLiteDatabase db = this.getReadableDatabase();

        // One query per id in the list. Example: input [5, 7, 9] with stored rows for remote ids 7
        // and 9 returns [5]. A duplicated id is queried once per occurrence and each pass removes
        // one copy, so [7, 7] with a stored 7 returns an empty list.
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

            while (cursor.moveToNext()) {
                int COLUMN_ID = cursor.getInt(0);
                int COLUMN_REMOTE_ID = cursor.getInt(1);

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
        // Finds the first notification with this object id and reads it in full through
        // ReadNotification. Notification ids start at 1, so the -1 default means not found and the
        // method returns null.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query("NOTIFICATION",
                new String[]{"_id"},
                "object_id=?",
                new String[]{objectID},
                null,
                null,
                null);

        int notificationId = -1;
        if (cursor.moveToNext()) {
            int COLUMN_ID = cursor.getInt(0);
            notificationId = COLUMN_ID;
        }

        cursor.close();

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
        // All notifications that came from one push message. The projection leaves out image and
        // image_exists, so those fields keep the NotificationApp defaults.
        List<NotificationApp> notifications = new ArrayList<>();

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
            // valueOf throws IllegalArgumentException when the stored text is not a constant name,
            // and the exception leaves this method.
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
        // Reads one notification by local id, and unlike ReadAllNotifications also loads the image
        // text. If no row matches it returns an empty NotificationApp rather than null.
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

        // Created before the loop so a missing id still yields an object; _id is the primary key,
        // so the loop body runs at most once.
        NotificationApp notification = new NotificationApp();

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
            notification.type = NotificationType.valueOf(COLUMN_TYPE);
            notification.isNeedPush = COLUMN_IS_NEED_PUSH > 0;
            notification.isShown = COLUMN_IS_SHOWN > 0;
            notification.memorandumValue = COLUMN_MEMORANDUM_VALUE;
            notification.remoteMessageId = COLUMN_REMOTE_ID;
            notification.image = COLUMN_IMAGE;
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
        // Removes one notification by local id; an unknown id deletes nothing.
        SLogger.i("DB", "DeleteNotification(notificationId = " + notificationId + "). ");

        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "_id = ?";
        db.delete("NOTIFICATION", whereClause, new String[]{"" + notificationId});
    }

    /**
     * Возвращает уведомления
     *
     * @return
     */
    public synchronized List<NotificationApp> ReadAllNotifications() {
        // Reads every notification, including image_exists but not the image itself. The column
        // positions differ from ReadNotification: here image_exists is last, at index 17.
        List<NotificationApp> notifications = new ArrayList<>();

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

        SQLiteDatabase db;
        // If the database cannot be opened, the error is logged and an empty list returned instead
        // of throwing.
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
        // Sets is_shown on every notification from the given push message, not on one row only.
        ContentValues values = new ContentValues();
        values.put("is_shown", b ? 1 : 0);

        String selection = "remote_id= ?";

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("NOTIFICATION", values, selection, new String[]{String.valueOf(remoteMessageId)});
    }

    /**
     * Редактирует флаг IsShown уведомления
     *
     * @param notificationId
     * @param b
     */
    public synchronized void EditNotificationIsShown(int notificationId, boolean b) {
        // Sets is_shown for one notification, the flag getUnreadNotificationsCount counts on.
        ContentValues values = new ContentValues();
        values.put("is_shown", b ? 1 : 0);

        String selection = "_id= ?";

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("NOTIFICATION", values, selection, new String[]{"" + notificationId});
    }

    /**
     * Редактирует флаг IsNeedPush уведомления
     *
     * @param notificationId
     * @param b
     */
    public synchronized void EditNotificationIsNeadPush(int notificationId, boolean b) {
        // Sets is_need_push for one notification by local id.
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
        // Reads every authentication attempt. is_finished and is_success become true only for
        // exactly 1; the writers in this class store only 0 or 1.
        List<AuthenticationDataModel> result = new ArrayList<>();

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

    /**
     * Records an authentication attempt for a clinic and patient: qr goes into source, and the
     * text of a new DateTimeHelper into date_time. When the attempt succeeded, earlier rows for
     * the same pair are deleted first, so that pair keeps only this successful row.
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
        // An exception while opening the database is logged and the row skipped. For a successful
        // attempt, DeleteAuthenticationInformation opens the database first without such handling,
        // so an opening failure there leaves the method as an exception.
        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
        } catch (Exception ex) {
            Log.e("DB", ex.toString());
            return;
        }
        DateTimeHelper dt = new DateTimeHelper();
        int finishedINT = 0;
        int successINT = 0;
        if (isFinished)
            finishedINT = 1;
        if (authenticationSuccess)
            successINT = 1;

        ContentValues values = new ContentValues();

        // The ids are always written, because both columns are NOT NULL and have no table default.
        values.put("clinic_id", medorgId);
        values.put("patient_id", personId);

        values.put("source", qr);
        values.put("patient_phone", phone);
        values.put("date_time", dt.toString());
        values.put("is_finished", finishedINT);
        values.put("is_success", successINT);
        values.put("action_guid", actionGUID);
        values.put("message", message);

        long newRowId = db.insert("AUTHENTICATION_INFORMATION", null, values);
        if (newRowId == -1 || newRowId == 0) {
            SLogger.i("DB", "Не удалось добавить AUTHENTICATION_INFORMATION");
        } else {
            SLogger.i("DB", "Добавлена запись в БД AUTHENTICATION_INFORMATION (" + newRowId + ") " + actionGUID);
        }

    }

    /**
     * Updates status and message on every row of the clinic and patient pair and logs how many
     * rows changed; a pair with no rows changes nothing.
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
        // An empty or null message is still written; it is only logged as an error.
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
     * Deletes all authentication rows of the pair.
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
     * Deletes one patient row. Rows elsewhere declared ON DELETE CASCADE on the patient go with it
     * only while SQLite foreign key enforcement is on; this method deletes nothing else itself.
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
     * All attempts of one clinic and patient, mapped the same way as ReadAllAuthenticationData;
     * the list size is logged.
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
     * Looks up a worker by remote_id and fills only workerId and the name parts; returns null when
     * the worker is not stored.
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
     * Inserts a worker under the static lock, writing worker.workerId into remote_id. remote_id is
     * not unique, so adding the same worker twice gives two rows and lookups by remote id return
     * the first; getWorkerHashSet shows which remote ids are already present.
     */
    public synchronized long addWorker(WorkerDataModel worker) {
        synchronized (__lock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("clinic_id", worker.medorgId);
            values.put("surname", worker.surname);
            values.put("name", worker.name);
            values.put("patronimic", worker.patronimic);
            // A null photo is left out so the column stays NULL.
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
     * Updates the worker matched by remote_id; remote_id itself is not rewritten. A null photo
     * leaves the stored photo as it is, so a photo cannot be cleared through this method.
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
     * Maps a WORKER row and assumes DBContract.WORKER.COLUMNS lists the columns in the order read
     * here, from _id at 0 to experience at 20; later columns are ignored. It runs two more queries
     * per row for the worker's doctors and branch ids. It is private and not synchronized, and
     * runs under the monitor its synchronized callers hold.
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
        // Both link lookups use the remote id, the value stored in worker_id of the link tables,
        // not the local _id.
        model.doctors = getWorkerDoctor(model.workerId);
        model.branchIDs = getWorkerBranch(model.workerId);
        model.recordPrepaidOnly = COLUMN_RECORD_PREPAID_ONLY > 0;
        model.denyRecordCancel = COLUMN_DENY_RECORD_CANCEL > 0;
        model.postName = COLUMN_POST_NAME;
        model.postType = COLUMN_POST_TYPE;
        model.experience = COLUMN_EXPERIENCE;
        return model;
    }

    /**
     * One worker by remote id, with doctors and branches, or null.
     */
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
     * All workers ordered by surname, each with its doctors and branch ids, so the cost grows by
     * two queries per worker.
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
     * Set of remote ids for quick membership tests, for example to tell a new worker from one
     * already stored.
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
     * Deletes the worker row by remote id. The link tables declare no foreign keys, so this
     * worker's WORKER_BRANCH and WORKER_DOCTOR rows stay until removeWorkerBranch and
     * removeWorkerDoctor are called.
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
     * Removes every doctor link of one worker, given by remote id.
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
        // Returns -1 without writing when the pair is already stored, the same value insert would
        // return for the primary key clash. The check and the insert both run under this
        // instance's monitor.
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
     * Removes every branch link of one worker.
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

    /**
     * Removes one worker and branch link.
     */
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
     * True when the pair is stored. A null projection selects all columns, which is enough to test
     * for a row.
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

    /**
     * Workers linked to one branch, ordered by surname. The unqualified remote_id and worker_id in
     * the join resolve because each name exists in one table only. branch_id is appended after the
     * WORKER columns so readWorker's positions 0 to 20 are unaffected.
     */
    public synchronized List<WorkerDataModel> getWorkerBranchForBranch(int branchId) {
        String table = "WORKER INNER JOIN WORKER_BRANCH ON remote_id = worker_id";
        String selection = "branch_id=? ";
        SQLiteDatabase db = getReadableDatabase();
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
     * Branch ids linked to one worker's remote id, in the table's natural order.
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
     * Links a worker to a doctor without checking first; an existing pair makes the insert return
     * -1, which is logged and returned.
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

    /**
     * Doctors linked to one worker, built from the DOCTOR row joined on doctor_id;
     * record_without_time is true for any positive value.
     */
    public synchronized List<DoctorModel> getWorkerDoctor(int worker_id) {
        synchronized (__lock) {
            ArrayList<DoctorModel> list = new ArrayList<>();
            String[] column = new String[]{"worker_id", "doctor_id",
                    "_id", "name", "record_without_time"
            };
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
                DoctorModel doct = new DoctorModel(COLUMN_DOCTOR_ID, COLUMN_DOCTOR_NAME,
                        COLUMN_IS_RECORD_WITHOUT_TIME <= 0 ? false : true);
                list.add(doct);
            }
            cursor.close();
            return list;
        }
    }

    /**
     * Inserts a doctor with the server id as _id, or returns -1 when findDoctor already finds that
     * id. Both run under this instance's monitor, so no other synchronized call on this helper can
     * insert the same doctor between the check and the insert.
     */
    public synchronized long addDoctor(DoctorModel doctor) {
        if (findDoctor(doctor.id) != null) {
            return -1;
        }
        synchronized (__lock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put("_id", doctor.id);
            cv.put("name", doctor.name);
            cv.put("record_without_time", doctor.recordWithoutTime);
            long rowID = db.insert("DOCTOR", null, cv);
            if (rowID != -1 && rowID != 0) {
                SLogger.i("DB", "Добавлена запись в БД о doctor (" + rowID + ")");
            } else {
                SLogger.i("DB", "Не удалось добавить doctor");
            }
            return rowID;
        }

    }

    /**
     * Rewrites name and the record flag of a stored doctor; an unknown id updates nothing and
     * inserts nothing.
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
     * True when the link was inserted. DOCTOR_BRANCH has no integer primary key, so successful
     * inserts get row ids from 1; a duplicate pair fails with -1, hence false.
     */
    public synchronized boolean addDoctorBranch(int doctor_id, int branch_id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("doctor_id", doctor_id);
        values.put("branch_id", branch_id);
        return (db.insert("DOCTOR_BRANCH", null, values) > 0);
    }

    /**
     * True when at least one link row was deleted.
     */
    public synchronized boolean removeDoctorBranch(int doctor_id, int branch_id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("DOCTOR_BRANCH", "branch_id = ? AND doctor_id =? ",
                new String[]{String.valueOf(branch_id), String.valueOf(doctor_id)}) > 0;
    }

    /**
     * Doctors of one branch ordered by name. branchId 0 stands for all branches and returns every
     * doctor through getDoctors.
     */
    public synchronized List<DoctorModel> getBranchDoctors(int branchId) {
        if (branchId == 0) {
            return getDoctors();
        }
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<DoctorModel> list = new ArrayList<>();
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
     * Doctor by id, or null. _id is the primary key, so at most one row comes back and the list
     * holds zero or one element.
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
     * Every doctor ordered by name.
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
     * Same lookup as findDoctor but without the static lock; returns null when the id is not
     * stored.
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

    /**
     * Removes one worker and doctor link.
     */
    public synchronized void removeWorkerDoctor(int worker_id, int doctor_id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("WORKER_DOCTOR", "worker_id = ? AND doctor_id =? ",
                new String[]{"" + worker_id, "" + doctor_id});
    }

    /**
     * Deletes a doctor by id. SERVICE rows pointing at it through doct_id declare ON DELETE
     * CASCADE, which takes effect only while foreign key enforcement is on; WORKER_DOCTOR links
     * declare no foreign key and stay.
     */
    public synchronized void removeDoctor(int doctor_id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("DOCTOR", "_id = ? ",
                new String[]{"" + doctor_id});
    }

    /**
     * Deletes one service by id and logs it whether or not a row existed.
     */
    public synchronized void removeService(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("SERVICE", "_ID = ? ",
                new String[]{"" + id});
        SLogger.i("DB", "Удалена запись в БД о сервисе (" + id + ")");
    }

    /**
     * Inserts a service with the server id as _ID; an id already stored makes the insert return
     * -1, which is logged and returned.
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
     * Rewrites all fields of the service matched by serv.id, including _ID with the same value; an
     * unknown id changes nothing.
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
     * One service by id, or null; _ID is the primary key, so the list holds at most one element.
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
            cursor.close();
            return list.size() > 0 ? list.get(0) : null;
        }
    }

    /**
     * All services of one doctor, ordered by name, mapped in the same column order as getService.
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
     * Every service ordered by name.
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
     * Only the service ids are kept; the other selected columns are not read.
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
     * Replaces the patient's identity document and SNILS with new data in status Sent, and returns
     * true when the new row was inserted.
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
        // The old row must go first, because UNIQUE(patient_id) would reject a second document for
        // the same patient.
        db.delete("IDENTITY_DOCUMENT", "patient_id= ?", new String[]{String.valueOf(patientId)});
        long rowID = db.insert("IDENTITY_DOCUMENT", null, values);
        // On failure the transaction is not marked successful, so endTransaction rolls back the
        // delete and the previous document survives.
        if (rowID == -1) {
            SLogger.e("DB", "Failed to add identity document");
        } else {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
        return rowID != -1;
    }

    /**
     * Returns the document and SNILS, or a pair of two nulls when none is stored. The type code is
     * turned into display text through IdentityDocumentType.getTextId and the app resources.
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
            int type = c.getInt(0);
            String typeText = mContext.getResources().getString(IdentityDocumentType.getTextId(type));
            IdentityDocument doc = new IdentityDocument(type, typeText, c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5));
            String snils = c.getString(6);

            c.close();
            return Pair.create(doc, snils);



    }


    /**
     * Updates status and error of the patient's document; true only when exactly one row, the
     * patient's single document, changed.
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
     * Returns status and error, or two nulls when no document is stored. A status code
     * ActionStatus cannot map raises an exception that is swallowed, leaving status null while
     * error is still read.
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
     * Pairs each pending action's GUID with a barcode of its patient. The join runs on patient_id,
     * so a patient registered in two clinics yields two pairs for the same action, one per
     * barcode; actions of patients without a registration are left out.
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
     * Stores a pending action. guid is the primary key, so a GUID already present makes the insert
     * fail and the method return false.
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
     * Pending actions of one type; objectID carries ref_guid and clinicPatientId the patient id.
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

    /**
     * True when exactly one action was removed.
     */
    public synchronized boolean deleteAction(String guid) {
        SQLiteDatabase db = this.getWritableDatabase();
        int count = db.delete("PATIENT_ACTION", "guid=?", new String[]{guid});
        return count == 1;
    }

    /**
     * Marks the contract created by the action as an internal error. The three helpers take the
     * caller's db so they run on the connection deleteNotFoundAction already holds.
     */
    private void setContractMissed(String guid, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("status", ActionStatus.InternalError.getStatus());
        db.update("PATIENT_CONTRACT", values, "guid=?", new String[]{guid});
    }

    /**
     * Marks the patient's identity document as an internal error.
     */
    private void setIdentityDocumentMissed(int patient_id, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("status", ActionStatus.InternalError.getStatus());
        db.update("IDENTITY_DOCUMENT", values, "patient_id=?", new String[]{String.valueOf(patient_id)});
    }

    /**
     * Marks the signing request created by the action as Error, matching on action_guid rather
     * than guid.
     */
    private void setReceptionDocumentMissed(String guid, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("status", ActionStatus.Error.getStatus());
        db.update("RECEPTION_SIGNING", values, "action_guid=?", new String[]{guid});
    }

    /**
     * Handles an action the server no longer knows: it marks the record the action was for as
     * failed, according to the action type, then deletes the action. Returns false without changes
     * when the GUID is not stored.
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

        if (c.moveToNext()) {
            actionType = PatientActionType.valueOf(c.getInt(0));
            clinicPatientId = c.getInt(1);
        }
        c.close();
        if (actionType == null)
            return false;
        // Contract and signing records are found by the action GUID, the identity document by
        // patient id; other action types have no record to mark and are only deleted.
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


        // True when exactly one action row was deleted.
        int count = db.delete("PATIENT_ACTION", "guid=?", new String[]{guid});
        return count == 1;
    }

    /**
     * Tri-state reading: true or false when the column is set, null when it is NULL or the patient
     * does not exist.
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
        // A null send stores NULL, restoring the state that getUserSendToEGISZ reports as null.
        values.put("send_to_egisz", send == null ? null : (send ? 1 : 0));
        int count = db.update(
                "PATIENT",
                values,
                "_id=?",
                new String[]{String.valueOf(patient_id)});
        return count == 1;


    }


    /**
     * Starts a new contract request for a patient, replacing any earlier one. A null guid records
     * the request as Error, otherwise as Sent. Returns true when the new row was inserted.
     */
    public synchronized boolean addUserContract(int patient_id, String guid, String error) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("patient_id", patient_id);
        values.put("guid", guid);
        values.put("status", guid == null ? ActionStatus.Error.getStatus() : ActionStatus.Sent.getStatus());
        values.put("error", error);
        // The lookup, document move, delete and insert share one transaction, so a failed insert
        // also undoes the document move and the delete.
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

        String exGUID = null;
        if (c.moveToNext())
            exGUID = c.getString(0);
        c.close();
        // When both an old and a new GUID exist, the old contract's files move to the new GUID and
        // go back to Loading. Example: old guid A, new guid B: documents with reception_guid A now
        // carry B in status Loading. With a null new guid the old files keep their GUID.
        if (exGUID != null && guid != null) {
            ContentValues vals = new ContentValues();
            vals.put("reception_guid", guid);
            vals.put("document_status", ReceptionDocumentStatus.Loading.getStatus());
            db.update("RECEPTION_DOCUMENT", vals, "reception_guid=?", new String[]{exGUID});
        }
        // UNIQUE(patient_id) allows one contract per patient, so the old row is deleted before the
        // insert.
        db.delete("PATIENT_CONTRACT","patient_id= ?",new String[]{String.valueOf(patient_id)});
        long newRowId = db.insert(
                "PATIENT_CONTRACT",
                null,
                values);
        if (newRowId != -1)
            db.setTransactionSuccessful();

        db.endTransaction();

        return (newRowId != -1);
    }


    /**
     * Stores the outcome of the contract request: status, error and end date. True only when the
     * patient's single contract row changed.
     */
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


    /**
     * Returns status, error and end date of the contract, counting a successful contract only
     * while it is valid. For Success: a NULL end date gives three nulls; an empty end date gives
     * status and error with a null date; a date before the current date gives three nulls; any
     * later date gives all three values. Any other status is returned with its stored values.
     */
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
                try {
                    // An unknown status code is swallowed and leaves status null, which then skips
                    // the Success checks.
                    status = ActionStatus.getActionStatus(c.getInt(0));
                } catch (Exception ignore) {
                }
                error = c.getString(1);
                endDate = c.getString(2);
            }
            c.close();
        if (status == ActionStatus.Success) {
            if (endDate == null)
                return new Triple<ActionStatus, String, String>(null, null, null);
            if (endDate.isEmpty())
                return new Triple<ActionStatus, String, String>(status, error, null);
            DateTimeHelper dth = new DateTimeHelper();
            // The end date text is parsed by DateTimeHelper and compared with DateUtils' current
            // date; only a strictly earlier value counts as expired.
            dth.Parce(endDate);
            if (dth.toDate().compareTo(DateUtils.Companion.getCurrentDate()) < 0)
                return new Triple<ActionStatus, String, String>(null, null, null);
        }
        return new Triple<ActionStatus, String, String>(status, error, endDate);
    }

    /**
     * Files of the patient's contract or EGISZ consent, found through its GUID; null when no such
     * request is stored.
     */
    public synchronized List<ReceptionDocumentEntity> getUserContractFiles(int patient_id, SignDocumentType sign) {
        String guid = getUserContractGUID(patient_id, sign);
        if (guid == null)
            return null;
        ReceptionRecordDocumentsDBHelper helper = new ReceptionRecordDocumentsDBHelper(this);
        List<ReceptionDocumentEntity> files = helper.readAllDocumentsAtReceptionRecordGUID(guid);
        return files;
    }

    /**
     * Contract GUID, shorthand for the Contract kind.
     */
    public synchronized String getUserContractGUID(int patient_id) {
        return getUserContractGUID(patient_id,SignDocumentType.Contract);
    }

    /**
     * Reads a patient's request GUID from PATIENT_CONTRACT for a Contract and from
     * PATIENT_EGISZ_STATUS for any other kind; null when no row exists.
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
     * GUID of the first file of the patient's contract, or null when there is no contract or no
     * file.
     */
    public synchronized String getUserContractFileGUID(int patient_id) {
        String guid = getUserContractGUID(patient_id, SignDocumentType.Contract);
        if (guid == null)
            return null;
        return getUserContractFileGUID(guid);

    }

    /**
     * GUID of the first file of the patient's EGISZ consent, or null when there is no consent or
     * no file.
     */
    public synchronized String getUserEGISZContractFileGUID(int patient_id) {
        String guid = getUserContractGUID(patient_id, SignDocumentType.EGISZConsent);
        if (guid == null)
            return null;
        return getUserContractFileGUID(guid);

    }

    /**
     * First document GUID stored under the given reception_guid, or null.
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
     * Document status of the patient's contract file; null when there is no contract or no file.
     */
    public synchronized ReceptionDocumentStatus getUserContractFileStatus(int patient_id) {
        String recordGUID = getUserContractGUID(patient_id);
        if (recordGUID == null)
            return null;
        return getUserContractFileStatus(recordGUID);
    }

    /**
     * Status of the first document under the GUID, converted by ReceptionDocumentStatus.fromInt;
     * null when no document exists.
     */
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
     * Makes one patient the main user by clearing PATIENT_MAIN and inserting the id. Not
     * synchronized and not in a transaction, so a failed insert leaves the table empty and returns
     * false.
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
     * Reads the PATIENT_MAIN row and returns that patient, or null when no main user is set or the
     * stored id no longer matches a patient.
     */
    public synchronized UserDataModel getMainUser() {

        SQLiteDatabase db = this.getReadableDatabase();
        // try-with-resources closes the cursor on both returns; column 0 is patient_id, the
        // table's only column.
        try(Cursor c = db.rawQuery("select * from PATIENT_MAIN", null)){
            if (c.moveToNext()) {
                int patient_id = c.getInt(0);
                return ReadPatient(patient_id);
            } else
                return null;
        }
    }

    /**
     * Maps a reception document GUID to the action GUID of its signing request, or null.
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
     * Signed files of a reception document: the signing action GUID is looked up, then the
     * documents stored under it; null when no signing request exists.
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
     * Starts or restarts signing for a reception document in one transaction. A previous request's
     * files are moved from its old action GUID to the new one, the old request row is deleted, and
     * a new row is inserted in status Sent with is_repeat telling whether an old row existed.
     * Example: the first call stores is_repeat false; a second call for the same reception moves
     * the files and stores is_repeat true.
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


        if (c.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("reception_guid", actionGUID);
            db.update("RECEPTION_DOCUMENT", values, "reception_guid=?", new String[]{c.getString(0)});

        }
        c.close();

        // delete returns the number of removed rows; guid is the primary key, so this is 0 or 1.
        boolean isRepeat = (db.delete("RECEPTION_SIGNING", "guid=?", new String[]{receptionGUID}) > 0);

        ContentValues values = new ContentValues();
        values.put("guid", receptionGUID);
        values.put("action_guid", actionGUID);
        values.put("patient_id", patient_id);
        values.put("is_repeat", isRepeat);
        values.put("status", ActionStatus.Sent.getStatus());

        // A failed insert leaves the transaction unmarked, so endTransaction rolls back the
        // document move and the delete as well.
        long newRowId = db.insert("RECEPTION_SIGNING", null, values);
        if (newRowId < 0)
            result = false;


        if (result)
            db.setTransactionSuccessful();

        db.endTransaction();

        return result;
    }

    /**
     * Status update by reception document GUID; true when the single row for it changed.
     */
    public synchronized boolean setReceptionSignStatus(String recordGUID, ActionStatus status, String error) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        int count = db.update("RECEPTION_SIGNING", values, "guid=?", new String[]{recordGUID});
        return count == 1;


    }


    /**
     * Returns status, error and the repeat flag; a missing row gives (null, null, false).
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
     * Status update matched by the action GUID instead of the reception GUID; true only when
     * exactly one row changed.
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
     * True while a pending medical data request action references this reception through ref_guid.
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
     * Reception GUID of one document; document_guid is unique, so at most one row matches. Null
     * when the document is not stored.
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
     * Companies not marked deleted, in the table's natural order.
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

    /**
     * Stores a company with deleted false. id is the INTEGER PRIMARY KEY, so the row id equals the
     * company id and the result is true for a positive id that was inserted; an id already stored
     * makes the insert fail.
     */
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
     * Rewrites name, INN and address of a stored company; the deleted flag is left as it is.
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
     * Soft delete: the row stays, so policies joined to it still find it, but
     * getInsuranceOrganizations no longer lists it.
     */
    public synchronized boolean removeInsuranceOrganization(InsuranceOrganization organization) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deleted", true);
        int count = db.update("DMS_ORGANIZATION", values, "id=?", new String[]{String.valueOf(organization.getId())});
        return count == 1;
    }

	/**
	 * Сохранение полиса ДМС
	 */
	public synchronized long addDMSPolicy(InsurancePolicy patientDMSPolicy) {
		// Inserts a policy keyed by its request GUID and returns the new row id, or -1 when the
		// GUID is already stored or a NOT NULL value is absent.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", patientDMSPolicy.getId());
		cv.put("patient_id", patientDMSPolicy.getUserId());
		cv.put("company_id", patientDMSPolicy.getCompany().getId());
		cv.put("number", patientDMSPolicy.getNumber());
		cv.put("date_start", patientDMSPolicy.getDateStart());
		cv.put("date_end", patientDMSPolicy.getDateEnd());
		cv.put("action_id", patientDMSPolicy.getActionGuid());
		cv.put("status", patientDMSPolicy.getStatus().getStatus());
		cv.put("error", patientDMSPolicy.getError());
		return db.insert("DMS_POLICY", null, cv);
	}


	/**
	 * Applies server data to the policy of one request. When the server id is positive, rows of
	 * other requests with the same id are deleted first, so the id stays with this request only.
	 * Example: rows (42, a) and (42, b); updating b with id 42 removes a. True when exactly one
	 * row was updated.
	 */
	public synchronized boolean updateDMSPolicy(String actionId, DMSPolicy dmsPolicy) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (dmsPolicy.getId() > 0)
			db.delete("DMS_POLICY", "id=? AND action_id<>?", new String[]{String.valueOf(dmsPolicy.getId()), actionId});
		ContentValues cv = new ContentValues();
		cv.put("id", dmsPolicy.getId());
		cv.put("company_id", dmsPolicy.getInsuranceOrganization().getId());
		cv.put("number", dmsPolicy.getNumber());
		cv.put("date_start", dmsPolicy.getBeginDate());
		cv.put("date_end", dmsPolicy.getEndDate());
		return db.update("DMS_POLICY", cv, "action_id=?", new String[]{actionId}) == 1;
	}

	public synchronized boolean deleteDMSPolicy(String actionId) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("DMS_POLICY", "action_id=?", new String[]{actionId}) == 1;
	}


	/**
	 * Stores the outcome of a policy request, including the server id, which may be null.
	 */
	public synchronized boolean setDMSPolicyStatus(String actionId,
												   ActionStatus status,
												   String error,
												   Integer id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("status", status.getStatus());
		cv.put("error", error);
		cv.put("id", id);
		return db.update("DMS_POLICY", cv, "action_id=?", new String[]{actionId}) == 1;
	}

	/**
	 * Получение всех DMS полисов пользователя
	 */
	public synchronized List<InsurancePolicy> getDMSPolicies(int userId) {
		// All policies of one user, with company names from a LEFT JOIN. A policy whose company id
		// is 0 or less, or has no matching company row, gets a placeholder company with id 0
		// instead of failing.
		SQLiteDatabase db = this.getReadableDatabase();
		//language=SQLite
		String sql = "SELECT " +
				"DMS_POLICY.id, DMS_POLICY.action_id, DMS_POLICY.patient_id, DMS_POLICY.company_id, DMS_ORGANIZATION.name, " +
				"DMS_POLICY.number, DMS_POLICY.date_start, DMS_POLICY.date_end, DMS_POLICY.status, DMS_POLICY.error " +
				"FROM DMS_POLICY " +
				"LEFT JOIN DMS_ORGANIZATION ON DMS_POLICY.company_id = DMS_ORGANIZATION.id " +
				"WHERE DMS_POLICY.patient_id=?";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(userId)});
		List<InsurancePolicy> res = new ArrayList<>();
		while (c.moveToNext()) {
			InsuranceOrganization company;
			int companyId = c.getInt(3);
			String companyName = c.getString(4);
			if (companyId > 0 && companyName != null)
				company = new InsuranceOrganization(companyId,
						companyName,
						null,
						null);
			else
				company = new InsuranceOrganization(0, "Ошибка", null, null);
			res.add(new InsurancePolicy(c.getInt(0),
					c.getString(1),
					c.getInt(2),
					company,
					c.getString(5),
					c.getString(6),
					c.getString(7),
					ActionStatus.getActionStatus(c.getInt(8)),
					c.getString(9)));
		}
		c.close();
		return res;
	}

	/**
	 * Сохранение справки из заявки на справку
	 */
	public synchronized boolean addTaxation(TaxCertificate certificate) {
		// Stores a certificate request; a null order type is stored as NULL. UNIQUE(action_id)
		// makes a second request with the same GUID fail, giving false.
		SQLiteDatabase db = this.getWritableDatabase();
		Integer orderType = certificate.getOrderType() == null ? null : certificate.getOrderType().getType();
		ContentValues cv = new ContentValues();
		cv.put("action_id", certificate.getGuid());
		cv.put("patient_id", certificate.getUserId());
		cv.put("year", certificate.getYear());
		cv.put("order_type", orderType);
		cv.put("status", certificate.getStatus().getStatus());
		cv.put("error", certificate.getError());
		cv.put("payer_fio", certificate.getPayerFIO());
		cv.put("payer_birthdate", certificate.getPayerBirthdate());
		cv.put("sum", certificate.getSum());
		cv.put("timestamp", certificate.getTimestamp());
		return db.insert("PATIENT_TAXATION", null, cv) >= 0;
	}

	/**
	 * Обновление статуса запроса на справку
	 */
	public synchronized boolean setTaxationStatus(String guid, ActionStatus status, String error) {
		// Status and error of one request by GUID; true when exactly one row changed.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("status", status.getStatus());
		cv.put("error", error);
		return db.update("PATIENT_TAXATION", cv, "action_id=?", new String[]{guid}) == 1;
	}

	/**
	 * Обновление данных о плательщике и сумме на запросе на справку
	 */
	public synchronized boolean updateTaxationSum(String guid, String payerFIO, float sum) {
		// Payer name and sum of one request by GUID; the float sum goes into a REAL column.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("payer_fio", payerFIO);
		cv.put("sum", sum);
		return db.update("PATIENT_TAXATION", cv, "action_id=?", new String[]{guid}) == 1;
	}

	/**
	 * Удаление заявки на справку
	 */
	public synchronized boolean removeTaxation(String guid) {
		// True when exactly one request was removed.
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("PATIENT_TAXATION", "action_id=?", new String[]{guid}) == 1;
	}

	/**
	 * Проверка на наличие заявок на справки
	 */
	public synchronized boolean hasTaxationRequests() {
		// COUNT always yields one row, so the answer rests on the count being positive.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("PATIENT_TAXATION",
				new String[]{"COUNT(action_id)"},
				null, null, null, null, null);
		boolean res = cursor.moveToNext();
		if (res)
			res = cursor.getInt(0) > 0;
		cursor.close();
		return res;
	}

	/**
	 * Проверка на наличие АКТИВНОЙ заявки на справку
	 * (уже отправлена, но не выполнена и без ошибок)
	 */
	public synchronized boolean hasActiveTaxationRequest(int userId,
														 int year,
														 String payerFIO,
														 String payerBirthdate) {
		// True when a request for the same patient, year, payer name and payer birth date is still
		// in status Sent; the payer values must match the stored text exactly.
		SQLiteDatabase db = this.getReadableDatabase();
		//language=SQLite
		String selection = "patient_id=? AND year=? AND payer_fio=? AND payer_birthdate=? AND status=?";
		String[] args = new String[]{ String.valueOf(userId),
									  String.valueOf(year),
									  payerFIO,
									  payerBirthdate,
									  String.valueOf(ActionStatus.Sent.getStatus()) };
		Cursor cursor = db.query("PATIENT_TAXATION",
				new String[]{ "action_id" },
				selection, args, null, null, null);
		boolean res = cursor.moveToNext();
		cursor.close();
		return res;
	}

	/**
	 * Получение заявок на справки для пользователя
	 */
	public synchronized List<TaxCertificate> getTaxationForUser(int userId) {
		// Requests of one user, each replaced by a clone carrying its first attached document when
		// documents are stored under its GUID. The cursor is closed before the document lookups,
		// which go through ReceptionRecordDocumentsDBHelper.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("PATIENT_TAXATION",
				new String[]{ "_id", "action_id", "year", "sum", "order_type", "status",
							  "error", "payer_fio", "payer_birthdate", "timestamp" },
				"patient_id=?", new String[]{ String.valueOf(userId) }, null, null, null);
		List<TaxCertificate> res = new ArrayList<>();
		while (cursor.moveToNext()) {
			res.add(new TaxCertificate(cursor.getInt(0),
									  cursor.getString(1),
									  userId,
									  cursor.getInt(2),
									  cursor.getFloat(3),
									  TaxationOrderType.Companion.fromInt(cursor.getInt(4)),
									  ActionStatus.Companion.getActionStatus(cursor.getInt(5)),
									  cursor.getString(6),
									  cursor.getString(7),
									  cursor.getString(8),
									  cursor.getLong(9),
									  null));
		}
		cursor.close();
		ReceptionRecordDocumentsDBHelper receptionRecordDocumentsDBHelper = new ReceptionRecordDocumentsDBHelper(this);
		for (int i = 0; i < res.size(); i++) {
			TaxCertificate taxCertificate = res.get(i);
			List<ReceptionDocumentEntity> certificatesEntity = 
					receptionRecordDocumentsDBHelper.readAllDocumentsAtReceptionRecordGUID(taxCertificate.getGuid());
			// Only the first document is attached; a request without documents stays as read.
			if (!certificatesEntity.isEmpty())
				res.set(i, taxCertificate.clone(certificatesEntity.get(0)));
		}
		return res;
	}

	/**
	 * Получение лет запросов на справки для пользователя
	 */
	public synchronized List<Integer> getTaxationYearsForUser(int userId) {
		// Distinct years with requests for the user, one entry per year.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(true, "PATIENT_TAXATION",
				new String[]{"year"},
				"patient_id=?", new String[]{String.valueOf(userId)},
				"year", null, null, null);
		List<Integer> res = new ArrayList<>();
		while (cursor.moveToNext())
			res.add(cursor.getInt(0));
		cursor.close();
		return res;
	}


	/**
	 * Получение штрих-кода с заявки на справку
	 */
	public synchronized String getTaxationUserBarcode(String guid) {

		//language=SQLite
		String sql = "SELECT CLINIC_PATIENT.barcode FROM PATIENT_TAXATION " +
					 "LEFT JOIN CLINIC_PATIENT ON PATIENT_TAXATION.patient_id = CLINIC_PATIENT.patient_id " +
					 "WHERE PATIENT_TAXATION.action_id=?";
		// Barcode of the patient who made the request; with the LEFT JOIN it is null when the
		// patient has no registration, and the first registration's barcode when there are
		// several.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[]{ guid });
		String barcode = null;
		if (cursor.moveToNext()) {
			barcode = cursor.getString(0);
		}
		cursor.close();
		return barcode;
	}

	/**
	 * Finds workers whose first name, surname, patronymic or doctor name starts with the request.
	 * Rows are grouped by worker, with the names of all that worker's matching doctors joined by
	 * newlines, then split back into DoctorModel objects carrying only a name. Workers with no
	 * doctor link are never found, since both joins are inner joins. Results are ordered by
	 * surname.
	 */
	public synchronized List<WorkerDataModel> searchWorkers(String request) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Percent and underscore characters in the request act as LIKE wildcards, since the
		// request is not escaped.
		Cursor cursor = db.query("WORKER JOIN WORKER_DOCTOR ON WORKER.remote_id = WORKER_DOCTOR.worker_id JOIN DOCTOR ON WORKER_DOCTOR.doctor_id = DOCTOR._id",
								new String[] { "WORKER._id", "WORKER.remote_id", "WORKER.name", "WORKER.surname", "WORKER.patronimic", "WORKER.photo", "group_concat(DOCTOR.name, \"\n\")" },
								"WORKER.name LIKE ? OR WORKER.surname LIKE ? OR WORKER.patronimic LIKE ? OR DOCTOR.name LIKE ?",
								new String[] { request + "%", request + "%", request + "%", request + "%" },
								 "WORKER._id", null, "WORKER.surname", null);

		List<WorkerDataModel> res = new ArrayList<>();
		while (cursor.moveToNext()) {
			WorkerDataModel worker = new WorkerDataModel();
			worker.id = cursor.getInt(0);
			worker.workerId = cursor.getInt(1);
			worker.name = cursor.getString(2);
			worker.surname = cursor.getString(3);
			worker.patronimic = cursor.getString(4);
			worker.photo = cursor.getString(5);
			worker.doctors = new ArrayList<>();
			String doctors = cursor.getString(6);
			// Blank pieces from the split are skipped.
			for (String doctorName: doctors.split("\n")) {
				if (!doctorName.isBlank()) {
					worker.doctors.add(new DoctorModel(doctorName));
				}
			}
			res.add(worker);
		}
		cursor.close();
		return res;
	}

	/**
	 * Doctors whose name starts with the request, in the table's natural order.
	 */
	public synchronized List<DoctorModel> searchDoctors(String request) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("DOCTOR",
								new String[] { "_id", "name", "record_without_time" },
								"name LIKE ?",
								new String[] { request + "%" },
								 null, null, null, null);

		List<DoctorModel> res = new ArrayList<>();
		while (cursor.moveToNext()) {
			res.add(
				new DoctorModel(cursor.getInt(0), cursor.getString(1), cursor.getInt(2) > 0)
			);
		}
		cursor.close();
		return res;
	}

	public synchronized List<ServiceSearchModel> searchServices(String request) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Services whose name contains the request anywhere, paired with the doctor that provides
		// them; services whose doct_id has no DOCTOR row are left out by the inner join.
		Cursor cursor = db.query("SERVICE INNER JOIN DOCTOR ON SERVICE.doct_id = DOCTOR._id",
								 new String[] { "DOCTOR._id", "DOCTOR.name", "SERVICE._ID", "SERVICE.name" },
								 "SERVICE.name LIKE ?",
								 new String[] { "%" + request + "%" },
								 null, null, null, null );

		List<ServiceSearchModel> res = new ArrayList<>();
		while (cursor.moveToNext()) {
			res.add(
					new ServiceSearchModel(
							cursor.getInt(0),
							cursor.getString(1),
							cursor.getInt(2),
							cursor.getString(3)
					)
			);
		}
		cursor.close();
		return res;
	}

	/**
	 * Установка email пользователю
	 */
	public synchronized boolean setUserEmail(int userId,
											 String email,
											 boolean isConfirmed,
											 Long expires) {
		// Sets email and the confirmation flag; the expiry is written only when given, so null
		// keeps the stored value. True when exactly one patient changed.
		ContentValues cv = new ContentValues();
		cv.put("email", email);
		cv.put("email_confirmed", isConfirmed ? 1 : 0);
		if (expires != null)
			cv.put("email_confirm_expires", expires);
		return updatePatient(userId, cv);
	}

	/**
	 * Установка пользователю признака подтверждения email
	 */
	public synchronized boolean setUserEmailConfirmed(int userId, boolean isConfirmed) {
		// Changes only the confirmation flag.
		ContentValues cv = new ContentValues();
		cv.put("email_confirmed", isConfirmed ? 1 : 0);
		return updatePatient(userId, cv);
	}

	/**
	 * Shared update for single patient columns; true only when exactly one row changed, false for
	 * an unknown id.
	 */
	private boolean updatePatient(int userId, ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.update("PATIENT", cv, "_id=?", new String[]{ String.valueOf(userId) }) == 1;
	}

	/**
	 * Получение email пользователя по штрих-коду
	 */
	public synchronized String getUserEmailByBarcode(String barcode) {
		// Email of the patient holding this barcode in any clinic; the first match wins, null when
		// none.
		SQLiteDatabase db = this.getWritableDatabase();
		//language=SQLite
		String sql = "SELECT email FROM PATIENT " +
					 "INNER JOIN CLINIC_PATIENT ON PATIENT._id = CLINIC_PATIENT.patient_id " +
					 "WHERE barcode=?;";
		Cursor c = db.rawQuery(sql, new String[]{ barcode });
		String email = null;
		if (c.moveToNext()) {
			email = c.getString(0);
		}
		c.close();
		return email;
	}

	/**
	 * Добавление заявки на ЕГИСЗ согласие
	 */
	public synchronized boolean addUserEGISZContract(int userId,
													 String guid,
													 String error,
													 SignDocumentType type) {
		// Stores a new consent request, replacing every earlier one for the patient whatever its
		// type. A null guid stores status Error, otherwise Sent. type holds the SignDocumentType
		// ordinal, so reordering that enum changes what stored rows mean.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("patient_id", userId);
		cv.put("guid", guid);
		cv.put("status", (guid == null ? ActionStatus.Error : ActionStatus.Sent).getStatus());
		cv.put("error", error);
		cv.put("type", type.ordinal());

		db.beginTransaction();
		// The delete clears all of the patient's rows, not just those of this type; delete and
		// insert are committed only when the insert succeeds.
		db.delete("PATIENT_EGISZ_STATUS", "patient_id=?", new String[]{ String.valueOf(userId) });
		long newRowId = db.insert("PATIENT_EGISZ_STATUS", null, cv);
		if (newRowId != -1)
			db.setTransactionSuccessful();
		db.endTransaction();
		return newRowId != -1;
	}

	/**
	 * Установка статуса заявки на ЕГИСЗ согласие
	 */
	public synchronized boolean setUserEGISZContractStatus(
			int userId, ActionStatus status, String resolution, SignDocumentType signDocumentType) {

		// Updates status and resolution text of the patient's consent request, and its type when
		// one is given; a null type keeps the stored one. True only when exactly one row changed.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("status", status.getStatus());
		cv.put("error", resolution);
		if (signDocumentType != null) {
			cv.put("type", signDocumentType.ordinal());
		}
		return db.update(
				"PATIENT_EGISZ_STATUS", cv, "patient_id=?", new String[]{ String.valueOf(userId) }
		) == 1;
	}

	/**
	 * Получение статуса заявки на ЕГИСЗ согласие для пользователя
	 */
	public synchronized UserEGISZStatus getUserEGISZContractStatus(int userId) {
		// Returns the patient's consent status, resolution, GUID and type, or null when none is
		// stored. The stored ordinal is looked up in SignDocumentType.getEntries(), so an ordinal
		// beyond the enum's size throws.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("PATIENT_EGISZ_STATUS",
				new String[]{ "status", "error", "guid", "type" },
				"patient_id=?", new String[]{ String.valueOf(userId) }, null, null, null);
		UserEGISZStatus res = null;
		if (cursor.moveToNext()) {
			res = new UserEGISZStatus(ActionStatus.getActionStatus(cursor.getInt(0)),
									  cursor.getString(1),
									  cursor.getString(2),
									  SignDocumentType.getEntries().get(cursor.getInt(3)));
		}
		cursor.close();
		return res;
	}

	/**
	 * Writes the taxpayer number through updatePatient; unlike the neighbouring setters this one
	 * is not synchronized.
	 */
	public boolean setUserInn(int userId, String inn) {
		ContentValues cv = new ContentValues();
		cv.put("inn", inn);
		return updatePatient(userId, cv);
	}

} // class DBHelper
