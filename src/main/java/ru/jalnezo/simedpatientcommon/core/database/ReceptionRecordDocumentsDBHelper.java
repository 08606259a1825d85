package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus;

/**
 * Every method is synchronized on this helper instance. Calls through one instance are serialized,
 * but separate instances sharing the same DBHelper are not.
 */
public class ReceptionRecordDocumentsDBHelper {
    /**
     * Используемая база
     */
    private final DBHelper _db;

    public ReceptionRecordDocumentsDBHelper(DBHelper db) {
        this._db = db;
    }

    /**
     * Получение документов приема по GUID записи на прием
     */
    public synchronized List<ReceptionDocumentEntity> readAllDocumentsAtReceptionRecordGUID(String receptionGUID) {
        SQLiteDatabase db = this._db.getReadableDatabase();

        // Uses the projection without document columns. A reception record with no documents
        // yields an empty list.
        Cursor cursor = db.query(
                DBContract.RECEPTION_DOCUMENT.TABLE_NAME,                 // таблица
                DBContract.RECEPTION_DOCUMENT.columns_without_documents,  // возвращаемые колонки
                DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_RECEPTION_RECORD_GUID + "=?",    // колонки для условия WHERE
                new String[]{receptionGUID},                                // значения для условия WHERE
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // порядок сортировки
        );

        List<ReceptionDocumentEntity> models = readAllDocuments(cursor);
        // readAllDocuments has already closed the cursor by this point.
        cursor.close();

        return models;
    }

    /**
     * Получение документов приемов пациента
     * @param status статус документа, для выборки
     * @return список документов приема
     */
    public synchronized List<ReceptionDocumentEntity> getDocumentsWithStatus(ReceptionDocumentStatus status) {
        SQLiteDatabase db = this._db.getReadableDatabase();

        Cursor cursor = db.query(
                DBContract.RECEPTION_DOCUMENT.TABLE_NAME,                 // таблица
                DBContract.RECEPTION_DOCUMENT.columns_without_documents,  // возвращаемые колонки
                DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DOCUMENT_STATUS + "=?",    // колонки для условия WHERE
                new String[]{String.valueOf(status.getStatus())},                                // значения для условия WHERE
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // порядок сортировки
        );

        List<ReceptionDocumentEntity> models = readAllDocuments(cursor);
        cursor.close();

        return models;
    }

    /**
     * Получение не загруженных документов приемов пациента
     *
     * @return список документов приема
     */
    public synchronized List<ReceptionDocumentEntity> getNotLoadedDocuments() {
        // A document whose status is Unknown counts as not loaded.
        return getDocumentsWithStatus(ReceptionDocumentStatus.Unknown);
    }

    /**
     * Получение модели данных медицинского документа по GUID
     */
    public synchronized ReceptionDocumentEntity getDocumentByGUID(String GUID) {
        SQLiteDatabase db = this._db.getReadableDatabase();

        // Unlike the list queries, this one requests allColumns.
        Cursor cursor = db.query(
                DBContract.RECEPTION_DOCUMENT.TABLE_NAME,                 // таблица
                DBContract.RECEPTION_DOCUMENT.allColumns,  // возвращаемые колонки
                DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_RECEPTION_DOCUMENT_GUID + "=?",    // колонки для условия WHERE
                new String[]{GUID},                                // значения для условия WHERE
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // порядок сортировки
        );

        List<ReceptionDocumentEntity> models = readAllDocuments(cursor);
        cursor.close();

        // Returns null both when no row matches the GUID and when more than one does.
        return models.size() == 1 ? models.get(0) : null;
    }

