package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.content.Context
import ru.jalnezo.simedpatientcommon.R

/**
 * The suffix added to the phone in the token username ("phone@prefix"), configured in
 * R.string.phone_prefix_for_token (the same value the code requests send).
 */
class TokenPhonePrefixPreferences(private val context: Context) {

    /**
     * Returns the configured prefix; an empty one means the username is the phone alone.
     */
    fun setPhonePrefix(): String = context.getString(R.string.phone_prefix_for_token)
}
