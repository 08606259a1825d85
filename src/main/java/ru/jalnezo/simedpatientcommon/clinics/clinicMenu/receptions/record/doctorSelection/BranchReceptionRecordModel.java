package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection;

import java.util.Objects;

/**
 * Модель филиала для записи на прием
 */
public class BranchReceptionRecordModel {
    // Идентификатор
    public int id;
    // Название
    public String name;
    // Адрес
    public String address;
    // Номер телефона
    public String phone;
    // Признак основной точки работы
    public boolean main;
    // Наименование населенного пункта
    public String town;

    /**
     * Two branches are equal when id, name, address and phone match. The main and town fields are
     * not compared, so entries that differ only in those fields count as the same branch.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BranchReceptionRecordModel) {
            BranchReceptionRecordModel other = (BranchReceptionRecordModel) o;

            return this.id == other.id &&
                    Objects.equals(this.name, other.name) &&
                    Objects.equals(this.address, other.address) &&
                    Objects.equals(this.phone, other.phone);
        } else {
            // For any other type, including null, this falls back to identity comparison and
            // returns false.
            return super.equals(o);
        }
    }
}
