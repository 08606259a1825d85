/*
 * Displays the activity's current document as a vertical list of page images rendered with the
 * platform PdfRenderer. The composable watches DocumentViewModel for the file, loading, error and
 * saving state. It listens for a file-loaded broadcast so the document reloads once its download
 * finishes. Pages are re-rendered on the IO dispatcher whenever the file or the screen width
 * changes. A toolbar button saves the current file, and the body shows an error, a spinner, a
 * render failure or the pages, in that priority.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.ToolButton
import java.io.File

/**
 * Shows the document opened in the activity's DocumentViewModel, one image per PDF page.
 */
@Composable
fun PdfViewer() {
    val activity = LocalActivity.current as ComponentActivity
    val docModel: DocumentViewModel = viewModel(activity)
    val file by docModel.file.collectAsState()
    val isLoading by docModel.isLoading.collectAsState()
    val error by docModel.error.collectAsState()
    val isSaving by docModel.isSaving.collectAsState()

    // A document still downloading shows up once the downloader reports its GUID.
    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only the broadcast for the document currently shown triggers a reload; other
                // downloads are ignored.
                if (intent?.getStringExtra("id") == docModel.getCurrentDocId())
                    docModel.reloadCurrentDocument()
            }
        }
        // Registered as not exported, so only broadcasts sent from within the app are delivered.
        ContextCompat.registerReceiver(
            activity,
            receiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.FILE_LOADED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Reloading after registering means a download that finishes during registration is not
        // missed; the receiver catches any later one.
        docModel.reloadCurrentDocument()
        // Unregistered when the effect leaves composition, so leaving the page stops reloads and
        // releases the receiver.
        onDispose { activity.unregisterReceiver(receiver) }
    }

    // Pages are rendered at the full screen width in pixels; for example, 360 dp at density 3
    // gives 1080 px.
    val widthPx = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.roundToPx() }
    // null while rendering; an empty list when the file cannot be rendered.
    val pages by produceState<List<ImageBitmap>?>(null, file, widthPx) {
        // Clearing first brings back the spinner while a new file or width renders, instead of
        // showing the old pages.
        value = null
        // A null file yields null pages, which keeps the spinner up.
        value = file?.let { f ->
            withContext(Dispatchers.IO) {
                try {
                    renderPdfPages(f, widthPx)
                } catch (e: Throwable) {
                    // A damaged file, or no native PDF support on this platform.
                    emptyList()
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 7.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner sits before the save button while saving; the button is disabled then,
            // and also while no file is loaded.
            if (isSaving) LoadingIndicator(Modifier.size(24.dp))
            ToolButton(
                onClick = { docModel.saveCurrentFile(activity) },
                icon = painterResource(R.drawable.ic_download),
                enabled = file != null && !isSaving
            )
        }
        HorizontalDivider()
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val currentPages = pages
            when {
                // An error from the model hides everything else, even pages already rendered.
                error != null -> PrimaryTextError(
                    error!!,
                    Modifier.padding(15.dp),
                    textAlign = TextAlign.Center
                )
                file == null || isLoading || currentPages == null -> LoadingIndicator(Modifier.size(40.dp))
                // An empty list means rendering failed; a PDF with zero pages shows the same
                // message.
                currentPages.isEmpty() -> PrimaryTextError(
                    "Не удалось открыть документ",
                    Modifier.padding(15.dp),
                    textAlign = TextAlign.Center
                )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    itemsIndexed(currentPages) { index, page ->
                        Image(
                            bitmap = page,
                            contentDescription = "Страница ${index + 1}",
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.FillWidth
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/**
 * Renders every page of the file at the given width, keeping each page's aspect ratio.
 */
private fun renderPdfPages(file: File, width: Int): List<ImageBitmap> {
    // The renderer is closed in the inner finally, before use closes the read-only descriptor it
    // reads from.
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        val renderer = PdfRenderer(fd)
        try {
            // PdfRenderer allows only one open page at a time, so each page is closed in finally
            // before the next openPage.
            return (0 until renderer.pageCount).map { index ->
                val page = renderer.openPage(index)
                try {
                    // The height keeps the page's aspect ratio at the target width and is computed
                    // in Long to avoid Int overflow; for example, a 595×842 page at 1080 px gives
                    // 1080*842/595 = 1528 px.
                    val bitmap = Bitmap.createBitmap(
                        width,
                        (width.toLong() * page.height / page.width).toInt(),
                        Bitmap.Config.ARGB_8888
                    )
                    // A new bitmap is transparent, so it is filled with white first; pages without
                    // their own background then show white.
                    bitmap.eraseColor(android.graphics.Color.WHITE)
                    // With a null clip and a null transform, the whole page is scaled to fill the
                    // bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap.asImageBitmap()
                } finally {
                    page.close()
                }
            }
        } finally {
            renderer.close()
        }
    }
}
