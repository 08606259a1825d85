package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * The patient's answer to a visit confirmation request; sent by constant name.
 */
enum class ConfirmationState {
    Agree,
    Disagree,
    NeedOperatorHelp
}
