/*
 * Creates the authenticator once per service instance in onCreate and returns its binder from
 * every bind, so onBind relies on onCreate having run first.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Exposes AccountAuthenticator to AccountManager for this app's account type.
 */
class AuthenticatorService : Service() {
    private lateinit var authenticator: AccountAuthenticator

    override fun onCreate() {
        super.onCreate()
        authenticator = AccountAuthenticator(this)
    }

    override fun onBind(intent: Intent): IBinder? = authenticator.iBinder
}
