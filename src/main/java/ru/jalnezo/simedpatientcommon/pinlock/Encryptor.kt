/*
 * Hashes text and returns lowercase hex: getSHA obtains a MessageDigest from getShaDigest, feeds
 * it the text, and formats the result with toHexString.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import java.security.MessageDigest

object Encryptor {
    fun getSHA(text: String, algorithm: Algorithm): String? {
        // Whitespace-only text also counts as blank and returns an empty string, not a hash.
        if (text.isBlank()) return ""
        getShaDigest(algorithm)?.let { digest ->
            digest.update(text.toByteArray())
            val sha1hash: ByteArray = digest.digest()
            return sha1hash.toHexString()
        }
        // Reached only when getShaDigest found no digest.
        return null
    }

    /**
     * Для SHA256 при недоступности алгоритма используется SHA-1
     */
    private fun getShaDigest(algorithm: Algorithm): MessageDigest? = when (algorithm) {
        Algorithm.SHA256 -> try {
            MessageDigest.getInstance("SHA-256")
        } catch (_: Exception) {
            try {
                MessageDigest.getInstance("SHA-1")
            } catch (_: Exception) {
                null
            }
        }

        Algorithm.SHA1 -> try {
            MessageDigest.getInstance("SHA-1")
        } catch (_: Exception) {
            null
        }
    }
}
