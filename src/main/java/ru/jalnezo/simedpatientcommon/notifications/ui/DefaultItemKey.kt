/*
 * Key function that ignores its item and always returns null.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

object DefaultItemKey : ((Any?) -> Any?) {
    override fun invoke(p1: Any?): Any? = null
}
