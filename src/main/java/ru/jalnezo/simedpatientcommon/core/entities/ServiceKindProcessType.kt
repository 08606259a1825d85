package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Order of the booking steps: worker first, then services, or services first, then worker. type
 * is the code DoctorModel.serviceKind carries.
 */
enum class ServiceKindProcessType(val type: Int) {
    WorkerServices(1),
    ServicesWorker(2);

    companion object {
        fun fromInt(type: Int): ServiceKindProcessType? = entries.firstOrNull { it.type == type }
    }
}
