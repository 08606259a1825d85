package ru.jalnezo.simedpatientcommon.core.entities

/**
 * The GUID of a server-side action: sent to checkAuthorization and returned by the calls that
 * start an action.
 */
data class ActionGUID(val actionGUID: String)
