/*
 * OkHttp interceptor that adds the stored token to each request as a Bearer Authorization header.
 */
package ru.jalnezo.simedpatientcommon.core.api

import okhttp3.Interceptor
import okhttp3.Response
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils

class AuthInterceptor(private val tokenManager: AccountUtils): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()

        // Callers opt out by sending Authorization "none", which is stripped here. With a null
        // token, no header is added and the request goes out unauthenticated.
        if(chain.request().headers["Authorization"] == "none")
            requestBuilder.removeHeader("Authorization")
        else
            tokenManager.token?.let {
                requestBuilder.addHeader("Authorization", "Bearer $it")
            }

        return chain.proceed(requestBuilder.build())
    }
}
