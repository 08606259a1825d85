/*
 * Keeps the app's signed-in account in step between AccountManager and memory. The constructor
 * loads the first account of the configured type and its cached token. Create, update and remove
 * change both stores, and updateToken logs in again through ApiClient with the stored credentials.
 * Refreshes are serialized on this object and throttled to one per MIN_UPDATE_DELAY milliseconds.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import java.util.Date
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.ApiClient

class AccountUtils constructor(context: Context) {
    /**
     * Milliseconds: calls at 0 ms and 400 ms trigger one request, and the second call returns the
     * stored value.
     */
    private val MIN_UPDATE_DELAY = 1000
    private val context: Context
    private val accountManager: AccountManager
    private val accountType: String
    private var updateTime: Long = 0

    var phone: String? = null
        private set

    /**
     * Volatile because updateToken writes it under the lock while the getter reads it without one.
     */
    @Volatile
    var token: String? = null
        private set

    init {
        this.context = context
        accountManager = AccountManager.get(context)
        accountType = context.getString(R.string.account_type)
        phone = accountManager.getAccountsByType(accountType).firstOrNull()?.name
        token = try {
            // With no account, getAccount gives null and the peek throws; the catch leaves token
            // null instead of failing construction.
            accountManager.peekAuthToken(getAccount(), "ru.jalnezo.patient")
        } catch (ex: Exception) {
            null
        }
    }

    companion object {
        const val AUTH_TOKEN_TYPE = "ru.jalnezo.patient"
    }

    val hasUser: Boolean
        get() = phone != null

    fun createAccount(phone: String, password: String, authToken: String) {
        val account = Account(phone, accountType)
        accountManager.addAccountExplicitly(account, password, null)
        accountManager.setAuthToken(account, "ru.jalnezo.patient", authToken)
        this.phone = phone
        token = authToken
    }

    fun updateAccount(phone: String, password: String, authToken: String) {
        val account = Account(phone, accountType)
        accountManager.setPassword(account, password)
        accountManager.setAuthToken(account, "ru.jalnezo.patient", authToken)
        this.phone = phone
        token = authToken
    }

    fun removeAccount() {
        // Removal requests are issued without waiting for them, while the in-memory fields are
        // cleared at once.
        accountManager.accounts.filter { it.type == accountType }
            .forEach { accountManager.removeAccount(it, null, null) }
        phone = null
        token = null
    }

    fun setToken(newToken: String) {
        token = newToken
        getAccount()?.let {
            accountManager.setAuthToken(it, "ru.jalnezo.patient", newToken)
        }
    }

    /**
     * Only a 401 counts as invalid; any thrown exception, such as having no network, reports the
     * token as still valid.
     */
    suspend fun checkToken(): Boolean {
        return try {
            ApiClient.getService(context).checkToken().code() != 401
        } catch (ex: Exception) {
            true
        }
    }

    fun updateToken(): String? {
        synchronized(this) {
            // A failed request also records updateTime, so for the next second callers get null
            // back without a retry.
            if (Date().time - updateTime > MIN_UPDATE_DELAY) {
                token = try {
                    val (username, password) = getCredentials()
                    ApiClient.getService(
                        context
                    )
                        .getToken(
                            username = username,
                            password = password
                        ).execute().body()!!.access_token
                } catch (ex: Exception) {
                    null
                }
                token?.let {
                    setToken(it)
                }
                updateTime = Date().time
            }
            return token
        }
    }

    fun reset() {
        token = null
    }

    private fun getAccount() : Account? {
        return accountManager.getAccountsByType(accountType).firstOrNull { it.name == phone }
    }

    fun getCredentials(): Pair<String, String> {
        val password = accountManager.getPassword(getAccount())
        val prefixPhone = TokenPhonePrefixPreferences(context).setPhonePrefix()
        // Phone 5550100 with prefix abc gives 5550100@abc, and an empty prefix leaves the phone as
        // it is.
        val username = "${phone}${if (prefixPhone!!.isEmpty()) "" else "@$prefixPhone"}"
        return Pair(username, password)
    }
}
