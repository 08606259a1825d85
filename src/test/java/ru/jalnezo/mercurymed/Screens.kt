package ru.jalnezo.mercurymed

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import stubs.server.ClinicServer
import java.io.File
import java.time.Duration

/** Test-side helpers: the clinic server's replacement, the activity the app starts next, and what a screen shows. */
object Screens {
    /** The server on the port that res/values/strings.xml `server_url` names. */
    fun server(): ClinicServer {
        val strings = File("../src/main/res/values/strings.xml").readText()
        val url = Regex("name=\"server_url\"[^>]*>([^<]+)<").find(strings)!!.groupValues[1]
        return ClinicServer.start(java.net.URI(url).port)
    }

    /** Lets the app run for about [ms] of its clock: the main looper moves on while its IO threads work. */
    fun run(ms: Long = 3000) = repeat((ms / 250).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(60)
    }

    /** The intent of the activity that the app started last, or null. */
    fun nextStarted(): Intent? = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

    /** Every text and edit text in the Compose roots of the activity's window, in tree order. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun node(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.children.forEach(::node)
        }
        fun view(v: View) {
            if (v is ViewRootForTest) node(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) view(v.getChildAt(i))
        }
        view(activity.window.decorView)
        return out
    }

    /** A PNG of the activity's window (needs @GraphicsMode(NATIVE) and -Drobolectric.pixelCopyRenderMode=hardware). */
    fun screenshot(activity: Activity, name: String): File {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val out = File(System.getProperty("screenshotDir", "target"), "$name.png")
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
