/*
 * Writes byte arrays to files and checks storage permissions before such writes. A file can go
 * straight into a given directory, with handling for names already taken, or into a new Downloads
 * entry through MediaStore. Both write methods report the result through an onDone callback that
 * gets null on failure. writeFile swallows its exceptions, while saveBytesInDownloadFolder deletes
 * the record it created and rethrows. The permission check may start a system request and returns
 * only what is granted at the moment it is called.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException

object FileHelper {
    /**
     * Request code for the permission dialogs, which the activity gets back in its
     * permission-result callback; the second request in checkPermissions uses 1 instead.
     */
    private const val REQUEST_PERMISSIONS = 200

    /**
     * Passes the written File to onDone, or null when fileBytes is null or any step throws; no
     * exception escapes. With removeIfExists, an existing file is deleted before the null check,
     * so null bytes still remove it.
     */
    fun writeFile(
        parentDir: File,
        fileBytes: ByteArray?,
        fileName: String,
        onDone: (File?) -> Unit,
        removeIfExists: Boolean
    ) {
        try {
            // создаем папку, если её нет
            if (!parentDir.exists())
                // mkdir creates only the last directory level and its result is ignored, so a
                // missing parent directory surfaces later as an exception from writeBytes.
                parentDir.mkdir()

            // если файл уже есть: удаляем его или подбираем свободное имя
            var file = File(parentDir, fileName)
            if (file.exists()) {
                if (removeIfExists) {
                    val res = file.delete()
                    if (!res)
                        // Caught below and reported as onDone(null).
                        throw IllegalAccessException("Не удалось удалить файл $fileName")
                }
                else {
                    var index = 1
                    val filenameWithoutExt = file.nameWithoutExtension
                    val ext = file.extension

                    do {
                        // For report.pdf this tries report(1).pdf, report(2).pdf and so on until a
                        // name is free; notes with no extension gives notes(1), and archive.tar.gz
                        // gives archive.tar(1).gz.
                        file = File(parentDir, "$filenameWithoutExt(${index})" + if (ext.isEmpty()) "" else ".$ext")
                        index += 1
                    } while (file.exists())
                }
            }

            if (fileBytes == null)
                onDone(null)
            else {
                file.writeBytes(fileBytes)
                onDone(file)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onDone(null)
        }
    }

    /**
     * Creates a Downloads entry named displayName and writes bytes into it, passing the Uri to
     * onDone and also returning it. On an IOException, onDone gets null and the exception is
     * rethrown, so a caller sees a failure both ways. MediaStore.Downloads and RELATIVE_PATH need
     * API level 29 or higher.
     */
    @Throws(IOException::class)
    fun saveBytesInDownloadFolder(
        context: Context,
        bytes: ByteArray,
        mimeType: String,
        displayName: String,
        onDone: (Uri?) -> Unit
    ): Uri {
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS
            )
        }
        val resolver = context.contentResolver

        var uri: Uri? = null

        try {
            // 1. Вставка новой записи в MediaStore
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                ?: throw IOException("Failed to create new MediaStore record.")

            // 2. Запись содержимого через OutputStream
            resolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(bytes)
            } ?: throw IOException("Failed to open output stream.")

            onDone(uri)
            return uri


        } catch (e: IOException) {
            // Если произошла ошибка, удаляем запись, если она была создана
            if (uri != null) {
                // Deletes the empty or partial record so no broken download entry remains; only
                // IOException leads here.
                resolver.delete(uri, null, null)
            }
            onDone(null)
            throw e
        }
    }

    /**
     * Returns true if either storage permission is granted right now; otherwise it may have shown
     * a request and returns false, and the user's answer arrives only through the activity's
     * permission callback. A null activity throws NullPointerException.
     */
    fun checkPermissions(activity: Activity?): Boolean {
        var requested = false
        // Asks for both permissions only when both are denied; requested keeps the later blocks
        // from asking again in the same call.
        if (ContextCompat.checkSelfPermission(activity!!, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(activity, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
                REQUEST_PERMISSIONS
            )
            requested = true
        }

        try {
            // Reached only when at least one permission was granted at the start; if READ is the
            // missing one, both are requested again with code 1.
            if (!requested && ActivityCompat.checkSelfPermission(
                    activity,
                    READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        READ_EXTERNAL_STORAGE,
                        WRITE_EXTERNAL_STORAGE
                    ),
                    1
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The request above is asynchronous, so this sees the state from before the user answers.
        if (ContextCompat.checkSelfPermission(
                activity,
                WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                activity,
                READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }

        // если не дали права
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, WRITE_EXTERNAL_STORAGE) &&
            ActivityCompat.shouldShowRequestPermissionRationale(activity, READ_EXTERNAL_STORAGE)
        ) {
        } else if (!requested) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
                REQUEST_PERMISSIONS
            )
        }

        return false
    }
}
