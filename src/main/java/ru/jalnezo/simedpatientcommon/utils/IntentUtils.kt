/*
 * Opens the dialer, Telegram links and general URLs from an Activity, catching any failure to
 * start the intent and showing a long Russian-language toast instead. The toast is posted with
 * runOnUiThread so it is shown on the main thread. callClinic builds on phoneCall with the default
 * clinic's number.
 */
package ru.jalnezo.simedpatientcommon.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

class IntentUtils {
    companion object {

        /**
         * ACTION_DIAL only pre-fills the number in the dialer; the user still has to place the
         * call.
         */
        fun phoneCall(context: Activity, phone: String) = try {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
        } catch (e: Exception) {
            context.runOnUiThread {
                Toast.makeText(
                    context,
                    "Не удалось совершить вызов",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        fun openTelegram(context: Activity, tgLink: String) = try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tgLink)))
        } catch (e: Exception) {
            context.runOnUiThread {
                Toast.makeText(
                    context,
                    "Не удалось перейти в Telegram",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        fun openLink(context: Activity, link: String) = try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: Exception) {
            context.runOnUiThread {
                Toast.makeText(
                    context,
                    "Не удалось открыть ссылку",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        /**
         * Does nothing when there is no default clinic; otherwise takes the first
         * newline-separated entry of its phones, or of the clinic_phones string resource when
         * phones is null.
         */
        fun callClinic(context: Activity) {
            ClinicRepository.getInstance(context).getDefaultClinic_2()?.let {
                val phones = it.phones ?: context.getString(R.string.clinic_phones)
                phones.split("\n").firstOrNull()?.let { phone -> phoneCall(context, phone) }
            }
        }
    }
}
