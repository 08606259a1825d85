/*
 * Converts a worker between the app's WorkerDataModel and the WorkerReceptionRecordModel in both
 * directions. The two directions are not mirror images: names, descriptions and doctors each lose
 * or change data on the way. A round trip therefore does not rebuild the original model.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

object WorkerMapper {
    fun modelToHtpp( model: WorkerDataModel ): WorkerReceptionRecordModel {
        return WorkerReceptionRecordModel(
            model.workerId,
            model.GetFIO( ),
            model.photo,
            "notMappingError",
            model.specialization,
            model.qualification,
            model.services,
            model.recordPrepaidOnly,
            model.workWith,
            model.workWithAdult,
            model.workWithPediatrician,
            model.workWithPediatricianFrom,
            model.workWithPediatricianTo,
            model.denyRecordCancel,
            ArrayList(
                model.doctors.map {
                    it.id
                }
            ),
            model.postName,
            model.postType
        )
    }

    fun httpToModel(
        model: WorkerReceptionRecordModel,
        medorgId: Int
    ): WorkerDataModel {
        return WorkerDataModel( ).apply {
            // medorgId comes from the caller, not from the record model.
            this.medorgId = medorgId
            this.workerId = model.id
            // The single name field is written into surname alone, so the full string from
            // GetFIO() ends up there after a round trip.
            this.surname = model.name
            this.photo = model.photo
            this.description = model.desc
            this.specialization = model.specialization
            this.qualification = model.qualification
            this.services = model.services
            this.recordPrepaidOnly = model.onlyPrepaid
            this.workWith = model.workWith
            this.workWithAdult = model.workWithAdult
            this.workWithPediatrician = model.workWithPediatrician
            this.workWithPediatricianFrom = model.workWithPediatricianFrom
            this.workWithPediatricianTo = model.workWithPediatricianTo
            this.denyRecordCancel = model.denyRecordCancel
            // Each id becomes a DoctorModel with an empty string and false for its other two
            // arguments, so only the ids survive the mapping.
            this.doctors = model.DOCT_IDs.map {
                DoctorModel(
                    it,
                    "",
                    false
                )
            }
            this.postName = model.postName
            this.postType = model.postType
        }
    }
}
