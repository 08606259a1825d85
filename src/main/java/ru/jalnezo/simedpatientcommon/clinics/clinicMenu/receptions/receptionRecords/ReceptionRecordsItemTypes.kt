package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

class ReceptionRecordsItemTypes(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Only touches the item; no content type is assigned
        items[index]
        // Every index gets a null content type. An out-of-range index still throws above.
        return null
    }
}
