package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.MobileSetting;
import ru.jalnezo.simedpatientcommon.core.entities.MobileSettingsEntity;

/**
 * Помощник работы с настройками
 */
public class SettingsDBHelper {

    /**
     * Используемая база
     */
    private volatile DBHelper _db;

    public SettingsDBHelper(Context context) {
        // Takes the shared database from ApplicationDataManager for the given context.
        _db = ApplicationDataManager.Companion.getInstance(context).getDatabase();
    }

    /**
     * Получение списка настроек
     *
     * @param clinicId идентификатор лечебного учреждения
     * @return список настроек
     */
    public List<MobileSettingsEntity> readClinicSettings(int clinicId) {
        String[] projection = DBContract.CLINIC_SETTINGS.allColumns;

        SQLiteDatabase db = this._db.getReadableDatabase();
        // Колонки для условия WHERE
        String selection = DBContract.CLINIC_SETTINGS.COLUMN_NAME_CLINIC_ID + "=?";
        // Значения в вопросительных знаках
        String[] selectionArgs = {String.valueOf(clinicId)};

        Cursor cursor = db.query(
                DBContract.CLINIC_SETTINGS.TABLE_NAME,  // таблица
                projection,            // возвращаемые колонки
                selection,             // колонки для условия WHERE
                selectionArgs,          // значения для условия WHERE
                null,                         // не группируем строки
                null,                          // не фильтруем по группам строк
                null                        // порядок сортировки
        );

        // readAllSettings closes the cursor before returning.
        return readAllSettings(cursor);
    }

    /**
     * Получение настройки по названию для лечебного учреждения
     *
     * @param clinicId идентификатор лечебного учреждения
     * @param name     наименования настройки
     * @return настройка
     */
    public MobileSettingsEntity readClinicSettingsAtName(int clinicId, String name) {
        // Loads every setting of the clinic and scans the list in memory. The first setting whose
        // name matches is returned.
        List<MobileSettingsEntity> settings = readClinicSettings(clinicId);
        for (MobileSettingsEntity setting : settings) {
            // Names are compared case-sensitively. A stored setting with a null name would throw
            // NullPointerException here.
            if (setting.name.equals(name)) {
                return setting;
            }
        }

        return null;
    }

    /**
     * Запись настройки в локальную БД
     *
     * @param setting настройка
     * @return настройка с идентификатором записи
     */
    public MobileSettingsEntity writeSetting(MobileSettingsEntity setting) {
        // Always inserts a new row and does not look for an existing setting with the same clinic
        // and name. On failure insert returns -1 and setting.id keeps its previous value.
        SLogger.i(getClass().getSimpleName(), "Сохранение настройки для клиники " + setting.clinicId + ": " + setting.name + "=" + setting.value);

        SQLiteDatabase db = this._db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DBContract.CLINIC_SETTINGS.COLUMN_NAME_CLINIC_ID, setting.clinicId);
        values.put(DBContract.CLINIC_SETTINGS.COLUMN_NAME_NAME, setting.name);
        values.put(DBContract.CLINIC_SETTINGS.COLUMN_NAME_VALUE, setting.value);
        values.put(DBContract.CLINIC_SETTINGS.COLUMN_NAME_SYSTEM, setting.system ? 1 : 0);

        long newRowId = db.insert(DBContract.CLINIC_SETTINGS.TABLE_NAME, null, values);
        if (newRowId != -1)
            // Получение идентификатора записи
            setting.id = (int) newRowId;

        return setting;
    }

    /**
     * Обновление настройки в базе данных
     *
     * @param setting настройка
     * @return настройка, в поле id которой записано количество обновленных строк
     */
    public synchronized MobileSettingsEntity updateSetting(MobileSettingsEntity setting) {
        // Only the value column changes; the system flag is not updated. Rows are matched by
        // clinic id together with name, and the number of updated rows (0 when none matched) ends
        // up in setting.id.
        SLogger.i(getClass().getSimpleName(), "Изменение настройки для клиники " + setting.clinicId + ": " + setting.name + "=" + setting.value);

        SQLiteDatabase db = this._db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DBContract.CLINIC_SETTINGS.COLUMN_NAME_VALUE, setting.value);

        // Условие обновления записи, на основе наименования
        String selection = DBContract.CLINIC_SETTINGS.COLUMN_NAME_CLINIC_ID + "= ? and " + DBContract.CLINIC_SETTINGS.COLUMN_NAME_NAME + "= ?";
        String[] selectionArgs = {String.valueOf(setting.clinicId), setting.name};

        long updatedRowId = db.update(DBContract.CLINIC_SETTINGS.TABLE_NAME, values, selection, selectionArgs);
        if (updatedRowId != -1)
            setting.id = (int) updatedRowId;

        return setting;
    }

    /**
     * Запись настройки в локальную БД
     *
     * @param setting  настройка
     * @param clinicId идентификатор лечебного учреждения
     * @param system   признак системной настройки
     * @return настройка с идентификатором записи
     */
    public synchronized MobileSettingsEntity writeSetting(MobileSetting setting, int clinicId, boolean system) {
        // Builds a fresh entity, so the id is assigned only by the insert.
        MobileSettingsEntity entry = new MobileSettingsEntity();
        entry.name = setting.getName();
        entry.clinicId = clinicId;
        entry.value = setting.getValue();
        entry.system = system;
        return writeSetting(entry);
    }

    /**
     * Обновление настройки в базе данных
     *
     * @param setting  настройка
     * @param clinicId идентификатор лечебного учреждения
     * @param system   признак системной настройки
     * @return обновленная настройка
     */
    public MobileSettingsEntity updateSetting(MobileSetting setting, int clinicId, boolean system) {
        // The system flag is set on the entity, but updateSetting does not write it to the
        // database.
        MobileSettingsEntity entry = new MobileSettingsEntity();
        entry.name = setting.getName();
        entry.clinicId = clinicId;
        entry.value = setting.getValue();
        entry.system = system;
        return updateSetting(entry);
    }

    /**
     * Получение списка настроек
     *
     * @return список настроек
     */
    private List<MobileSettingsEntity> readAllSettings(Cursor cursor) {
        List<MobileSettingsEntity> models = new ArrayList<>();
        while (cursor.moveToNext()) {

            // Columns are read by position, so CLINIC_SETTINGS.allColumns must list id, clinic id,
            // name, value and system in that order.
            int id = cursor.getInt(0);
            int clinicId = cursor.getInt(1);
            String name = cursor.getString(2);
            String value = cursor.getString(3);
            // The system flag is stored as an integer, and any positive value counts as true, as
            // written by writeSetting with 1 or 0.
            Integer system_int = cursor.getInt(4);

            MobileSettingsEntity action = new MobileSettingsEntity(id, clinicId, name, value, system_int > 0);
            models.add(action);
        }
        cursor.close();
        return models;
    }
}
