package ru.jalnezo.simedpatientcommon.core.entities

/** Same as [serviceKindIcons]; kept for callers written against the getter. */
fun getServiceKindIcons(): Map<Int, Int> = serviceKindIcons
