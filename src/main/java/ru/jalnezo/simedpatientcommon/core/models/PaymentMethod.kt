/*
 * Maps each payment choice to a numeric code, a Russian label and a drawable; None and NoPayment
 * have an empty title and no icon. toPaymentType sends only PayByDMS to DMS, every other value to
 * Person.
 */
package ru.jalnezo.simedpatientcommon.core.models

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.PaymentType

enum class PaymentMethod(method: Int, title: String = "", icon: Int? = null) {
    None(0),
    NoPayment(1),
    PayLater(2, "Оплатить в клинике", R.drawable.ic_nav_branches),
    PayNow(3, "Оплатить онлайн", R.drawable.ic_nav_client_card),
    PayByDMS(4, "Оплата за счёт ДМС", R.drawable.ic_file_text);

    val method = method
    val title = title
    val icon = icon

    fun toPaymentType(): PaymentType{
        return when(this) {
            PayByDMS -> PaymentType.DMS
            else -> PaymentType.Person
        }
    }
}
