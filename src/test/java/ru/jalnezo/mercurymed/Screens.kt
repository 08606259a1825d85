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
import androidx.compose.ui.semantics.SemanticsActions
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

    /** The intent of the next activity that the app started, waiting up to [ms] of real time for one; or null. */
    fun nextStarted(ms: Long = 0): Intent? {
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        var next: Intent? = app.nextStartedActivity
        if (next == null && ms > 0) SignedIn.waitFor(ms) { next = app.nextStartedActivity; next != null }
        return next
    }

    /** The root views of every window (the activities', dialogs' and popups'). */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null))
        @Suppress("UNCHECKED_CAST")
        return ArrayList(views as List<View>)
    }

    /** Every text and edit text in the activity's windows (dialogs and popups too), in tree order. */
    fun texts(activity: Activity): List<String> = SignedIn.nodes(activity).flatMap(::shown)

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

/** What a semantics node shows: its text (its parts joined) and its edit text. */
private fun shown(n: SemanticsNode) = listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text },
    n.config.getOrNull(SemanticsProperties.EditableText)?.text)

/** Whether the node shows exactly [text]. */
fun showsIn(n: SemanticsNode, text: String) = text in shown(n)

/** Whether some text in the activity's windows (dialogs and popups too) contains [part]. */
fun showsText(activity: Activity, part: String) = Screens.texts(activity).any { part in it }

/** Asserts that the activity's windows show each of [parts]; the message lists what they show. */
fun assertShows(activity: Activity, vararg parts: String) {
    val texts = Screens.texts(activity)
    for (part in parts) org.junit.Assert.assertTrue("no '$part' in $texts", texts.any { part in it })
}

/** Runs the app until some window shows a text containing [part]; false after [ms] of real time. */
fun waitShown(activity: Activity, part: String, ms: Long = 15_000): Boolean {
    val until = System.currentTimeMillis() + ms
    while (true) {
        if (showsText(activity, part)) return true
        if (System.currentTimeMillis() > until) return false
        Screens.run(250)
    }
}

/** Asserts that some window comes to show [part] within [ms]; the message lists what they show. */
fun shows(activity: Activity, part: String, ms: Long = 15_000) =
    org.junit.Assert.assertTrue("no '$part' in ${Screens.texts(activity)}", waitShown(activity, part, ms))

/** A Compose measure-and-layout pass of every window: under Robolectric no draw pass runs it, so pages opened later stay unmeasured. */
fun layoutAll() {
    fun view(v: View) {
        if (v is ViewRootForTest) v.measureAndLayoutForTest()
        if (v is ViewGroup) for (i in 0 until v.childCount) view(v.getChildAt(i))
    }
    Screens.windows().filter { it.isAttachedToWindow }.forEach(::view)
}

/** Whether some of the node shows in its window, where a finger can reach it (a closed drawer's items don't). */
fun onScreen(n: SemanticsNode) = !n.boundsInWindow.isEmpty

/** The control that a tap on [node] reaches: the node, a link inside its text, or the nearest clickable around it. */
fun clickable(node: SemanticsNode): SemanticsNode {
    fun inside(x: SemanticsNode): SemanticsNode? =
        if (x.config.getOrNull(SemanticsActions.OnClick) != null) x else x.children.firstNotNullOfOrNull(::inside)
    // a link inside a text is a child of the text's node
    var n: SemanticsNode? = if (node.config.getOrNull(SemanticsProperties.Text) != null) inside(node) ?: node else node
    while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
    return n ?: error("${shown(node)} is not clickable")
}

/**
 * A finger's tap on [node]: it lands on the node, a link inside its text, or the nearest clickable around it, scrolled into
 * view. The activity hears the interaction first (which restarts the PIN lock's idle timer), then the app runs [ms]. A disabled
 * control fails the test, as a tap on it does nothing; so does one that no scrolling brings on screen (a closed drawer's item).
 */
fun tap(activity: Activity, node: SemanticsNode, ms: Long = 1500) {
    val target = clickable(node)
    org.junit.Assert.assertNull("${shown(node)} is disabled", target.config.getOrNull(SemanticsProperties.Disabled))
    // a user first scrolls the page till the control shows
    var page = target.parent
    while (page != null && !onScreen(target)) {
        page.config.getOrNull(SemanticsActions.ScrollBy)?.action?.let { scroll ->
            scroll(0f, target.positionInRoot.y + target.size.height / 2 - page!!.boundsInRoot.center.y)
            Screens.run(500)
        }
        page = page.parent
    }
    // a sheet or dialog may still be sliding in
    org.junit.Assert.assertTrue("${shown(node)} is not on screen", SignedIn.waitFor(5000) { onScreen(target) })
    activity.onUserInteraction()
    target.config[SemanticsActions.OnClick].action!!.invoke()
    Screens.run(ms)
}

/** [tap] on the last node showing [part] exactly, else on the last whose text contains it: one on screen first, then one that
 *  lies across the window's width (scrolled off above or below it; a closed drawer lies left of it). */
fun tap(activity: Activity, part: String, ms: Long = 1500) {
    val all = SignedIn.nodes(activity).filter { shown(it).any { t -> part in t } }
    fun across(n: SemanticsNode) = n.positionInWindow.x + n.size.width > 0 && n.positionInWindow.x < generateSequence(n) { it.parent }.last().size.width
    val nodes = all.filter(::onScreen).ifEmpty { all.filter(::across) }.ifEmpty { all }
    tap(activity, nodes.lastOrNull { showsIn(it, part) } ?: nodes.lastOrNull() ?: error("no '$part' in ${Screens.texts(activity)}"), ms)
}

/** The check box beside the text containing [part]: of the toggleable nodes, the one whose middle is nearest the text's line. */
fun checkBoxBeside(activity: Activity, part: String): SemanticsNode {
    fun middle(n: SemanticsNode) = n.positionInRoot.y + n.size.height / 2
    val nodes = SignedIn.nodes(activity)
    val text = nodes.last { shown(it).any { t -> part in t } }
    return nodes.filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.minBy { kotlin.math.abs(middle(it) - middle(text)) }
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
    fun has(n: SemanticsNode): Boolean = shown(n).any { hint in it } || n.children.any(::has)
    SignedIn.nodes(activity).first { it.config.getOrNull(SemanticsActions.SetText) != null && has(it) }
        .config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
    Screens.run(500)
}

/** A finger's tap at ([x], [y]) in [activity]'s window, for what hears touches and has no click action (a notification's row,
 *  a story's page); then the app runs. */
fun touch(activity: Activity, x: Float, y: Float) {
    activity.onUserInteraction()
    val t = SystemClock.uptimeMillis()
    for ((action, dt) in listOf(android.view.MotionEvent.ACTION_DOWN to 0L, android.view.MotionEvent.ACTION_UP to 50L)) {
        activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + dt, action, x, y, 0).apply { source = android.view.InputDevice.SOURCE_TOUCHSCREEN })
        shadowOf(Looper.getMainLooper()).idle()
    }
    Screens.run(1500)
}
