package ru.jalnezo.simedpatientcommon.profile.dms

import android.content.Context
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.core.content.FileProvider
import java.io.File
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Keeps the value to what the mask's eight # slots can show: up to 8 characters, only digits kept.
 * For example "12a05" becomes "1205".
 */
private fun dateInputFilter(text: String): String {
    if (text.length <= 8) {
        return text.filter { it.isDigit() }
    } else return text.take(8)
}

/**
 * Keeps only the digits so the value fits the DateInput mask, which adds its own dots.
 */
private fun String.formatDate(): String {
    return DateUtils.reformatDate(this).filter { it.isDigit() }
}

private fun Context.createTempPictureUri(
    fileName: String = "picture_${System.currentTimeMillis()}",
    fileExtension: String = ".png"
): Uri {
    // createTempFile already creates the file and adds a unique part to the name, so createNewFile
    // here returns false.
    val tempFile = File.createTempFile(
        fileName, fileExtension, cacheDir
    ).apply {
        createNewFile()
    }

    // Throws IllegalArgumentException unless a FileProvider with this authority covers the file's
    // directory.
    return FileProvider.getUriForFile(
        applicationContext,
        packageName + ".fileprovider",
        tempFile
    )
}

fun Context.getBitmapFromUri(uri: Uri): ImageBitmap? {
    return try {
        // ImageDecoder needs API 28; older versions use MediaStore.
        if (Build.VERSION.SDK_INT >= 28) {
            val source = ImageDecoder.createSource(contentResolver, uri)
            ImageDecoder.decodeBitmap(source).asImageBitmap()
        } else {
            MediaStore.Images.Media.getBitmap(contentResolver, uri).asImageBitmap()
        }
    } catch (e: Exception) {
        null
    }
}

@Composable
private fun DateInput(
    value: String,
    onValueChange: (String) -> Unit,
    isError: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Default
) {
    val options = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = imeAction)
    TextEdit(
        value = value,
        onValueChange = remember(onValueChange) {
            { it: String -> onValueChange(dateInputFilter(it)) }
        },
        modifier = modifier,
        enabled = enabled,
        isErrorOutLine = isError,
        visualTransformation = MaskVisualTransformation("##.##.####"),
        placeholder = if (enabled) {
            @Composable { Text("дд.мм.гггг") }
        } else null,
        keyboardOptions = options
    )
}
