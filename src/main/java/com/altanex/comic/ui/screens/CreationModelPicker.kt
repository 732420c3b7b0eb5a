/*
 * Renders the model-choice control for the creation screen: a compact pill that shows a shortened
 * version label of the current model, and a full-screen dialog that lists the available video or
 * image models as radio-style rows. creationModelVersion turns a full model name into that short
 * label for both the pill and the rows, while each row still announces the full name to
 * accessibility services. The dialog picks its content from the cloud flag, the mode and whichever
 * model list is non-empty, and otherwise falls back to an error, loading or empty message.
 * Choosing a row only reports the model key through onSelect; the caller owns the selection and
 * the dialog's visibility.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowInsetsControllerCompat
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.ImageModelCapability
import com.altanex.comic.model.VideoModelCapability
import com.altanex.comic.ui.components.LanhuGlyph
import com.altanex.comic.ui.components.designInsetGlassEdge
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * Group 1 captures a version of the form digits.digits plus an optional Fast or Mini suffix. It is
 * used only for video titles.
 */
private val seedanceVersion = Regex("""Seedance ([0-9]+\.[0-9]+(?: (?:Fast|Mini))?)""")
/**
 * This is the image counterpart; its optional suffix is Pro or Flash instead.
 */
private val seedreamVersion = Regex("""Seedream ([0-9]+\.[0-9]+(?: (?:Pro|Flash))?)""")

/**
 * matchEntire requires the whole title to fit the pattern, so leading or trailing text makes the
 * function return the title unchanged. For example, a video title made of the family word followed
 * by " 1.0 Fast" yields the group "1.0 Fast", and that group is returned behind the video prefix.
 */
internal fun creationModelVersion(title: String, video: Boolean): String {
    val version = (if (video) seedanceVersion else seedreamVersion).matchEntire(title)?.groupValues?.get(1) ?: return title
    return if (video) "视频$version" else "图片$version"
}

@Composable
fun CreationModelTrigger(
    title: String,
    video: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Only the shortened label is drawn; the semantics below still expose the unmodified title.
    val selectedTitle = creationModelVersion(title, video)
    // An Int argument to RoundedCornerShape is a percentage, so 50 gives fully rounded ends at any
    // height.
    val triggerShape = RoundedCornerShape(50)
    Row(
        modifier = modifier
            .heightIn(min = 37.dp)
            .clip(triggerShape)
            .background(Color.Black.copy(alpha = 0.08f))
            .border(
                0.5.dp,
                Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = 0.30f),
                        Color.Transparent,
                        Color.White.copy(alpha = 0.23f),
                    ),
                ),
                triggerShape,
            )
            .testTag("creation-model")
            .semantics { contentDescription = title }
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // This is a single line capped at 98dp that ends in an ellipsis, so a label that failed to
        // shorten cannot push the caret out of the pill.
        Text(
            text = selectedTitle,
            color = paperWhite,
            fontSize = 13.sp,
            lineHeight = 19.5.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 98.dp),
        )
        LanhuGlyph("caret_down", paperWhite, Modifier.size(11.dp))
    }
}

/**
 * This is a stateless dialog: the caller keeps it in composition while it should be open, and
 * clears it in response to onDismiss. selectedKey may be null, in which case no cloud row is
 * marked.
 */
