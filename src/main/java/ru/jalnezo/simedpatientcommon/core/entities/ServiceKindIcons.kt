package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.R

/**
 * Drawable per ServiceKind.id (the clinic's kinds: 1 a visit to a doctor, 2 diagnostics, 5 an online consultation).
 * A kind with no entry falls back to R.drawable.ic_default_service_kind at the call sites.
 */
val serviceKindIcons: Map<Int, Int> = mapOf(
    1 to R.drawable.ic_service_kind_doctor,
    2 to R.drawable.ic_service_kind_diagnostics,
    5 to R.drawable.ic_service_kind_online,
)
