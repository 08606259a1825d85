package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Список кодов ошибок, возвращаемых при попытке получить справку об оплате медицинских услуг для предоставления в налоговую
 */
enum class GetTaxationResultErrorCode(val code: Int, val text: String) {
    None(0, ""),
    InsufficientlyData(1, "Недостаточно данных для оформления справки"),
    NoService(2, "Отсутствуют оказанные услуги"),
    RejectedByOperator(3, "Отклонено оператором"),
    InternalError(10, "Внутренняя ошибка");

    companion object {
        /**
         * Returns the generic unknown-error text for any code without an entry, such as 4 to 9;
         * code 0 gives empty text.
         */
        fun getErrorText(code: Int): String {
            return GetTaxationResultErrorCode.entries.firstOrNull { it.code == code }?.text ?: "Неизвестная ошибка"
        }
    }
}
