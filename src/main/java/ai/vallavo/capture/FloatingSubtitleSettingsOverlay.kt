/*
 * Builds a scrollable panel of subtitle controls (font size, display mode, background
 * transparency, text color and background color) and shows it in an application overlay window
 * placed beside an anchor rectangle. currentPreferences holds the selection. Each control writes a
 * modified copy through update, which restyles the buttons through refreshControls and passes the
 * new value to onPreferencesChanged with a persist flag. The seek bar reports each drag step
 * unpersisted and persists once when the touch ends. show must attach the window before
 * updateAnchor can move it, and remove clears the attached flag even when detaching throws.
 */
package ai.vallavo.capture

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * A settings panel shown in its own overlay window. Every change is reported
 * immediately through onPreferencesChanged.
 */
class FloatingSubtitleSettingsOverlay(
    private val context: Context,
    private val onClose: () -> Unit,
    private val onPreferencesChanged: (OverlayPreferences, Boolean) -> Unit,
) {
    companion object {
        private const val TAG = "HaloCaptureSettings"
    }

    /**
     * Used only by dp to turn density-independent sizes into pixels.
     */
    private val density = context.resources.displayMetrics.density
    private val windowManager = context.getSystemService(WindowManager::class.java)
    private val root = FrameLayout(context)
    /**
     * These four maps start empty and are filled by the row builders in init, one button per
     * option in insertion order, so refreshControls can restyle them later.
     */
    private val fontButtons = LinkedHashMap<SubtitleFontScale, TextView>()
    private val displayButtons = LinkedHashMap<SubtitleDisplayMode, TextView>()
    private val textColorButtons = LinkedHashMap<SubtitleTextColor, TextView>()
    private val backgroundColorButtons = LinkedHashMap<SubtitleBackgroundColor, TextView>()
    /**
     * The placeholder text is replaced by refreshControls on the first show or updatePreferences.
     */
    private val transparencyValue = label("20%", 16f).apply { gravity = Gravity.END }
    private val transparencySeekBar = SeekBar(context).apply {
        // A maximum of 100 lets progress be used directly as the transparency percent.
        max = 100
        contentDescription = "背景透明度"
    }
    /**
     * Stays DEFAULT until show or updatePreferences supplies real values.
     */
    private var currentPreferences = OverlayPreferences.DEFAULT
    /**
     * Guards against a second addView and decides whether show and updateAnchor must call
     * updateViewLayout.
     */
    private var attached = false
    /**
     * The 340 by 500 dp size is only a starting value, because updateBounds overwrites width,
     * height, x and y before every add or update. With TOP or START gravity, x and y are offsets
     * from the top-left corner. FLAG_NOT_TOUCH_MODAL lets touches outside the panel pass to the
     * windows behind it.
     */
    private val layoutParams = WindowManager.LayoutParams(
        dp(340),
        dp(500),
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    init {
        root.background = roundedBackground(
            fill = Color.argb(248, 55, 53, 58),
            stroke = Color.argb(65, 255, 255, 255),
            radius = 16,
        )
        root.elevation = dp(16).toFloat()

        // The scroll view is needed because updateBounds can clamp the window to 280 dp or less,
        // which is shorter than the full list of controls.
        val content = ScrollView(context).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = true
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        }
        root.addView(
            content,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(20))
        }
        content.addView(
            body,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ),
        )

        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Zero width with weight 1 lets the title take the remaining space, which pushes the close
        // button to the end.
        header.addView(
            label("字幕设置", 20f).apply { setTextColor(Color.WHITE) },
            LinearLayout.LayoutParams(0, dp(48), 1f).apply { gravity = Gravity.CENTER_VERTICAL },
        )
        // The close action only calls onClose and does not detach the window itself.
        header.addView(
            action("×", "关闭字幕设置") { onClose() },
            LinearLayout.LayoutParams(dp(48), dp(48)),
        )
        body.addView(header)

        body.addView(sectionLabel("字体大小"))
        // Tapping a segment replaces only fontScale and persists at once. refreshControls then
        // marks the tapped button as selected.
        body.addView(
            segmentedRow(
                options = listOf(
                    SubtitleFontScale.SMALL to "小",
                    SubtitleFontScale.MEDIUM to "中",
                    SubtitleFontScale.LARGE to "大",
                ),
                target = fontButtons,
            ) { update(currentPreferences.copy(fontScale = it), persist = true) },
        )

        body.addView(divider())
        body.addView(sectionLabel("结果展示"))
        body.addView(
            segmentedRow(
                options = listOf(
                    SubtitleDisplayMode.ORIGINAL to "仅原文",
                    SubtitleDisplayMode.TRANSLATION to "仅译文",
                    SubtitleDisplayMode.BILINGUAL to "双语",
                ),
                target = displayButtons,
            ) { update(currentPreferences.copy(displayMode = it), persist = true) },
        )

        body.addView(divider())
        val transparencyHeader = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        transparencyHeader.addView(
            sectionLabel("背景透明度"),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        transparencyHeader.addView(
            transparencyValue,
            LinearLayout.LayoutParams(dp(64), dp(48)),
        )
        body.addView(transparencyHeader)
        transparencySeekBar.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean,
                ) {
                    // The label follows every progress change, including changes refreshControls
                    // makes in code.
                    transparencyValue.text = "$progress%"
                    // Progress set by refreshControls arrives here with fromUser false, so it does
                    // not echo back into onPreferencesChanged. Drag steps skip refreshControls, so
                    // the buttons are not restyled and progress is not set again on every step.
                    if (fromUser) {
                        update(
                            currentPreferences.copy(backgroundTransparencyPercent = progress),
                            persist = false,
                            refreshControls = false,
                        )
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // Persists the value reached when the drag ends. This fires even if the drag
                    // left the value unchanged.
                    onPreferencesChanged(currentPreferences, true)
                }
            },
        )
        body.addView(transparencySeekBar, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))

        body.addView(divider())
        body.addView(sectionLabel("字体颜色"))
        // Every SubtitleTextColor entry gets a swatch, in declaration order.
        body.addView(
            textColorRow(SubtitleTextColor.entries, textColorButtons) {
                update(currentPreferences.copy(textColor = it), persist = true)
            },
        )

        body.addView(divider())
        body.addView(sectionLabel("背景颜色"))
        body.addView(
            backgroundColorRow(SubtitleBackgroundColor.entries, backgroundColorButtons) {
                update(currentPreferences.copy(backgroundColor = it), persist = true)
            },
        )
    }

    /**
     * Controls are restyled and bounds computed before attaching, so the first frame already shows
     * the given preferences and position. If addView throws, attached stays false and a later show
     * tries again.
     */
    fun show(
        preferences: OverlayPreferences,
        anchor: Rect,
        viewport: Rect,
    ): Boolean {
        currentPreferences = preferences
        refreshControls()
        updateBounds(anchor, viewport)
        if (attached) return updateLayout()
        return try {
            windowManager.addView(root, layoutParams)
            attached = true
            Log.i(TAG, "settings addView succeeded")
            true
        } catch (error: Exception) {
            Log.e(TAG, "settings addView failed", error)
            false
        }
    }

    /**
     * When the panel is detached, the new bounds are only stored in layoutParams for the next
     * show, and the call reports success.
     */
    fun updateAnchor(anchor: Rect, viewport: Rect): Boolean {
        updateBounds(anchor, viewport)
        return !attached || updateLayout()
    }

    /**
     * onPreferencesChanged is not called here, so changes pushed in from outside are not reported
     * back.
     */
    fun updatePreferences(preferences: OverlayPreferences) {
        currentPreferences = preferences
        refreshControls()
    }

    /** @return true when the view was removed or was not attached; false when removal failed. */
    fun remove(): Boolean {
        if (!attached) return true
        return try {
            windowManager.removeView(root)
            Log.i(TAG, "settings removeView succeeded")
            true
        } catch (error: Exception) {
            Log.e(TAG, "settings removeView failed", error)
            false
        } finally {
            // Runs on both paths, so after a failed removeView isShown reports false and the next
            // show calls addView again.
            attached = false
        }
    }

    fun isShown(): Boolean = attached

    private fun update(
        next: OverlayPreferences,
        persist: Boolean,
        refreshControls: Boolean = true,
    ) {
        // The stored value changes before the callback runs, so a listener that calls
        // updatePreferences is not undone afterwards.
        currentPreferences = next
        if (refreshControls) refreshControls()
        onPreferencesChanged(next, persist)
    }

    private fun refreshControls() {
        fontButtons.forEach { (value, button) -> styleSegment(button, value == currentPreferences.fontScale) }
        displayButtons.forEach { (value, button) -> styleSegment(button, value == currentPreferences.displayMode) }
        textColorButtons.forEach { (value, button) ->
            styleColorButton(button, value.colorInt, value == currentPreferences.textColor, text = true)
        }
        backgroundColorButtons.forEach { (value, button) ->
            styleColorButton(button, value.colorInt, value == currentPreferences.backgroundColor, text = false)
        }
        // Setting progress only when it differs avoids an extra onProgressChanged call. Such a
        // call would only rewrite the label, because fromUser is false.
        if (transparencySeekBar.progress != currentPreferences.backgroundTransparencyPercent) {
            transparencySeekBar.progress = currentPreferences.backgroundTransparencyPercent
        }
        transparencyValue.text = "${currentPreferences.backgroundTransparencyPercent}%"
    }

    // Opens above the anchor when there is enough room there, otherwise below it.
    private fun updateBounds(anchor: Rect, playArea: Rect) {
        val margin = dp(8)
        // The width follows the anchor but is at least 320 dp. That lower bound is capped at the
        // play-area width, so the coerceIn range stays valid.
        val width = anchor.width().coerceIn(dp(320).coerceAtMost(playArea.width()), playArea.width())
        // The preferred height is 500 dp but no more than 62 percent of the play-area height.
        val desired = dp(500).coerceAtMost((playArea.height() * 0.62f).roundToInt())
        val above = (anchor.top - margin - playArea.top).coerceAtLeast(0)
        val below = (playArea.bottom - anchor.bottom - margin).coerceAtLeast(0)
        val minimum = dp(280).coerceAtMost(playArea.height())
        // The panel opens above when that side fits the minimum, or when it is at least as roomy
        // as the side below.
        val openAbove = above >= minimum || above >= below
        val available = if (openAbove) above else below
        val height = desired
            .coerceAtMost(available.coerceAtLeast(minimum))
            .coerceAtMost(playArea.height())
        // coerceAtLeast keeps the upper bound no lower than playArea.left, so coerceIn gets a
        // valid range even when the width fills the area.
        val x = anchor.left.coerceIn(playArea.left, (playArea.right - width).coerceAtLeast(playArea.left))
        val requestedY = if (openAbove) {
            anchor.top - margin - height
        } else {
            anchor.bottom + margin
        }
        val y = requestedY.coerceIn(playArea.top, (playArea.bottom - height).coerceAtLeast(playArea.top))
        layoutParams.width = width
        layoutParams.height = height
        layoutParams.x = x
        layoutParams.y = y
    }

    /**
     * Returns false and only logs when the window manager rejects the update. The attached flag is
     * not changed.
     */
    private fun updateLayout(): Boolean {
        return try {
            windowManager.updateViewLayout(root, layoutParams)
            true
        } catch (error: Exception) {
            Log.e(TAG, "settings updateViewLayout failed", error)
            false
        }
    }

    /**
     * Options share the width equally, and every option after the first gets a 6 dp start margin.
     * Each button's text doubles as its accessibility label.
     */
    private fun <T> segmentedRow(
        options: List<Pair<T, String>>,
        target: MutableMap<T, TextView>,
        onSelected: (T) -> Unit,
    ): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            options.forEachIndexed { index, (value, text) ->
                val button = action(text, text) { onSelected(value) }.also { target[value] = it }
                addView(
                    button,
                    LinearLayout.LayoutParams(0, dp(52), 1f).apply {
                        if (index > 0) marginStart = dp(6)
                    },
                )
            }
        }

    /**
     * The swatches get their colors only from refreshControls, so they stay unstyled until show or
     * updatePreferences runs.
     */
    private fun textColorRow(
        options: List<SubtitleTextColor>,
        target: MutableMap<SubtitleTextColor, TextView>,
        onSelected: (SubtitleTextColor) -> Unit,
    ): HorizontalScrollView {
        val scroll = colorScroller()
        val row = LinearLayout(scroll.context).apply { orientation = LinearLayout.HORIZONTAL }
        options.forEach { value ->
            val button = action("A", "字体颜色 ${value.wireValue}") { onSelected(value) }
                .also { target[value] = it }
            row.addView(
                button,
                LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(8) },
            )
        }
        scroll.addView(row)
        return scroll
    }

    /**
     * These buttons have no text. styleColorButton shows the color as the button's fill.
     */
    private fun backgroundColorRow(
        options: List<SubtitleBackgroundColor>,
        target: MutableMap<SubtitleBackgroundColor, TextView>,
        onSelected: (SubtitleBackgroundColor) -> Unit,
    ): HorizontalScrollView {
        val scroll = colorScroller()
        val row = LinearLayout(scroll.context).apply { orientation = LinearLayout.HORIZONTAL }
        options.forEach { value ->
            val button = action("", "背景颜色 ${value.wireValue}") { onSelected(value) }
                .also { target[value] = it }
            row.addView(
                button,
                LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(8) },
            )
        }
        scroll.addView(row)
        return scroll
    }

    /**
     * The layout params are set here because body.addView receives this view without params of its
     * own.
     */
    private fun colorScroller(): HorizontalScrollView =
        HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(56))
        }

    private fun styleSegment(button: TextView, selected: Boolean) {
        button.isSelected = selected
        button.setTextColor(if (selected) Color.rgb(22, 24, 29) else Color.WHITE)
        // Selected segments invert to a white fill with dark text, while unselected ones keep a
        // faint fill.
        button.background = roundedBackground(
            fill = if (selected) Color.WHITE else Color.argb(28, 255, 255, 255),
            stroke = Color.argb(if (selected) 255 else 185, 255, 255, 255),
            radius = 10,
        )
    }

    /**
     * For text swatches the color goes on the glyph over a translucent fill. For background
     * swatches it becomes the fill. Selection is shown by a thicker stroke in a fixed accent
     * color.
     */
    private fun styleColorButton(
        button: TextView,
        color: Int,
        selected: Boolean,
        text: Boolean,
    ) {
        button.isSelected = selected
        if (text) {
            button.text = "A"
            button.setTextColor(color)
        }
        button.background = roundedBackground(
            fill = if (text) Color.argb(34, 255, 255, 255) else color,
            stroke = if (selected) Color.rgb(139, 92, 246) else Color.argb(210, 255, 255, 255),
            radius = 10,
            strokeWidth = if (selected) 3 else 1,
        )
    }

    private fun sectionLabel(text: String): TextView =
        label(text, 16f).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(6), 0, dp(4))
            // A 44 dp minimum keeps labels at a consistent row height even when the text is short.
            minHeight = dp(44)
        }

    /**
     * The margins are preset here because body.addView receives this view without params of its
     * own.
     */
    private fun divider(): View =
        View(context).apply {
            setBackgroundColor(Color.argb(70, 255, 255, 255))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(1)).apply {
                topMargin = dp(12)
                bottomMargin = dp(8)
            }
        }

    private fun label(text: String, sizeSp: Float): TextView =
        TextView(context).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(Color.WHITE)
            // Removing font padding keeps text centered by the gravity set in action and
            // sectionLabel.
            includeFontPadding = false
        }

    /**
     * Turns a plain label into a clickable, focusable button whose contentDescription names it for
     * accessibility services.
     */
    private fun action(
        text: String,
        contentDescription: String,
        onClick: () -> Unit,
    ): TextView =
        label(text, 16f).apply {
            gravity = Gravity.CENTER
            this.contentDescription = contentDescription
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    /**
     * radius and strokeWidth are given in dp. Each call builds a new drawable, so no button shares
     * its background with another.
     */
    private fun roundedBackground(
        fill: Int,
        stroke: Int,
        radius: Int,
        strokeWidth: Int = 1,
    ): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radius).toFloat()
            setColor(fill)
            setStroke(dp(strokeWidth), stroke)
        }

    /**
     * For example, at density 2.75 a value of 16 gives 44 pixels. Results are rounded to the
     * nearest pixel.
     */
    private fun dp(value: Int): Int =
        (value * density).roundToInt()
}
