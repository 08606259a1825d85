package ru.jalnezo.simedpatientcommon.confirmationPhone

/**
 * What PhoneConfirmDialog confirms with the one-time code.
 */
enum class PhoneConfirmDialogMode {
    SignDocument,
    DeleteUser,
    ResetPassword,
    ConfirmPhone,
    ConfirmEmail
}
