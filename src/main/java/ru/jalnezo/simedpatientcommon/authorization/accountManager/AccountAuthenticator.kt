/*
 * Lets Android's AccountManager work with this app's accounts. Adding an account hands back an
 * Intent to PhoneLoginActivity. A token request is answered from the stored token or, failing
 * that, from a refresh through ApplicationDataManager's authManager. Every other operation returns
 * null without doing anything.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager

class AccountAuthenticator(private val mContext: Context) : AbstractAccountAuthenticator(mContext) {

    override fun addAccount(
        response: AccountAuthenticatorResponse,
        accountType: String,
        authTokenType: String,
        requiredFeatures: Array<String>?,
        options: Bundle
    ): Bundle {
        // No account is created here; AccountManager starts the returned Intent, and the response
        // extra carries the callback the activity can use to report the outcome.
        val reply = Bundle()
        val intent = Intent(mContext, PhoneLoginActivity::class.java).apply {
            putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
            putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType)
            // These two plain-string keys are not AccountManager constants, so the login activity
            // has to read them under the same names.
            putExtra("authTokenType", authTokenType)
            putExtra("isAddingNewAccount", true)
        }

        reply.putParcelable(AccountManager.KEY_INTENT, intent)
        return reply
    }

    /**
     * Confirming credentials is not supported: nothing is checked and null is returned.
     */
    override fun confirmCredentials(
        accountAuthenticatorResponse: AccountAuthenticatorResponse,
        account: Account,
        bundle: Bundle
    ): Bundle? {
        return null
    }

    override fun editProperties(
        accountAuthenticatorResponse: AccountAuthenticatorResponse,
        s: String
    ): Bundle? {
        return null
    }

    override fun getAuthToken(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        options: Bundle
    ): Bundle? {
        val am = AccountManager.get(mContext)
        // peekAuthToken only reads the cached token and makes no request; it yields null when none
        // is stored for this type.
        var authToken = am.peekAuthToken(account, authTokenType)

        if (authToken.isNullOrBlank()) {
            val dataManager = ApplicationDataManager.getInstance(mContext)
            // The refresh result replaces the empty value, and a null or blank result falls into
            // the error branch below.
            authToken = dataManager.authManager.updateToken()
        }

        // When neither the stored token nor the refresh yields a token, an error bundle is
        // returned, so the caller isn't left waiting for a response that never comes.
        return if (authToken.isNullOrBlank()) Bundle().apply {
            putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION)
            putString(AccountManager.KEY_ERROR_MESSAGE, "The token could not be renewed")
        } else {
            Bundle().apply {
                putString(AccountManager.KEY_ACCOUNT_NAME, account.name) // authAccount
                putString(AccountManager.KEY_ACCOUNT_TYPE, account.type) // accountType
                putString(AccountManager.KEY_AUTHTOKEN, authToken) // authtoken
            }
        }
    }

    /**
     * No label is supplied for any token type.
     */
    override fun getAuthTokenLabel(s: String): String? {
        return null
    }

    override fun hasFeatures(
        accountAuthenticatorResponse: AccountAuthenticatorResponse,
        account: Account,
        strings: Array<String>
    ): Bundle? {
        return null
    }

    override fun updateCredentials(
        accountAuthenticatorResponse: AccountAuthenticatorResponse,
        account: Account,
        s: String,
        bundle: Bundle
    ): Bundle? {
        return null
    }
}
