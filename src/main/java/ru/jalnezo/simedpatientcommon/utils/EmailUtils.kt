package ru.jalnezo.simedpatientcommon.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData

object EmailUtils {
    /**
     * Opens the mail app with a message to the clinic, addressed to the first branch email. With
     * no email or no mail app a toast is shown instead.
     */
    fun sendSupportEmail(context: Activity, clinic: MedOrganizationData?) {
        val email = clinic?.branches?.firstOrNull { !it.email.isNullOrBlank() }?.email
        if (email != null) {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
                putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                putExtra(Intent.EXTRA_SUBJECT, "Обращение в ${clinic?.name ?: "клинику"}")
            }
            try {
                context.startActivity(intent)
                return
            } catch (e: ActivityNotFoundException) {
            }
        }
        context.runOnUiThread {
            Toast.makeText(context, "Не удалось отправить письмо", Toast.LENGTH_LONG).show()
        }
    }
}
