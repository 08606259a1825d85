package ru.jalnezo.simedpatientcommon.core.entities

/**
 * The token endpoint's answer; error is set instead of access_token when the login fails.
 */
data class TokenModel(
    val access_token: String,
    val userName: String?,
    val error: String?
) {
    companion object {
        /** Name of the SharedPreferences file for app start data. */
        const val SharedPreferencesName = "TokenModel"
    }
}