@Composable
fun CreationModelPicker(
    mode: CreationMode,
    cloud: Boolean,
    modelTitle: String,
    modelLoading: Boolean,
    modelError: String,
    videoModels: List<VideoModelCapability>,
    imageModels: List<ImageModelCapability>,
    selectedKey: String?,
    hasVideoReferences: Boolean,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val video = mode.isVideo
    // When cloud is false, the local title wins regardless of mode, matching the first branch of
    // the option list below.
    val title = when {
        !cloud -> "本地演示参数版本"
        video -> "选择视频参数版本"
        else -> "选择图片参数版本"
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // These insets are used twice: the top and horizontal values pad the panel, and the top
        // and bottom values bound the panel's height.
        val insets = rememberFullscreenSafePadding()
        val dialogView = LocalView.current
        // Let the dialog window draw edge-to-edge, including behind the status bar and cutout.
        SideEffect {
            (dialogView.parent as? DialogWindowProvider)?.window?.let { window ->
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                // Display-cutout modes exist only from API 28. Before API 30 SHORT_EDGES is the
                // widest mode used; from API 30 ALWAYS is used.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    // The attributes are reassigned rather than mutated in place, so that the
                    // window applies the new cutout mode.
                    window.attributes = window.attributes.apply {
                        layoutInDisplayCutoutMode =
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                            } else {
                                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                            }
                    }
                }
                // The flags are OR-ed into the existing visibility bits, so flags that were
                // already set are kept. The bits are reapplied on every recomposition, because
                // SideEffect runs after each successful composition.
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // From API 29 this stops the system from adding its own contrast scrim behind
                    // a transparent status bar.
                    window.isStatusBarContrastEnforced = false
                }
                // A false value requests light status-bar icons, which contrast with the dark
                // picker background.
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
            }
        }
        // BoxWithConstraints provides the maxHeight read on the right-hand side below.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // This scrim is drawn first so the panel sits above it. Because the window's own dim
            // was cleared, this translucent layer is the only dimming, and a tap on it dismisses
            // the dialog.
            Box(
                Modifier
                    .matchParentSize()
                    .background(pickerBackground.copy(alpha = 0.28f))
                    .clickable(onClick = onDismiss),
            )
            // The local val shadows the constraint of the same name, whose value is read on the
            // right-hand side. For example, with an 800dp maximum, a 24dp bottom inset and a 32dp
            // top inset: 800 − 24 − 56 = 720, which is then limited to 600 + 32 = 632. The floor
            // of 80dp applies only on very short windows.
            val maxHeight = (maxHeight - insets.calculateBottomPadding() - 56.dp)
                .coerceAtLeast(80.dp)
                .coerceAtMost(600.dp + insets.calculateTopPadding())
            // The panel is anchored at the top with no bottom inset padding, because its height
            // cap already subtracts the bottom inset.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight)
                    .background(pickerBackground)
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(onlyTopAndHorizontal(insets))
                    .padding(horizontal = 12.dp)
                    .padding(top = 20.dp, bottom = 35.dp),
            ) {
                Text(
                    title,
                    color = paperWhite,
                    fontSize = 16.sp,
                    lineHeight = 24.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 14.dp),
                )
                // weight with fill = false lets this list shrink under the panel's height cap and
                // scroll, while the title stays visible. A short list keeps its natural height
                // instead of stretching the panel.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The branch order matters. The local demo shows one fixed, always-selected
                    // row even if model lists are present, and a list is shown only when it
                    // matches the mode and is non-empty.
                    when {
                        // Tapping the only row just closes the dialog; onSelect is never called on
                        // this path.
                        !cloud -> CreationModelOption(
                            title = modelTitle,
                            subtitle = "本地演示版本，不代表线上服务模型",
                            selected = true,
                            onClick = onDismiss,
                        )
                        video && videoModels.isNotEmpty() -> videoModels.forEach { model ->
                            val selected = model.key == selectedKey
                            // Reference images count only for the selected model, so an unselected
                            // row lists its qualities as if no references were attached.
                            val qualityOptions = model.qualitiesFor(mode, selected && hasVideoReferences)
                            // For example, qualities ["720p", "1080p"] with a duration range of 4
                            // to 10 give the subtitle "720p / 1080p · 4–10" followed by the
                            // seconds suffix.
                            CreationModelOption(
                                title = creationModelVersion(model.name, true),
                                subtitle = "${qualityOptions.joinToString(" / ")} · ${model.minDuration}–${model.maxDuration}秒",
                                selected = selected,
                                provider = model.provider,
                                modelId = model.id,
                                baseCredits = model.baseCreditsPerSecond,
                                creditUnit = "秒",
                                accessibilityName = model.name,
                            ) { onSelect(model.key) }
                        }
                        // Image rows show every quality the model declares, with no mode- or
                        // reference-dependent filtering.
                        !video && imageModels.isNotEmpty() -> imageModels.forEach { model ->
                            CreationModelOption(
                                title = creationModelVersion(model.name, false),
                                subtitle = model.qualities.joinToString(" / "),
                                selected = model.key == selectedKey,
                                provider = model.provider,
                                modelId = model.id,
                                baseCredits = model.baseCreditsPerImage,
                                creditUnit = "张",
                                accessibilityName = model.name,
                            ) { onSelect(model.key) }
                        }
                        else -> Text(
                            modelError.ifBlank {
                                // A non-blank modelError always takes precedence. Otherwise
                                // loading is reported before the mode-specific empty messages, so
                                // an empty list that is still loading does not show the
                                // unavailable text.
                                when {
                                    modelLoading -> "正在加载模型…"
                                    video -> "视频模型暂不可用，请稍后刷新"
                                    else -> "当前没有已开放的图片模型，可先使用视频创作。"
                                }
                            },
                            color = mutedWhite,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * This drops the bottom padding while resolving start and end for the current layout direction,
 * which is why it must read a composition local.
 */
@Composable
private fun onlyTopAndHorizontal(values: PaddingValues): PaddingValues {
    val layoutDirection = LocalLayoutDirection.current
    return PaddingValues(
        start = values.calculateStartPadding(layoutDirection),
        top = values.calculateTopPadding(),
        end = values.calculateEndPadding(layoutDirection),
    )
}

/**
 * The defaults describe the local demo row: with an empty modelId there is no test tag, with null
 * credits there is no price, and accessibilityName falls back to the title.
 */
@Composable
private fun CreationModelOption(
    title: String,
    subtitle: String,
    selected: Boolean,
    provider: String = "",
    modelId: String = "",
    baseCredits: Long? = null,
    creditUnit: String = "",
    accessibilityName: String = title,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // selectable with the RadioButton role reports the selected state to accessibility services.
    // The row's own background and the mark give the visual state.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 65.dp)
            .clip(shape)
            .background(if (selected) Color(0xFF32323F) else Color(0xFF252530))
            .designInsetGlassEdge()
            .border(
                0.5.dp,
                Brush.linearGradient(listOf(Color(0xFF575763), Color(0xFF484853))),
                shape,
            )
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .then(if (modelId.isEmpty()) Modifier else Modifier.testTag("creation-model-$provider-$modelId"))
            .then(if (accessibilityName == title) Modifier else Modifier.semantics { contentDescription = accessibilityName })
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                title,
                color = paperWhite,
                fontSize = 14.sp,
                lineHeight = 21.sp,
                fontWeight = FontWeight.Medium,
            )
            // With credits, the subtitle gains a price. For example, the subtitle "720p" with 5
            // credits per second becomes "720p · 5 算力/秒". The price test tag is added only when
            // credits are shown.
            Text(
                if (baseCredits == null) {
                    subtitle
                } else {
                    "$subtitle · $baseCredits 算力/$creditUnit"
                },
                color = mutedWhite,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                modifier = if (baseCredits == null) Modifier else Modifier.testTag("creation-model-price-$modelId"),
            )
        }
        // The mark is drawn only for the selected row, and the weighted column keeps the text from
        // overlapping it.
        if (selected) CreationSelectedMark(modifier = Modifier.size(16.dp))
    }
}

/**
 * This single colour fills the panel and, at 28% alpha, the scrim, so the two always share a hue.
 */
private val pickerBackground = Color(0xFF1D1D28)
