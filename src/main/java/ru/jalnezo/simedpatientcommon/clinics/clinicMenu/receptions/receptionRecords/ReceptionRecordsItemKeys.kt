/*
 * Adapts a key function taking an index and an item to a lookup by index alone.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

class ReceptionRecordsItemKeys(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
