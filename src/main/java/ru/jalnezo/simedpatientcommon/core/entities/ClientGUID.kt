/*
 * Wraps one client GUID string, which defaults to empty when omitted.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class ClientGUID (val GUID: String =  "")
