package ru.jalnezo.mercurymed

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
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
        frameNotFromTheFuture()
        // lazy lists compose their items only while measured, as Compose's own test rule does each time it waits
        layoutAll()
        Thread.sleep(60)
    }

    private val lastFrameTime = Choreographer::class.java.getDeclaredField("mLastFrameTimeNanos").apply { isAccessible = true }
    private val frameScheduled = Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }

    /**
     * With Robolectric's paused clock the Choreographer can record a last frame time equal to the clock's, so that each new vsync
     * counts as going backwards: it asks for the next one and never draws (a page that loaded its data stays as first drawn).
     * A device's clock never stands still between frames; the recorded time is dropped so the waiting frame is drawn.
     */
    private fun frameNotFromTheFuture() {
        val choreographer = Choreographer.getInstance()
        if (frameScheduled.getBoolean(choreographer) && lastFrameTime.getLong(choreographer) >= SystemClock.uptimeNanos())
            lastFrameTime.setLong(choreographer, 0L)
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

/** The text of a semantics node (text or edit text), or null. */
private fun textOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
    ?: n.config.getOrNull(SemanticsProperties.EditableText)?.text

/** Whether some text in the activity's windows (dialogs and popups too) contains [part]. */
fun showsText(activity: Activity, part: String) = SignedIn.nodes(activity).any { textOf(it)?.contains(part) == true }

/** The first clickable node holding a text that contains [part] (the text's own node or one around it). */
fun clickableWith(activity: Activity, part: String): SemanticsNode {
    var n: SemanticsNode? = SignedIn.nodes(activity).firstOrNull { textOf(it)?.contains(part) == true } ?: error("no '$part' on screen")
    while (n != null && n.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) == null) n = n.parent
    return n ?: error("'$part' is not clickable")
}

/** Clicks the first node holding a text that contains [part], then lets the app run [ms]. */
fun clickText(activity: Activity, part: String, ms: Long = 2000) {
    clickableWith(activity, part).config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
    Screens.run(ms)
}

/** Asserts that the activity's windows show each of [parts]; the message lists what they show. */
fun assertShows(activity: Activity, vararg parts: String) {
    val texts = SignedIn.nodes(activity).mapNotNull { textOf(it) }
    for (part in parts) org.junit.Assert.assertTrue("no '$part' in $texts", texts.any { part in it })
}

/** [clickText] as a user's tap: the activity sees the interaction first, which restarts the PIN lock's inactivity timer. */
fun tapText(activity: Activity, part: String, ms: Long = 2000) {
    activity.onUserInteraction()
    clickText(activity, part, ms)
}

/** A Compose measure-and-layout pass of every window: under Robolectric no draw pass runs it, so pages opened later stay unmeasured. */
fun layoutAll() {
    fun view(v: View) {
        if (v is ViewRootForTest) v.measureAndLayoutForTest()
        if (v is ViewGroup) for (i in 0 until v.childCount) view(v.getChildAt(i))
    }
    val global = Class.forName("android.view.WindowManagerGlobal")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null))
    @Suppress("UNCHECKED_CAST")
    ArrayList(views as List<View>).filter { it.isAttachedToWindow }.forEach(::view)
}

/** Lets the app run about [ms] of its clock, laying every window out after each step. */
fun runLaidOut(ms: Long = 1500) = repeat((ms / 250).toInt()) { Screens.run(250); layoutAll() }

/** Runs the app (laid out) until some window shows a text containing [part]; false after [ms] of real time. */
fun waitShown(activity: Activity, part: String, ms: Long = 15_000): Boolean {
    val until = System.currentTimeMillis() + ms
    while (true) {
        layoutAll()
        if (showsText(activity, part)) return true
        if (System.currentTimeMillis() > until) return false
        Screens.run(250)
    }
}

/** A user's tap on the last node holding a text that contains [part]: the activity hears the interaction (as a touch
 *  would tell it, which keeps the PIN lock's idle timer from running out), then the app runs [ms] laid out. */
fun tap(activity: Activity, part: String, ms: Long = 1500) {
    layoutAll()
    activity.onUserInteraction()
    var n: SemanticsNode? = SignedIn.nodes(activity).lastOrNull { textOf(it)?.contains(part) == true }
        ?: error("no '$part' in ${SignedIn.nodes(activity).mapNotNull { textOf(it) }}")
    while (n != null && n.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) == null) n = n.parent
    (n ?: error("'$part' is not clickable")).config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
    runLaidOut(ms)
}

/** Ends a test's app as a process ends: its work settles, the activity is destroyed, the actions loop stops, then the server. */
fun SignedIn.stop(server: ClinicServer?) {
    Screens.run(2000)
    controller?.pause()?.stop()?.destroy()
    controller = null
    Screens.run(1000)
    if (ru.jalnezo.simedpatientcommon.core.actions.ActionsService.isInitialized()) ru.jalnezo.simedpatientcommon.core.actions.ActionsService.getInstance().stop()
    server?.stop()
    Thread.sleep(1000)
}

/** Types [text] into the editable field that shows [hint] (its placeholder or current text), then lets the app run a moment. */
fun typeInto(activity: Activity, hint: String, text: String) {
    fun has(n: SemanticsNode): Boolean = textOf(n)?.contains(hint) == true || n.children.any(::has)
    val setText = androidx.compose.ui.semantics.SemanticsActions.SetText
    SignedIn.nodes(activity).first { it.config.getOrNull(setText) != null && has(it) }
        .config[setText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
    Screens.run(500)
}

/** A finger's tap at ([x], [y]) in [activity]'s window, for what hears touches and has no click action (a notification's row,
 *  a story's page); then the app runs laid out. */
fun touch(activity: Activity, x: Float, y: Float) {
    activity.onUserInteraction()
    val t = SystemClock.uptimeMillis()
    for ((action, dt) in listOf(android.view.MotionEvent.ACTION_DOWN to 0L, android.view.MotionEvent.ACTION_UP to 50L)) {
        activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + dt, action, x, y, 0).apply { source = android.view.InputDevice.SOURCE_TOUCHSCREEN })
        shadowOf(Looper.getMainLooper()).idle()
    }
    runLaidOut()
}
