/*
 * Response listing DMSPolicy entries in a non-null list, which may be empty.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.DMSPolicy

data class GetDMSPoliciesResponse(
    val dmsPolicies: List<DMSPolicy>
)
