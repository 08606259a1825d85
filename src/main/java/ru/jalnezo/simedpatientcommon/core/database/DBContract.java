package ru.jalnezo.simedpatientcommon.core.database;

/**
 * Table and column names used by the DB helpers. The values must match the CREATE TABLE
 * statements in DBHelper.
 */
public final class DBContract {

    private DBContract() {}

    public static final class CLINIC {
        /**
         * Upgrade step for databases at version 85 or below: CLINIC is dropped and created with
         * the columns of that version (telegram, user_agreement and clinic_documents are added
         * by later steps). Clinic rows are cached server data; ClinicRepository.fetch adds the
         * clinic again.
         */
        public static final String[] SQL_UPDATE_TO_MEDORG_FORMAT = {
                "DROP TABLE IF EXISTS CLINIC;",
                "CREATE TABLE CLINIC(_id INTEGER PRIMARY KEY, " +
                        "name TEXT, legalName TEXT, address TEXT, phones TEXT, " +
                        "payment_rules TEXT, payment_return TEXT, person_policy TEXT, " +
                        "privacy_policy TEXT, person_agreement TEXT, user_domain TEXT, " +
                        "ogrn TEXT, kpp TEXT, website TEXT, allow_access BOOLEAN);"
        };
    }

    public static final class CLINIC_SETTINGS {
        public static final String TABLE_NAME = "CLINIC_SETTINGS";
        public static final String _ID = "_id";
        public static final String COLUMN_NAME_CLINIC_ID = "setting_clinic_id";
        public static final String COLUMN_NAME_NAME = "setting_name";
        public static final String COLUMN_NAME_VALUE = "setting_value";
        public static final String COLUMN_NAME_SYSTEM = "setting__system";

        /** SettingsDBHelper reads these by position: id, clinic id, name, value, system. */
        public static final String[] allColumns = {
                _ID, COLUMN_NAME_CLINIC_ID, COLUMN_NAME_NAME, COLUMN_NAME_VALUE, COLUMN_NAME_SYSTEM
        };
    }

    public static final class RECEPTION_DOCUMENT {
        public static final String TABLE_NAME = "RECEPTION_DOCUMENT";
        public static final String _ID = "_id";
        public static final String COLUMN_NAME_RECEPTION_DOCUMENT_GUID = "document_guid";
        public static final String COLUMN_NAME_RECEPTION_RECORD_GUID = "reception_guid";
        public static final String COLUMN_NAME_TITLE = "document_title";
        public static final String COLUMN_NAME_FILE_NAME = "document_file_name";
        public static final String COLUMN_NAME_DATA = "document_data";
        public static final String COLUMN_NAME_DOCUMENT_HASH = "document_hash";
        public static final String COLUMN_NAME_DOCUMENT_PATH = "document_path";
        public static final String COLUMN_NAME_DOCUMENT_STATUS = "document_status";

        public static final String[] allColumns = {
                _ID, COLUMN_NAME_RECEPTION_DOCUMENT_GUID, COLUMN_NAME_RECEPTION_RECORD_GUID,
                COLUMN_NAME_TITLE, COLUMN_NAME_FILE_NAME, COLUMN_NAME_DATA,
                COLUMN_NAME_DOCUMENT_HASH, COLUMN_NAME_DOCUMENT_PATH, COLUMN_NAME_DOCUMENT_STATUS
        };

        /** Every column except the file bytes in document_data. */
        public static final String[] columns_without_documents = {
                _ID, COLUMN_NAME_RECEPTION_DOCUMENT_GUID, COLUMN_NAME_RECEPTION_RECORD_GUID,
                COLUMN_NAME_TITLE, COLUMN_NAME_FILE_NAME,
                COLUMN_NAME_DOCUMENT_HASH, COLUMN_NAME_DOCUMENT_PATH, COLUMN_NAME_DOCUMENT_STATUS
        };
    }

    public static final class WORKER {
        /** DBHelper.readWorker reads these by position, indices 0 to 20. */
        public static final String[] COLUMNS = {
                "_id", "clinic_id", "surname", "name", "patronimic", "photo", "description",
                "specialization", "qualification", "services", "work_with",
                "work_with_pediatrician_from", "work_with_pediatrician_to", "is_work_with_adult",
                "is_work_with_pediatrician", "remote_id", "record_prepaid_only", "deny_record_canel",
                "post_name", "post_type", "experience"
        };
    }
}
