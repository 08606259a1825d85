package ru.jalnezo.simedpatientcommon.confirmationPhone

/**
 * How the code reaches the user; chooses the dialog's text.
 */
enum class ConfirmationMode {
    Email,
    SMS,
    Call
}
