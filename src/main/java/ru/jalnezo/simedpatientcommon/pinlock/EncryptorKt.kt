/*
 * Each byte becomes two lowercase hex digits, e.g. -1 gives ff.
 */
@file:JvmName("EncryptorKt")

package ru.jalnezo.simedpatientcommon.pinlock

internal fun ByteArray.toHexString(): String = joinToString("") { String.format("%02x", it) }
