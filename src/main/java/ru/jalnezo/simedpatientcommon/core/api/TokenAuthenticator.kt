/*
 * Answers authentication challenges by asking AccountUtils for a fresh token and replaying the
 * failed request with it.
 */
package ru.jalnezo.simedpatientcommon.core.api

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils

class TokenAuthenticator(private val tokenManager: AccountUtils): Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {

        // Requests sent without a token, or marked "none", are not retried. Returning null hands
        // the failed response back to the caller.
        if(response.request.header("Authorization") == null
                || response.request.header("Authorization") == "none")
            return null

        // Locking on this makes concurrent challenged requests refresh one at a time.
        synchronized(this) {
            val newToken = tokenManager.updateToken()

            // A null token means the refresh failed, so no retry is made.
            return if(newToken != null)
                response.request.newBuilder()
                        .removeHeader("Authorization")
                        .addHeader("Authorization", "Bearer $newToken")
                        .build()
            else
                null
        }
    }
}