    /**
     * Получение количества медицинских документов с указанным GUID
     */
    public synchronized int getDocumentCountForGUID(String GUID) {
        SQLiteDatabase db = this._db.getReadableDatabase();

        // Only _ID is requested, because the method needs just the number of matching rows.
        Cursor cursor = db.query(
                DBContract.RECEPTION_DOCUMENT.TABLE_NAME,                 // таблица
                new String[]{DBContract.RECEPTION_DOCUMENT._ID},  // возвращаемые колонки
                DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_RECEPTION_DOCUMENT_GUID + "=?",    // колонки для условия WHERE
                new String[]{GUID},                                // значения для условия WHERE
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // порядок сортировки
        );

        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Удаление документа по GUID
     */
    public synchronized boolean deleteDocument(String GUID) {
        SQLiteDatabase db = this._db.getWritableDatabase();

        String whereClause = DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_RECEPTION_DOCUMENT_GUID + "=?";
        String[] whereArgs = new String[]{GUID};
        int countDeleted = db.delete(DBContract.RECEPTION_DOCUMENT.TABLE_NAME,
                whereClause,
                whereArgs);

        // True only when exactly one row was removed. With zero matches the result is false. With
        // several matches all of them are deleted, yet the result is still false.
        return countDeleted == 1;
    }

    /**
     * Добавить документ приема
     *
     * @param document документ приема
     * @throws Exception исключение, когда не удалось добавить документ
     */
    public synchronized void writeDocument(ReceptionDocumentEntity document, SQLiteDatabase db) throws Exception {
        // Writes through the handle passed in. The status column is not set here, and the entity's
        // data field is written as given.
        ContentValues values = new ContentValues();
        values.put(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_RECEPTION_DOCUMENT_GUID, document.documentGUID);
        values.put(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_RECEPTION_RECORD_GUID, document.receptionRecordGUID);
        values.put(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_TITLE, document.title);
        values.put(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_FILE_NAME, document.fileName);
        values.put(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DOCUMENT_HASH, document.hash);
        values.put(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DATA, document.data);
        values.put(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DOCUMENT_PATH, document.documentPath);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insertOrThrow(DBContract.RECEPTION_DOCUMENT.TABLE_NAME,
                null,
                values);
        // insertOrThrow reports failures by throwing SQLException, so any error surfaces to the
        // caller as an exception.
        if (newRowId < 0)
            throw new Exception("failed to add document to db; error code: " + newRowId);
    }

    /**
     * Добавить документ приема
     *
     * @param document документ приема
     * @throws Exception исключение, когда не удалось добавить документ
     */
    public synchronized void writeDocument(ReceptionDocumentEntity document) throws Exception{
        SQLiteDatabase db = this._db.getWritableDatabase();
        writeDocument(document, db);
    }

    /**
     * Изменение медицинского документа
     *
     * @param model          модель медицинского документа
     * @param oldDocumentGUID старый GUID документа
     * @return результат операции
     */
    public synchronized boolean updateDocument(ReceptionDocumentEntity model, String oldDocumentGUID) {
        // Any exception, including one from opening the database, is logged and turned into false.
        try{
            SQLiteDatabase db = this._db.getWritableDatabase();
            return this.updateDocument(db, model, oldDocumentGUID);
        } catch (Exception ex) {
            Log.e("DB", "Ошибка при обновлении документа" + ex.getMessage());

            return false;
        }
    }

    /**
     * Изменение медицинского документа
     *
     * @param sql            открытое подключение к БД
     * @param model          модель медицинского документа
     * @param oldDocumentGUID старый GUID документа
     * @return результат операции
     */
    private synchronized boolean updateDocument(SQLiteDatabase sql, ReceptionDocumentEntity model, String oldDocumentGUID) {
        // Only data, path, document GUID, hash and status are overwritten; title, file name and
        // reception record GUID stay as stored. The document GUID may change from oldDocumentGUID
        // to model.documentGUID.
        ContentValues values = new ContentValues();
        values.put(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DATA, model.data);
        values.put(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DOCUMENT_PATH, model.documentPath);
        values.put(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_RECEPTION_DOCUMENT_GUID, model.documentGUID);
        values.put(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DOCUMENT_HASH, model.hash);
        values.put(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DOCUMENT_STATUS, model.status.getStatus());

        // Which row to update, based on the old document GUID and the reception record GUID
        String selection = DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_RECEPTION_DOCUMENT_GUID +
                "= ? and " + DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_RECEPTION_RECORD_GUID + "= ?";
        // A row matches only when both the old document GUID and model.receptionRecordGUID agree.
        // A document is therefore never updated under another reception record.
        String[] selectionArgs = {String.valueOf(oldDocumentGUID), model.receptionRecordGUID};

        long updatedRowId = sql.update(
                DBContract.RECEPTION_DOCUMENT.TABLE_NAME,
                values,
                selection,
                selectionArgs);

        // True when at least one row changed. The value is an affected-row count, not a row id.
        return updatedRowId > 0;
    }

    /**
     * Чтение списка документов приема из курсора
     */
    public synchronized List<ReceptionDocumentEntity> readAllDocuments(Cursor cursor) {
        // Consumes and closes the cursor, so callers cannot reuse it afterwards. A column missing
        // from the projection gets a default: 0 for id, "" for text, null for path and Unknown for
        // status. Column indices are looked up by name, so the projection order does not matter
        // here.
        List<ReceptionDocumentEntity> models = new ArrayList<>();
        while (cursor.moveToNext()) {
            int index_COLUMN_ID = cursor.getColumnIndex(DBContract.RECEPTION_DOCUMENT._ID);
            int index_COLUMN_FILE_NAME = cursor.getColumnIndex(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_FILE_NAME);
            int index_COLUMN_DATA = cursor.getColumnIndex(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DATA);
            int index_COLUMN_HASH = cursor.getColumnIndex(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DOCUMENT_HASH);
            int index_COLUMN_RECEPTION_DOCUMENT_GUID = cursor.getColumnIndex(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_RECEPTION_DOCUMENT_GUID);
            int index_COLUMN_RECEPTION_RECORD_GUID = cursor.getColumnIndex(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_RECEPTION_RECORD_GUID);
            int index_COLUMN_TITLE = cursor.getColumnIndex(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_TITLE);
            int index_COLUMN_PATH = cursor.getColumnIndex(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DOCUMENT_PATH);
            int index_COLUMN_STATUS = cursor.getColumnIndex(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DOCUMENT_STATUS);

            int action_id = (index_COLUMN_ID >= 0) ? cursor.getInt(index_COLUMN_ID) : 0;
            String doc_guid = (index_COLUMN_RECEPTION_DOCUMENT_GUID >= 0) ? cursor.getString(index_COLUMN_RECEPTION_DOCUMENT_GUID) : "";
            String receptionGUID = (index_COLUMN_RECEPTION_RECORD_GUID >= 0) ? cursor.getString(index_COLUMN_RECEPTION_RECORD_GUID) : "";
            String title = (index_COLUMN_TITLE >= 0) ? cursor.getString(index_COLUMN_TITLE) : "";
            String fileName = index_COLUMN_FILE_NAME >= 0 ? cursor.getString(index_COLUMN_FILE_NAME) : "";
            byte[] data = index_COLUMN_DATA >= 0 ? cursor.getBlob(index_COLUMN_DATA) : null;
            String hash = index_COLUMN_HASH >= 0 ? cursor.getString(index_COLUMN_HASH) : "";
            String path = index_COLUMN_PATH >= 0 ? cursor.getString(index_COLUMN_PATH) : null;
            ReceptionDocumentStatus status = index_COLUMN_STATUS >= 0 ?
                    ReceptionDocumentStatus.Companion.fromInt(cursor.getInt(index_COLUMN_STATUS)) : ReceptionDocumentStatus.Unknown;

            ReceptionDocumentEntity model = new ReceptionDocumentEntity(
                    action_id,
                    receptionGUID,
                    doc_guid,
                    title,
                    fileName,
                    hash,
                    path,
                    status
            );
            model.data = data;
            models.add(model);
        }
        cursor.close();
        return models;
    }

    /**
     * Установка статуса для документа приема
     *
     * @param docGUID GUID документа
     * @param status  статус
     * @return результат операции
     */
    public synchronized boolean setDocumentStatus(String docGUID, ReceptionDocumentStatus status) {
        try {
            SQLiteDatabase db = this._db.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DOCUMENT_STATUS, status.getStatus());

            String selection = DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_RECEPTION_DOCUMENT_GUID + "=?";

            int count = db.update(
                    DBContract.RECEPTION_DOCUMENT.TABLE_NAME,
                    values,
                    selection,
                    new String[]{docGUID});
            // True only when exactly one document had its status set. No match, or an error that
            // is logged, gives false.
            return count == 1;
        } catch (Exception ex) {
            Log.e("DB", "Failed to update document status: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Получение статуса для документа с определенным GUID
     *
     * @param docGUID GUID документа
     * @return статус документа или null, если документ не найден
     */
    public synchronized ReceptionDocumentStatus getDocumentStatus(String docGUID) {
        SQLiteDatabase db = this._db.getReadableDatabase();

        // Колонки, которые мы хотим получить
        String[] projection = {
                DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_DOCUMENT_STATUS
        };

        // Условие для WHERE
        String selection = DBContract.RECEPTION_DOCUMENT.COLUMN_NAME_RECEPTION_DOCUMENT_GUID + "=?";

        // Значения в вопросительных знаках
        String[] selectionArgs = {docGUID};

        Cursor cursor = db.query(
                DBContract.RECEPTION_DOCUMENT.TABLE_NAME,   // таблица
                projection,             // массив возвращаемых колонок
                selection,              // столбцы для условия WHERE
                selectionArgs,          // значения для условия WHERE
                null,          // не группируем строки
                null,           // не фильтруем по группам строк
                null,              // порядок сортировки
                null               // без ограничения количества строк
        );

        // Null means no document with this GUID exists. Only the first matching row is read.
        ReceptionDocumentStatus status = null;
        if (cursor.moveToNext()) {
            int statusInDB = cursor.getInt(0);
            status = ReceptionDocumentStatus.Companion.fromInt(statusInDB);
        }

        cursor.close();

        return status;
    }
}
