package ru.jalnezo.simedpatientcommon.core.entities

/**
 * The form of a tax-deduction certificate, named after the order that introduced it: 289 for
 * expenses up to 2023, 824 (ФНС ЕА-7-11/824@) from 2024. type is the stored code.
 */
enum class TaxationOrderType(val type: Int) {
    Order289(289),
    Order824(824);

    companion object {
        fun fromInt(type: Int): TaxationOrderType? = entries.firstOrNull { it.type == type }

        fun getByYear(year: Int): TaxationOrderType = if (year >= 2024) Order824 else Order289
    }
}
