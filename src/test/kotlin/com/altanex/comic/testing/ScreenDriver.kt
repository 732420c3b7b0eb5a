/*
 * Drives the app's Compose screen the way a person would, for the tests and the start command:
 * renders frames of the top ComposeView's scene on Robolectric's main Looper clock, finds nodes
 * by text or test tag, taps them with pointer events, types through the SetText action, goes
 * back, and writes PNG screenshots.
 */
package com.altanex.comic.testing

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

class ScreenDriver(private val activity: ComponentActivity) {
    private var clockNanos = 0L

    val scene: ImageComposeScene
        get() = checkNotNull(ComposeView.roots.lastOrNull()?.scene) { "Nothing is on screen" }

    /** Advances the main Looper by one frame and renders it. */
    fun frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS))
        clockNanos += FRAME_MS * 1_000_000
        // The rendered image holds native memory until closed.
        scene.render(clockNanos).close()
    }

    /**
     * Renders one frame of each view below the top one: the owner of a dialog hosted in its own
     * ComposeView recomposes (and so closes that dialog) only through its own scene.
     */
    fun frameBelow() {
        ComposeView.roots.dropLast(1).forEach { it.scene?.render(clockNanos)?.close() }
    }

    /** Renders frames for [millis] of main-Looper time. */
    fun waitFor(millis: Long) {
        repeat(((millis + FRAME_MS - 1) / FRAME_MS).toInt().coerceAtLeast(1)) { frame() }
    }

    /** Renders frames, also letting background threads answer, until [condition] holds. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            frame()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** [waitUntil] that prints the screen's texts when [condition] never holds. */
    fun until(condition: () -> Boolean): Boolean =
        waitUntil(condition = condition).also { if (!it) println("Screen texts: ${texts()}") }

    fun nodes(): List<SemanticsNode> =
        scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }

    private fun SemanticsNode.texts(): List<String> {
        val config = config
        return buildList {
            config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
            config.getOrNull(SemanticsProperties.EditableText)?.let { add(it.text) }
            config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add(it) }
        }
    }

    /** Every text on screen, in layout order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }.filter { it.isNotBlank() }

    fun hasText(text: String): Boolean = texts().any { text in it }

    fun hasTag(tag: String): Boolean = findTag(tag) != null

    /** Waits until [target] shows as a text or a test tag; prints the screen's texts when it doesn't. */
    fun shows(target: String, timeoutMs: Long = 10_000): Boolean = waitUntil(timeoutMs) { hasText(target) || hasTag(target) }.also { found ->
        if (!found) println("Waiting for '$target'; screen texts: ${texts()}")
    }

    private fun findTag(tag: String) =
        nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    private fun find(target: String): SemanticsNode =
        findTag(target)
            ?: nodes().lastOrNull { node -> node.texts().any { it == target } }
            ?: nodes().lastOrNull { node -> node.texts().any { target in it } }
            ?: error("No node with text or tag '$target' on screen: ${texts()}")

    /**
     * Scrolls the list tagged or showing [target] (the first scrollable node when null) down by
     * [pixels] through its accessibility action.
     */
    fun scrollDown(target: String? = null, pixels: Float = 2_000f) {
        val list = target?.let(::find) ?: nodes().first { SemanticsActions.ScrollBy in it.config }
        list.config[SemanticsActions.ScrollBy].action?.invoke(0f, pixels)
        // The lazy list scrolls in a coroutine and lays out its new rows on the frames after.
        waitFor(100)
    }

    /** Taps the centre of the node that shows [target] (a test tag or a text). */
    fun tap(target: String) {
        val bounds = find(target).boundsInWindow
        val position = Offset((bounds.left + bounds.right) / 2, (bounds.top + bounds.bottom) / 2)
        scene.sendPointerEvent(PointerEventType.Press, position)
        frame()
        scene.sendPointerEvent(PointerEventType.Release, position)
        frame()
        frame()
    }

    /**
     * Clicks (or with [long], long-clicks) the node tagged or showing [target], or its nearest
     * clickable parent, through its accessibility action, as TalkBack does.
     */
    fun accessibilityClick(target: String, long: Boolean = false) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        val node = findTag(target)
            ?: nodes().lastOrNull { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == target } ||
                    target in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }
            ?: error("No '$target' on screen: ${texts()}")
        generateSequence(node) { it.parent }.first { it.config.getOrNull(action) != null }
            .config[action].action?.invoke()
        frame()
        frame()
    }

    /** Taps the (single) unticked checkbox on screen: the submit dialog's ones carry no text of their own. */
    fun tickCheckbox() {
        tick(nodes().last { it.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.Off })
    }

    /** Taps the checkbox in the row that shows [row] (a text or a test tag): the nearest one around that node. */
    fun tickCheckbox(row: String) {
        fun SemanticsNode.boxes(): Sequence<SemanticsNode> =
            (if (config.getOrNull(SemanticsProperties.ToggleableState) != null) sequenceOf(this) else emptySequence()) +
                children.asSequence().flatMap { it.boxes() }
        val box = generateSequence(find(row)) { it.parent }.firstNotNullOfOrNull { it.boxes().firstOrNull() }
            ?: error("No checkbox around '$row': ${texts()}")
        tick(box)
    }

    private fun tick(box: SemanticsNode) {
        val center = box.boundsInWindow.center
        scene.sendPointerEvent(PointerEventType.Press, center)
        frame()
        scene.sendPointerEvent(PointerEventType.Release, center)
        waitFor(100)
    }

    /**
     * Scrolls the list that holds [target] (a text or a test tag) until that node shows in the
     * upper two thirds of it, through the list's accessibility action. A node a lazy list has not
     * composed yet is looked for page by page down the largest list that can still scroll.
     */
    fun scrollTo(target: String) {
        var last = Float.NaN
        repeat(40) {
            // A row a lazy list composed ahead but has not placed has empty bounds: it is not shown yet.
            val node = (findTag(target) ?: nodes().lastOrNull { node -> node.texts().any { target in it } })?.takeIf { !it.boundsInWindow.isEmpty }
            val list = node?.let { generateSequence(it.parent) { p -> p.parent }.firstOrNull { p -> SemanticsProperties.VerticalScrollAxisRange in p.config } }
            val delta = when {
                node == null -> nodes().filter { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.let { r -> r.value() < r.maxValue() } == true }
                    .maxByOrNull { it.boundsInWindow.width * it.boundsInWindow.height }
                    ?.let { page -> page to page.boundsInWindow.height * 0.6f }
                    ?: error("No list on screen scrolls on to '$target': ${texts()}")
                list == null -> return
                else -> {
                    val y = node.boundsInWindow.center.y
                    val view = list.boundsInWindow
                    // Shown, or the list can't bring it further.
                    if (y >= view.top && y <= view.top + view.height * 2 / 3 || y == last) return
                    last = y
                    list to y - view.top - view.height / 3
                }
            }
            delta.first.config[SemanticsActions.ScrollBy].action?.invoke(0f, delta.second)
            waitFor(400)
        }
        error("'$target' never showed: ${texts()}")
    }

    /** Opens the creation mode sheet from the tab bar and waits until its modes are checked. */
    fun openCreationModeSheet() {
        assertTrue(until { hasTag("account-route-MAIN") })
        // The create item opens the mode sheet (from the assets tab, as home's feed can still be settling).
        tap("main-tab-library")
        waitFor(1500)
        tap("main-tab-create")
        assertTrue(until { hasTag("creation-entry-sheet") })
        assertTrue(waitUntil { !hasText("正在确认") })
        // Let the sheet finish sliding in before picking a mode.
        waitFor(800)
    }

    /**
     * Types [prompt] on the create page and submits it through the cost dialog, ticking its image
     * authorisation when [authoriseImages]; a quote that differs from the estimate is confirmed and
     * submitted again. Waits for the result page.
     */
    fun submitGeneration(prompt: String, authoriseImages: Boolean = true) {
        type("creation-prompt", prompt)
        tap("creation-generate")
        assertTrue(shows("提交生成"))
        if (authoriseImages) tickCheckbox()
        tap("提交生成")
        waitUntil { hasText("本次所需算力已与结算报价一致") || hasText("生成结果") }
        if (hasText("本次所需算力已与结算报价一致")) {
            tickCheckbox()
            tap("提交生成")
        }
        assertTrue(shows("生成结果"))
    }

    /** Opens the settings hub from the profile tab. */
    fun openSettings() {
        tap("main-tab-profile")
        assertTrue(shows("profile-settings"))
        tap("profile-settings")
        assertTrue(shows("settings-list"))
    }

    /** Presses the centre of the node that shows [target] for longer than the long-press timeout. */
    fun longPress(target: String) {
        val bounds = find(target).boundsInWindow
        val position = Offset((bounds.left + bounds.right) / 2, (bounds.top + bounds.bottom) / 2)
        scene.sendPointerEvent(PointerEventType.Press, position)
        waitFor(800)
        scene.sendPointerEvent(PointerEventType.Release, position)
        frame()
        frame()
    }

    /** Puts [value] into the text field found by [target] (a test tag or a shown text). */
    fun type(target: String, value: String) {
        val node = find(target)
        val field = generateSequence(node) { it.parent }
            .firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("'$target' is not a text field")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        frame()
    }

    /** The system back, as a back gesture would: to the dialog window on top when one shows, else to the activity's back dispatcher. */
    fun back() {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        if (dialog != null) dialog.onBackPressed() else activity.onBackPressedDispatcher.onBackPressed()
        frame()
        frame()
    }

    /**
     * The colour (0xRRGGBB) drawn a third of the way down the middle of the node tagged or showing
     * [target], or null while that point is off the screen.
     */
    fun colourAt(target: String): Int? {
        val bounds = find(target).boundsInRoot
        val x = bounds.center.x.toInt()
        val y = (bounds.top + bounds.height / 3).toInt()
        scene.render(clockNanos).use { image ->
            if (x !in 0 until image.width || y !in 0 until image.height) return null
            return Bitmap.makeFromImage(image).getColor(x, y) and 0xFFFFFF
        }
    }

    fun screenshot(file: File) {
        file.parentFile?.mkdirs()
        scene.render(clockNanos).use { image ->
            file.writeBytes(requireNotNull(image.encodeToData(EncodedImageFormat.PNG)).bytes)
        }
    }

    companion object {
        const val FRAME_MS = 16L
    }
}
