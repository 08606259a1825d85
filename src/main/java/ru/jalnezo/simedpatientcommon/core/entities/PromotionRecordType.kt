package ru.jalnezo.simedpatientcommon.core.entities

/**
 * What a promotion or message books: a worker, a doctor (speciality) or a service. type is the
 * code notifications carry in recordObjectType.
 */
enum class PromotionRecordType(val type: Int) {
    Worker(1),
    Doctor(2),
    Service(3);

    companion object {
        fun fromInt(type: Int): PromotionRecordType? = entries.firstOrNull { it.type == type }
    }
}
