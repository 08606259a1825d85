package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Drawable per ServiceKind.id. No category-specific icons are bundled yet, so every kind falls
 * back to R.drawable.ic_default_service_kind at the call sites; add entries here with new icons.
 */
val serviceKindIcons: Map<Int, Int> = emptyMap()
