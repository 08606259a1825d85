package ru.jalnezo.simedpatientcommon.core.helpers

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Приостанавливает корутину до получения ответа на [Call].
 */
suspend fun Call.await(): Response =
    suspendCancellableCoroutine { continuation ->
        // обратный вызов возобновляет корутину по завершении запроса
        val callback = ContinuationCallback(this, continuation)

        // enqueue runs the call on OkHttp's dispatcher threads, so the coroutine suspends without
        // blocking its own thread.
        enqueue(callback)

        // при отмене корутины вызывается тот же обратный вызов
        continuation.invokeOnCancellation(callback)
    }

/**
 * Сделать запрос через сеть и получить ответ.
 */
suspend fun OkHttpClient.get(url: String) = newCall(
    Request.Builder()
        .url(url)
        .build()
).await()
