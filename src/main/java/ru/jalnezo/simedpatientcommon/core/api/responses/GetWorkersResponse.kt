/*
 * Response wrapping a non-null list of WorkerDataModel entries.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

data class GetWorkersResponse(
    val workers: List<WorkerDataModel>
)
