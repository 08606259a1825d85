/*
 * Builds one Retrofit ApiService lazily and hands the same instance to every caller. The OkHttp
 * client behind it gets the token holder and the authenticator from the shared
 * ApplicationDataManager. AuthInterceptor adds the bearer header before each request, and the
 * authenticator retries with a refreshed token when the server challenges.
 */
package ru.jalnezo.simedpatientcommon.core.api

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager

object ApiClient {
    private var client: ApiService? = null

    fun getService(context: Context): ApiService {
        // Only the first call builds the service, so later calls reuse it no matter which context
        // they pass.
        if(client == null)
            client = Retrofit.Builder()
                    .baseUrl(DataPathDefault.getServerUrl(context))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(createClient(context))
                    .build()
                    .create(ApiService::class.java)

        return client!!
    }

    private fun createClient(context: Context): OkHttpClient {
        return OkHttpClient.Builder()
                .also {
                    val adm = ApplicationDataManager.getInstance(context)
                    // The interceptor sets the header on outgoing requests, while the
                    // authenticator runs only after a 401-style challenge.
                    it.addInterceptor(AuthInterceptor(adm.authManager))
                    it.authenticator(adm.tokenAuthenticator)
                }
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build()
    }
}
