package ru.jalnezo.simedpatientcommon.pinlock

/**
 * What the PIN lock screen asks for: a new PIN, the same PIN again, or the stored PIN.
 */
enum class PinLockMode {
    CreatePin,
    ConfirmPin,
    UnlockPin
}
