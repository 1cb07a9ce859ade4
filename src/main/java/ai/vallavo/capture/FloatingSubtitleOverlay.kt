/*
 * Shows live captions in a floating window drawn over other apps, with a toolbar for pause,
 * collapse, settings, maximize and close, plus edge and corner handles for resizing. Callers
 * create it, call show(), feed it through setStatus, setCaption, setError and setMuted, forward
 * configuration and viewport changes, and call remove() to detach it and its settings panel. Every
 * move or resize is written into the one layoutParams object and then pushed by updateLayout,
 * which does nothing until the window is attached. Expanded geometry is kept as a normalized form
 * relative to the safe viewport, both in manualGeometry and in a store keyed by viewport, so
 * collapsing, maximizing and rotating can each bring back the user's last manual size. Toolbar
 * visibility follows chromeSelected: a tap on the window toggles it, and a main-thread timer hides
 * it again after a period without interaction.
 */
package ai.vallavo.capture

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Owns one overlay window and a FloatingSubtitleSettingsOverlay panel anchored to it. onClose is
 * fired only by the close button and onToggleMute only by the pause button, so the pause icon
 * changes only when the caller answers with setMuted. Members change views directly, so they are
 * meant to run on the main thread, the same thread mainHandler posts to.
 */
class FloatingSubtitleOverlay(
    private val context: Context,
    private val onClose: () -> Unit,
    private val onToggleMute: () -> Unit,
    preferences: OverlayPreferences = OverlayPreferences.DEFAULT,
) {
    private val windowManager = context.getSystemService(WindowManager::class.java)
    /**
     * Used by dp(). Field initializers run from top to bottom, so density and context must stay
     * above the text views, controls and layoutParams that call dp() or textView().
     */
    private val density = context.resources.displayMetrics.density
    /**
     * Holds expanded geometry per viewport and is used for saving, loading and position reset.
     */
    private val geometryStore = OverlayGeometryStore(context)
    /**
     * Read only by restoreInitialGeometry when no geometry has been saved for the viewport, and
     * cleared by resetPosition.
     */
    private val legacyPositionStore = OverlayPositionStore(context)
    private val preferencesStore = OverlayPreferencesStore(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The distance in pixels a finger on the window must travel before the touch counts as a drag
     * and not a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * True from a successful addView until remove(). It gates updateLayout, showSettings, the
     * auto-hide timer and the self-check helpers.
     */
    private var attached = false
    private var muted = false
    /**
     * Collapsing calls leaveMaximizedMode and maximizing expands first, so collapsed and maximized
     * are never true together.
     */
    private var collapsed = false
    private var maximized = false
    /**
     * Set by the first setCaption or setError, and nothing here clears it. From then on, setStatus
     * stops writing placeholder text into the caption lines.
     */
    private var hasCaption = false
    /**
     * Set by setError and cleared by the next setCaption. While it is set, both lines are forced
     * visible, the status line is left alone on preference changes, and minHeight uses the
     * bilingual minimum.
     */
    private var showingError = false
    private var currentPreferences = preferences
    /**
     * When true in expanded mode, the toolbar and resize handles are shown and the content gets
     * extra padding. Collapsing forces it to true and expanding forces it to false.
     */
    private var chromeSelected = false
    /**
     * Re-checks collapsed and the settings panel when it fires, because either can change during
     * the delay, and the toolbar must stay visible in both cases.
     */
    private val chromeAutoHideRunnable = Runnable {
        if (!collapsed && !settingsOverlay.isShown()) {
            setChromeSelected(selected = false)
        }
    }
    /**
     * Last expanded, non-maximized geometry. It is preferred over the stored copy when expanding,
     * un-maximizing or resetting, so a size held only in memory is not lost.
     */
    private var manualGeometry: NormalizedOverlayGeometry? = null
    /**
     * Viewport seen at the last show or onViewportChanged. While it is null, onViewportChanged
     * does a first-time restore and does not carry geometry over from an earlier viewport.
     */
    private var lastViewport: Rect? = null
    /**
     * Starts from a fixed language pair so init can fill captionColumn before any payload arrives.
     */
    private var currentCaptionOrder: CaptionDisplayOrder =
        captionDisplayOrder(sourceLanguage = "en-US", targetLanguage = "Chinese")
    /**
     * Rolling caption state. Each payload and each change of display mode derives a new state, and
     * the visible texts are read back from it.
     */
    private var captionDisplayState: CaptionDisplayState = CaptionDisplayState.EMPTY

    /**
     * Placeholder texts stay until a status or caption replaces them.
     */
    private val statusText = textView("正在连接字幕服务…", preferences.fontScale.statusSp, Color.WHITE)
    private val originalText = textView("VallaVo 悬浮字幕", preferences.fontScale.captionSp, preferences.textColor.colorInt)
    private val translationText = textView("正在等待可捕获的播放音频", preferences.fontScale.captionSp, preferences.textColor.colorInt)
    private val pauseButton = control("Ⅱ", "暂停字幕")
    private val collapseButton = control("—", "折叠字幕窗口")
    private val settingsButton = control("⚙", "打开字幕设置")
    private val maximizeButton = control("⛶", "最大化字幕窗口")
    private val closeButton = control("×", "停止悬浮字幕")
    private val leftResizeHandle = edgeResizeHandle(verticalEdge = true, description = "拖动左边缘调整字幕窗口宽度")
    private val topResizeHandle = edgeResizeHandle(verticalEdge = false, description = "拖动上边缘调整字幕窗口高度")
    private val rightResizeHandle = edgeResizeHandle(verticalEdge = true, description = "拖动右边缘调整字幕窗口宽度")
    private val bottomResizeHandle = edgeResizeHandle(verticalEdge = false, description = "拖动下边缘调整字幕窗口高度")
    private val topLeftResizeHandle = cornerResizeHandle(Gravity.TOP, Gravity.START, "拖动左上角同时调整字幕窗口宽度和高度")
    private val topRightResizeHandle = cornerResizeHandle(Gravity.TOP, Gravity.END, "拖动右上角同时调整字幕窗口宽度和高度")
    private val bottomLeftResizeHandle = cornerResizeHandle(Gravity.BOTTOM, Gravity.START, "拖动左下角同时调整字幕窗口宽度和高度")
    private val bottomRightResizeHandle = cornerResizeHandle(Gravity.BOTTOM, Gravity.END, "拖动右下角同时调整字幕窗口宽度和高度")
    /**
     * An empty, unlabelled text view used as flexible space left of the buttons. It has no click
     * or touch handling of its own, so presses on it are left to root's drag gesture.
     */
    private val dragHandle = textView("", 10f, Color.argb(220, 255, 255, 255)).apply {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Holds contentColumn underneath and the eight resize handles on top. The handles are added
     * later, so they are drawn above the content and receive touches first.
     */
    private val root = FrameLayout(context)
    private val contentColumn = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.START
    }
    private val header = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val captionColumn = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.START
    }
    /**
     * The one params object that holds the window's position and size. Not focusable keeps key
     * input with the app below, not touch modal sends touches outside the window to the windows
     * behind it, and layout in screen makes the coordinates screen-based.
     */
    private val layoutParams = WindowManager.LayoutParams(
        dp(DEFAULT_WIDTH_DP),
        dp(DEFAULT_HEIGHT_DP),
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    ).apply {
        // Makes x and y offsets from the top-left corner, which matches the viewport Rect
        // coordinates used by every geometry calculation here.
        gravity = Gravity.TOP or Gravity.START
    }

    /**
     * The panel's close request goes through hideSettings, so the settings button state and the
     * hide timer are reset too. Preference edits come back through applyPreferences with the
     * panel's own persist flag.
     */
    private val settingsOverlay = FloatingSubtitleSettingsOverlay(
        context = context,
        onClose = { hideSettings() },
        onPreferencesChanged = { next, persist -> applyPreferences(next, persist) },
    )

    /**
     * Builds the view tree in order: header, status line, caption column, then the resize handles
     * over everything. After that it wires the listeners and applies the starting preferences.
     */
    init {
        root.elevation = dp(12).toFloat()
        root.addView(contentColumn, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))

        // Width 0 with weight 1 gives the drag area all header width the five 44dp buttons leave
        // free.
        header.addView(dragHandle, LinearLayout.LayoutParams(0, dp(44), 1f).apply {
            marginEnd = dp(4)
        })
        listOf(
            pauseButton,
            collapseButton,
            settingsButton,
            maximizeButton,
            closeButton,
        ).forEach { button ->
            header.addView(button, LinearLayout.LayoutParams(dp(44), dp(44)))
        }
        contentColumn.addView(header, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(44),
        ))
        // applyContentInsets returns early when header has no LinearLayout params, so it must run
        // after header has been added.
        applyContentInsets()
        contentColumn.addView(statusText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(4) })
        // Fills captionColumn with the two caption lines before the column is added to the
        // content.
        applyCaptionOrder(currentCaptionOrder)
        // Height 0 with weight 1 lets the captions fill whatever height the header and status line
        // leave.
        contentColumn.addView(captionColumn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        // The edge strips are 24dp thick along each side. The 44dp corner squares added after them
        // overlap their ends, so a press near a corner resizes both ways at once.
        root.addView(leftResizeHandle, FrameLayout.LayoutParams(
            dp(EDGE_TOUCH_DP),
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.START,
        ))
        root.addView(topResizeHandle, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp(EDGE_TOUCH_DP),
            Gravity.TOP,
        ))
        root.addView(rightResizeHandle, FrameLayout.LayoutParams(
            dp(EDGE_TOUCH_DP),
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.END,
        ))
        root.addView(bottomResizeHandle, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp(EDGE_TOUCH_DP),
            Gravity.BOTTOM,
        ))
        root.addView(topLeftResizeHandle, FrameLayout.LayoutParams(
            dp(CORNER_TOUCH_DP),
            dp(CORNER_TOUCH_DP),
            Gravity.START or Gravity.TOP,
        ))
        root.addView(topRightResizeHandle, FrameLayout.LayoutParams(
            dp(CORNER_TOUCH_DP),
            dp(CORNER_TOUCH_DP),
            Gravity.END or Gravity.TOP,
        ))
        root.addView(bottomLeftResizeHandle, FrameLayout.LayoutParams(
            dp(CORNER_TOUCH_DP),
            dp(CORNER_TOUCH_DP),
            Gravity.START or Gravity.BOTTOM,
        ))
        root.addView(bottomRightResizeHandle, FrameLayout.LayoutParams(
            dp(CORNER_TOUCH_DP),
            dp(CORNER_TOUCH_DP),
            Gravity.END or Gravity.BOTTOM,
        ))

        // Cancels the timer, then restarts it, so the toolbar stays for a full period after the
        // tap.
        pauseButton.setOnClickListener {
            cancelChromeAutoHide()
            onToggleMute()
            scheduleChromeAutoHide()
        }
        // Nothing is rescheduled here: collapsing keeps the toolbar up, and expanding sets
        // chromeSelected to false.
        collapseButton.setOnClickListener {
            cancelChromeAutoHide()
            toggleCollapsed()
        }
        // showSettings holds the toolbar open while the panel is shown, and hideSettings restarts
        // the timer itself.
        settingsButton.setOnClickListener {
            cancelChromeAutoHide()
            toggleSettings()
        }
        maximizeButton.setOnClickListener {
            cancelChromeAutoHide()
            toggleMaximized()
            scheduleChromeAutoHide()
        }
        // Only reports the request. Detaching is left to the caller through remove().
        closeButton.setOnClickListener { onClose() }
        // The guard listener returns false, so each button's own click handling still runs after
        // the timer is paused or restarted.
        listOf(
            pauseButton,
            collapseButton,
            settingsButton,
            maximizeButton,
            closeButton,
        ).forEach { button ->
            installChromeInteractionGuard(button)
        }
        // Fired by performClick from the drag listener when a touch on the window never passed the
        // slop, so a tap toggles the toolbar.
        root.setOnClickListener { toggleChromeSelected() }
        installDragGesture(root)
        installResizeGesture(leftResizeHandle, OverlayResizeHandle.LEFT)
        installResizeGesture(topResizeHandle, OverlayResizeHandle.TOP)
        installResizeGesture(rightResizeHandle, OverlayResizeHandle.RIGHT)
        installResizeGesture(bottomResizeHandle, OverlayResizeHandle.BOTTOM)
        installResizeGesture(topLeftResizeHandle, OverlayResizeHandle.TOP_LEFT)
        installResizeGesture(topRightResizeHandle, OverlayResizeHandle.TOP_RIGHT)
        installResizeGesture(bottomLeftResizeHandle, OverlayResizeHandle.BOTTOM_LEFT)
        installResizeGesture(bottomRightResizeHandle, OverlayResizeHandle.BOTTOM_RIGHT)
        // Applies the starting preferences without saving them. The window is not attached yet, so
        // any size change only requests a layout.
        applyPreferences(preferences, persist = false)
    }

    /**
     * Returns true at once if already attached. Returns false without overlay permission or when
     * addView throws. Geometry and toolbar state are settled before addView so the window first
     * appears at its final place. lastViewport is filled first so the posted onViewportChanged
     * treats the first real layout as a change, not a first-time restore.
     */
    fun show(): Boolean {
        if (attached) return true
        if (!Settings.canDrawOverlays(context)) return false
        return try {
            val viewport = safeViewport()
            restoreInitialGeometry(viewport)
            // Every show starts with the toolbar hidden.
            chromeSelected = false
            cancelChromeAutoHide()
            updateResponsiveControls()
            lastViewport = Rect(viewport)
            windowManager.addView(root, layoutParams)
            attached = true
            // Runs after attachment, when root's window insets exist, so the geometry can be
            // corrected against the viewport measured from the attached view.
            root.post { onViewportChanged() }
            Log.i(TAG, "overlay addView succeeded")
            true
        } catch (e: Exception) {
            Log.e(TAG, "overlay addView failed", e)
            false
        }
    }

    /**
     * The settings panel and timer are cleared even when the main window is not attached. finally
     * resets attached even if removeView throws, so a later show() tries addView again. Returns
     * false only for that exception.
     */
    fun remove(): Boolean {
        cancelChromeAutoHide()
        settingsOverlay.remove()
        if (!attached) return true
        try {
            windowManager.removeView(root)
            Log.i(TAG, "overlay removeView succeeded")
        } catch (e: Exception) {
            Log.e(TAG, "overlay removeView failed", e)
            return false
        } finally {
            attached = false
        }
        return true
    }

    /**
     * While muted, the fixed paused message replaces capturingStatus. On resume, capturingStatus
     * is shown.
     */
    fun setMuted(nextMuted: Boolean, capturingStatus: String) {
        muted = nextMuted
        pauseButton.text = if (nextMuted) "▶" else "Ⅱ"
        pauseButton.contentDescription = if (nextMuted) "继续字幕" else "暂停字幕"
        setStatus(if (nextMuted) "已暂停；音频不会发送" else capturingStatus)
    }

    /**
     * Placeholders are written only until the first caption or error. A null placeholder leaves
     * its line unchanged.
     */
    fun setStatus(
        status: String,
        placeholderOriginal: String? = null,
        placeholderTranslation: String? = null,
    ) {
        statusText.text = status
        if (!hasCaption) {
            placeholderOriginal?.let(originalText::setText)
            placeholderTranslation?.let(translationText::setText)
        }
    }

    /**
     * Folds the payload into captionDisplayState for the current display mode, shows the resulting
     * texts, and reorders the lines from the payload's language pair (the rebuild is skipped when
     * the order is unchanged). The status line then shows translating, recognizing or live.
     * Translating wins, so a final payload still being translated reports translating.
     */
    fun setCaption(caption: CaptionPayload) {
        hasCaption = true
        showingError = false
        captionDisplayState = captionDisplayState.accept(caption, currentPreferences.displayMode)
        originalText.text = captionDisplayState.visibleOriginal
        translationText.text = captionDisplayState.visibleTranslation
        applyCaptionOrder(
            captionDisplayOrder(
                sourceLanguage = caption.sourceLanguage,
                targetLanguage = caption.targetLanguage,
            ),
        )
        statusText.text = when {
            captionDisplayState.translating -> "正在翻译…"
            caption.isFinal -> "实时字幕"
            else -> "正在识别…"
        }
        // Re-shows the lines an earlier error forced visible, according to the display mode.
        applyDisplayMode()
        applyCaptionEmphasis(caption.isFinal)
    }

    /**
     * Always puts the original line on top and the message line under it at full opacity. It
     * expands a collapsed window, then grows a too-short window to the bilingual minimum height.
     * Geometry is saved and pushed only when the height actually grew.
     */
    fun setError(message: String) {
        hasCaption = true
        showingError = true
        statusText.text = "悬浮字幕已停止"
        originalText.text = "无法继续采集"
        translationText.text = message
        applyCaptionOrder(
            CaptionDisplayOrder(
                top = CaptionTextRole.ORIGINAL,
                bottom = CaptionTextRole.TRANSLATION,
            ),
        )
        originalText.alpha = 1f
        translationText.alpha = 1f
        // toggleCollapsed pushes its own layout, so this branch covers only the collapsed case.
        if (collapsed) toggleCollapsed()
        applyDisplayMode()
        if (ensureMinimumExpandedHeight()) {
            persistGeometry()
            refreshSettingsAnchor()
            updateLayout()
        }
    }

    /**
     * External updates are not saved here. Only the settings panel's callback can ask
     * applyPreferences to persist.
     */
    fun updatePreferences(preferences: OverlayPreferences) {
        applyPreferences(preferences, persist = false)
    }

    /**
     * Text sizes are reapplied before the viewport pass because minHeight reads the system font
     * scale. Returns true while detached, otherwise the updateLayout result.
     */
    fun onConfigurationChanged(): Boolean {
        applyTextSizes()
        return onViewportChanged()
    }

    /**
     * Moves the window one dp to the right, stopping at the right-most allowed x, to check that a
     * layout update goes through.
     */
    internal fun nudgeForSelfCheck(): Boolean {
        if (!attached) return false
        val bounds = movementBounds()
        layoutParams.x = (layoutParams.x + dp(1)).coerceAtMost(bounds.maxX)
        refreshSettingsAnchor()
        return updateLayout()
    }

    internal fun setSettingsVisibleForSelfCheck(visible: Boolean): Boolean {
        return if (visible) showSettings() else hideSettings()
    }

    /**
     * Skips the auto-hide timer so the state holds while checked. Deselecting is refused while
     * collapsed or while the panel is open, and then the result is false.
     */
    internal fun setChromeSelectedForSelfCheck(selected: Boolean): Boolean {
        setChromeSelected(selected = selected, scheduleAutoHide = false)
        return chromeSelected == selected
    }

    /**
     * Resizes as if dragging the bottom-right corner by the given pixel deltas, against the
     * current viewport and minimum sizes. Then it leaves maximized mode and saves, the same as a
     * touch resize.
     */
    internal fun resizeForSelfCheck(widthDelta: Int, heightDelta: Int): Boolean {
        if (!attached || collapsed) return false
        val viewport = safeViewport()
        val resized = OverlayGeometryMath.resize(
            start = OverlayPixelGeometry(
                left = layoutParams.x,
                top = layoutParams.y,
                width = layoutParams.width,
                height = layoutParams.height,
            ),
            handle = OverlayResizeHandle.BOTTOM_RIGHT,
            deltaX = widthDelta,
            deltaY = heightDelta,
            viewport = OverlayViewport(viewport.left, viewport.top, viewport.right, viewport.bottom),
            minWidth = minWidth(viewport),
            minHeight = minHeight(viewport),
        )
        layoutParams.x = resized.left
        layoutParams.y = resized.top
        layoutParams.width = resized.width
        layoutParams.height = resized.height
        leaveMaximizedMode()
        persistGeometry(viewport)
        refreshSettingsAnchor()
        return updateLayout()
    }

    /**
     * Clears both stored positions, then keeps the size part of the stored, in-memory or default
     * geometry and moves only x and y back to the default. While maximized, only manualGeometry
     * changes and the window stays full-size. While collapsed, the bar moves to the default
     * position. Returns true while detached.
     */
    fun resetPosition(): Boolean {
        geometryStore.resetPosition()
        legacyPositionStore.reset()
        val viewport = safeViewport()
        val base = geometryStore.load(viewport)
            ?: manualGeometry
            ?: OverlayGeometryMath.DEFAULT
        val reset = base.copy(x = OverlayGeometryMath.DEFAULT.x, y = OverlayGeometryMath.DEFAULT.y)
        manualGeometry = reset
        when {
            maximized -> applyMaximizedGeometry(viewport)
            collapsed -> applyCollapsedGeometry(reset, viewport)
            else -> {
                applyGeometry(reset, viewport)
                persistGeometry(viewport)
            }
        }
        refreshSettingsAnchor()
        return !attached || updateLayout()
    }

    /**
     * Refits the window to a new safe viewport. Maximized windows fill it again. Collapsed windows
     * save their position, then re-place the bar. Expanded windows either carry their normalized
     * geometry over or, when the orientation flips, save the old one and load the one stored for
     * the new viewport.
     */
    fun onViewportChanged(): Boolean {
        val viewport = safeViewport()
        val previousViewport = lastViewport
        val settingsShown = settingsOverlay.isShown()
        if (previousViewport == null) {
            restoreInitialGeometry(viewport)
        } else if (maximized) {
            applyMaximizedGeometry(viewport)
        } else if (collapsed) {
            // Saved against the previous viewport, because layoutParams still hold coordinates
            // measured in it.
            persistCollapsedPosition(previousViewport)
            // Orientation counts as landscape when width is greater than or equal to height. For
            // example, 1080x2200 to 2200x1080 crosses the boundary, while 1080x2200 to 1080x2100
            // does not.
            val crossesOrientationBoundary =
                (previousViewport.width() >= previousViewport.height()) !=
                    (viewport.width() >= viewport.height())
            // Across the boundary, the geometry stored for the new viewport wins. Otherwise the
            // in-memory geometry is kept, so the collapsed bar keeps its place.
            val baseGeometry = if (crossesOrientationBoundary) {
                geometryStore.load(viewport) ?: manualGeometry ?: OverlayGeometryMath.DEFAULT
            } else {
                manualGeometry
                    ?: geometryStore.load(previousViewport)
                    ?: OverlayGeometryMath.DEFAULT
            }
            manualGeometry = baseGeometry
            applyCollapsedGeometry(baseGeometry, viewport)
        } else {
            val crossesOrientationBoundary =
                (previousViewport.width() >= previousViewport.height()) !=
                (viewport.width() >= viewport.height())
            if (crossesOrientationBoundary) {
                // Keep the geometry of the old orientation and restore the one saved for the new orientation.
                if (!collapsed && !maximized) {
                    geometryStore.save(previousViewport, currentGeometry(previousViewport))
                }
                applyGeometry(
                    geometryStore.load(viewport) ?: currentGeometry(previousViewport),
                    viewport,
                )
            } else {
                // Normalizing against the old viewport and resolving against the new one keeps the
                // window at the same relative place and size.
                applyGeometry(currentGeometry(previousViewport), viewport)
            }
        }
        lastViewport = Rect(viewport)
        updateResponsiveControls()
        // Captured before the branches run, and used to re-anchor the panel to the moved window.
        if (settingsShown) {
            refreshSettingsAnchor()
        }
        return !attached || updateLayout()
    }

    /**
     * Stores the new preferences and, when allowed, recomputes caption and status text for a new
     * display mode. It saves the preferences if asked, rebuilds the background, text sizes, colors
     * and shadows, updates line visibility, and syncs the settings panel. Last, it grows the
     * window if the new mode or font needs more height.
     */
    private fun applyPreferences(next: OverlayPreferences, persist: Boolean) {
        currentPreferences = next
        if (shouldReprojectCaptionForPreferences(hasCaption, showingError)) {
            captionDisplayState = captionDisplayState.reproject(next.displayMode)
            originalText.text = captionDisplayState.visibleOriginal
            translationText.text = captionDisplayState.visibleTranslation
            // An error message keeps its status line, and only the caption texts are reprojected.
            if (!showingError) {
                statusText.text = when {
                    captionDisplayState.translating -> "正在翻译…"
                    captionDisplayState.lastPayload?.isFinal == true -> "实时字幕"
                    else -> "正在识别…"
                }
            }
        }
        if (persist) preferencesStore.save(next)
        // A new background drawable each time, with 16dp corners, the resolved background color
        // and a 1dp translucent white outline.
        root.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(16).toFloat()
            setColor(next.resolvedBackgroundColor)
            setStroke(dp(1), Color.argb(70, 255, 255, 255))
        }
        applyTextSizes()
        originalText.setTextColor(next.textColor.colorInt)
        translationText.setTextColor(next.textColor.colorInt)
        applyReadableTextShadow(originalText, next)
        applyReadableTextShadow(translationText, next)
        statusText.setShadowLayer(dp(1).toFloat(), 0f, dp(1).toFloat(), Color.BLACK)
        applyDisplayMode()
        settingsOverlay.updatePreferences(next)
        // When the height grew while attached, the new geometry is saved and pushed. Otherwise a
        // plain relayout is enough.
        if (ensureMinimumExpandedHeight()) {
            if (attached) {
                persistGeometry()
                refreshSettingsAnchor()
                updateLayout()
            } else {
                root.requestLayout()
            }
        } else {
            root.requestLayout()
        }
    }

    private fun applyTextSizes() {
        statusText.textSize = currentPreferences.fontScale.statusSp
        originalText.textSize = currentPreferences.fontScale.captionSp
        translationText.textSize = currentPreferences.fontScale.captionSp
    }

    /**
     * Uses a black shadow when either the text or the background is bright (luminance at least
     * 0.5), and a white one only when both are dark. For example, white text has luminance 1.0 and
     * gets a black shadow.
     */
    private fun applyReadableTextShadow(view: TextView, preferences: OverlayPreferences) {
        val textLuminance = relativeLuminance(preferences.textColor.colorInt)
        val backgroundLuminance = relativeLuminance(preferences.backgroundColor.colorInt)
        val textIsBright = textLuminance >= 0.5
        val backgroundIsBright = backgroundLuminance >= 0.5
        val shadowColor = if (textIsBright || backgroundIsBright) Color.BLACK else Color.WHITE
        view.setShadowLayer(dp(2).toFloat(), 0f, dp(1).toFloat(), shadowColor)
    }

    /**
     * sRGB relative luminance: each channel is linearized, then weighted by 0.2126, 0.7152 and
     * 0.0722. For mid gray 128, normalized is 0.502, so ((0.502+0.055)/1.055)^2.4 is about 0.216,
     * which is below the 0.5 brightness cut used above.
     */
    private fun relativeLuminance(color: Int): Double {
        fun channel(value: Int): Double {
            val normalized = value / 255.0
            return if (normalized <= 0.04045) {
                normalized / 12.92
            } else {
                ((normalized + 0.055) / 1.055).pow(2.4)
            }
        }
        return 0.2126 * channel(Color.red(color)) +
            0.7152 * channel(Color.green(color)) +
            0.0722 * channel(Color.blue(color))
    }

    private fun toggleSettings() {
        if (settingsOverlay.isShown()) hideSettings() else showSettings()
    }

    /**
     * Returns false while detached. It expands a collapsed window first, holds the toolbar open
     * with no timer, and anchors the panel to the current window rect and viewport. The settings
     * button's highlight follows the result. On failure, the status line reports it and the hide
     * timer restarts.
     */
    private fun showSettings(): Boolean {
        if (!attached) return false
        if (collapsed) toggleCollapsed()
        setChromeSelected(selected = true, scheduleAutoHide = false)
        cancelChromeAutoHide()
        val shown = settingsOverlay.show(
            currentPreferences,
            windowRect(),
            safeViewport(),
        )
        settingsButton.isSelected = shown
        settingsButton.background = controlBackground(active = shown)
        if (!shown) {
            setStatus("无法打开字幕设置，请返回 VallaVo 后重试")
            scheduleChromeAutoHide()
        }
        return shown
    }

    /**
     * Clears the button highlight whether or not removal succeeds. scheduleChromeAutoHide
     * re-checks the conditions itself.
     */
    private fun hideSettings(): Boolean {
        settingsButton.isSelected = false
        settingsButton.background = controlBackground(active = false)
        val removed = settingsOverlay.remove()
        scheduleChromeAutoHide()
        return removed
    }

    /**
     * Taps are ignored while collapsed or while the panel is open, because the toolbar must stay
     * visible then.
     */
    private fun toggleChromeSelected() {
        if (!collapsed && !settingsOverlay.isShown()) {
            setChromeSelected(selected = !chromeSelected)
        }
    }

    /**
     * Selecting is always applied. Deselecting applies only when expanded with no panel open.
     * scheduleAutoHide defaults to selected, so showing the toolbar starts the timer and hiding it
     * does not.
     */
    private fun setChromeSelected(selected: Boolean, scheduleAutoHide: Boolean = selected) {
        if (selected || (!collapsed && !settingsOverlay.isShown())) {
            cancelChromeAutoHide()
            chromeSelected = selected
            updateResponsiveControls()
            if (attached) {
                updateLayout()
            } else {
                root.requestLayout()
            }
            if (scheduleAutoHide) scheduleChromeAutoHide()
        }
    }

    private fun cancelChromeAutoHide() {
        mainHandler.removeCallbacks(chromeAutoHideRunnable)
    }

    /**
     * Any earlier pending hide is removed first, so at most one is queued. A new one is posted
     * only while attached, selected, expanded and with no panel open.
     */
    private fun scheduleChromeAutoHide() {
        cancelChromeAutoHide()
        if (attached && chromeSelected && !collapsed && !settingsOverlay.isShown()) {
            mainHandler.postDelayed(chromeAutoHideRunnable, CHROME_AUTO_HIDE_MS)
        }
    }

    /**
     * Collapsing saves the expanded geometry (unless maximized, when layoutParams hold the full
     * viewport), closes the panel, hides status and captions and shrinks the window to a bar.
     * Expanding shows them again and restores manualGeometry, then the stored geometry, then the
     * default.
     */
    private fun toggleCollapsed() {
        val viewport = safeViewport()
        if (!collapsed) {
            hideSettings()
            if (!maximized) {
                manualGeometry = currentGeometry(viewport)
                // manualGeometry was just assigned on the line above, so it is not null here.
                geometryStore.save(viewport, manualGeometry!!)
            }
            val restored = manualGeometry ?: geometryStore.load(viewport) ?: OverlayGeometryMath.DEFAULT
            collapsed = true
            // The collapsed bar shows its toolbar all the time, and the timer is cancelled.
            chromeSelected = true
            cancelChromeAutoHide()
            leaveMaximizedMode()
            applyContentInsets()
            statusText.visibility = View.GONE
            captionColumn.visibility = View.GONE
            collapseButton.text = "+"
            collapseButton.contentDescription = "展开字幕窗口"
            applyCollapsedGeometry(restored, viewport)
        } else {
            collapsed = false
            chromeSelected = false
            applyContentInsets()
            statusText.visibility = View.VISIBLE
            captionColumn.visibility = View.VISIBLE
            collapseButton.text = "—"
            collapseButton.contentDescription = "折叠字幕窗口"
            val restored = manualGeometry ?: geometryStore.load(viewport) ?: OverlayGeometryMath.DEFAULT
            applyGeometry(restored, viewport)
            applyDisplayMode()
        }
        updateResponsiveControls()
        updateLayout()
    }

    /**
     * Maximizing saves the current manual geometry first, then fills the whole safe viewport.
     * Restoring brings back manualGeometry, then the stored geometry, then the default. A
     * collapsed window is expanded before either.
     */
    private fun toggleMaximized() {
        if (collapsed) toggleCollapsed()
        val viewport = safeViewport()
        if (!maximized) {
            manualGeometry = currentGeometry(viewport)
            geometryStore.save(viewport, manualGeometry!!)
            layoutParams.x = viewport.left
            layoutParams.y = viewport.top
            layoutParams.width = viewport.width()
            layoutParams.height = viewport.height()
            maximized = true
            maximizeButton.text = "↙"
            maximizeButton.contentDescription = "恢复手动字幕窗口大小"
        } else {
            leaveMaximizedMode()
            applyGeometry(
                manualGeometry ?: geometryStore.load(viewport) ?: OverlayGeometryMath.DEFAULT,
                viewport,
            )
        }
        refreshSettingsAnchor()
        updateResponsiveControls()
        updateLayout()
    }

    /**
     * Fills the viewport without touching manualGeometry, so the manual size survives rotations
     * while maximized.
     */
    private fun applyMaximizedGeometry(viewport: Rect) {
        layoutParams.x = viewport.left
        layoutParams.y = viewport.top
        layoutParams.width = viewport.width()
        layoutParams.height = viewport.height()
    }

    private fun leaveMaximizedMode() {
        if (!maximized) return
        maximized = false
        maximizeButton.text = "⛶"
        maximizeButton.contentDescription = "最大化字幕窗口"
    }

    /**
     * Keeps the expanded geometry's position and width, replaces its height fraction with the bar
     * height, and resolves it against the viewport. For example, at density 3 the bar is 168px, so
     * in a 2000px-high viewport the fraction is 0.084. The explicit height and clampPosition then
     * pin it exactly.
     */
    private fun applyCollapsedGeometry(geometry: NormalizedOverlayGeometry, viewport: Rect) {
        val collapsedHeight = dp(COLLAPSED_HEIGHT_DP).coerceAtMost(viewport.height())
        val collapsed = geometry.copy(
            height = collapsedHeight.toFloat() / viewport.height().coerceAtLeast(1),
        )
        val resolved = OverlayGeometryMath.restore(
            geometry = collapsed,
            viewport = viewport,
            minWidth = minWidth(viewport),
            minHeight = collapsedHeight,
        )
        layoutParams.x = resolved.left
        layoutParams.y = resolved.top
        layoutParams.width = resolved.width()
        layoutParams.height = collapsedHeight
        clampPosition(viewport)
    }

    /**
     * Three spacing modes. Collapsed uses a 6dp rim with the header flush. A shown toolbar uses
     * 24dp padding and 20dp header side margins, so the header clears the corner handles. Hidden
     * chrome uses an even 14dp padding.
     */
    private fun applyContentInsets() {
        val params = header.layoutParams as? LinearLayout.LayoutParams ?: return
        when {
            collapsed -> {
                val edge = dp(COLLAPSED_PADDING_DP)
                contentColumn.setPadding(edge, 0, edge, edge)
                params.topMargin = edge
                params.marginStart = 0
                params.marginEnd = 0
            }
            chromeSelected -> {
                contentColumn.setPadding(
                    dp(PASSIVE_CONTENT_PADDING_DP + 10),
                    0,
                    dp(PASSIVE_CONTENT_PADDING_DP + 10),
                    dp(PASSIVE_CONTENT_PADDING_DP + 10),
                )
                params.topMargin = dp(PASSIVE_CONTENT_PADDING_DP + 10)
                params.marginStart = dp((PASSIVE_CONTENT_PADDING_DP + 6).coerceAtLeast(0))
                params.marginEnd = dp((PASSIVE_CONTENT_PADDING_DP + 6).coerceAtLeast(0))
            }
            else -> {
                val padding = dp(PASSIVE_CONTENT_PADDING_DP)
                contentColumn.setPadding(padding, padding, padding, padding)
                params.topMargin = 0
                params.marginStart = 0
                params.marginEnd = 0
            }
        }
        header.layoutParams = params
    }

    /**
     * Does nothing while collapsed, so collapsed captions stay hidden. An error shows both lines.
     * Otherwise TRANSLATION hides the original, ORIGINAL hides the translation, and BILINGUAL
     * shows both.
     */
    private fun applyDisplayMode() {
        if (collapsed) return
        captionColumn.visibility = View.VISIBLE
        if (showingError) {
            originalText.visibility = View.VISIBLE
            translationText.visibility = View.VISIBLE
            return
        }
        originalText.visibility = if (currentPreferences.displayMode == SubtitleDisplayMode.TRANSLATION) {
            View.GONE
        } else {
            View.VISIBLE
        }
        translationText.visibility = if (currentPreferences.displayMode == SubtitleDisplayMode.ORIGINAL) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    private fun applyCaptionOrder(order: CaptionDisplayOrder) {
        // The childCount check makes the first call from init fill the column even though the
        // order equals the initial value.
        if (captionColumn.childCount == 2 && currentCaptionOrder == order) return
        currentCaptionOrder = order
        captionColumn.removeAllViews()
        captionColumn.addView(
            textForRole(order.top),
            captionLayoutParams(),
        )
        captionColumn.addView(
            textForRole(order.bottom),
            captionLayoutParams(),
        )
    }

    private fun applyCaptionEmphasis(isFinal: Boolean) {
        val topText = textForRole(currentCaptionOrder.top)
        val bottomText = textForRole(currentCaptionOrder.bottom)
        topText.alpha = if (isFinal) 1f else 0.78f
        bottomText.alpha = if (isFinal) 0.84f else 0.62f

        when (currentPreferences.displayMode) {
            SubtitleDisplayMode.BILINGUAL -> Unit
            SubtitleDisplayMode.ORIGINAL -> originalText.alpha = if (isFinal) 1f else 0.78f
            SubtitleDisplayMode.TRANSLATION -> translationText.alpha = if (isFinal) 1f else 0.78f
        }
    }

    private fun textForRole(role: CaptionTextRole): TextView {
        return when (role) {
            CaptionTextRole.ORIGINAL -> originalText
            CaptionTextRole.TRANSLATION -> translationText
        }
    }

    /**
     * Equal weights split the caption height evenly between the two lines.
     */
    private fun captionLayoutParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        )

    /**
     * Prefers geometry stored for this viewport. Otherwise it uses the default size kept within
     * the minimum and the viewport, takes the position from the legacy store or its default within
     * the movement bounds, and saves the result in the current format. minWidth and minHeight are
     * capped at the viewport size, so coerceIn never gets a minimum above its maximum.
     */
    private fun restoreInitialGeometry(viewport: Rect) {
        geometryStore.load(viewport)?.let {
            applyGeometry(it, viewport)
            return
        }
        layoutParams.width = dp(DEFAULT_WIDTH_DP).coerceIn(minWidth(viewport), viewport.width())
        layoutParams.height = dp(DEFAULT_HEIGHT_DP).coerceIn(minHeight(viewport), viewport.height())
        val bounds = movementBounds(viewport)
        val legacy = legacyPositionStore.load() ?: OverlayPositionMath.DEFAULT
        val restored = OverlayPositionMath.restore(legacy, bounds)
        layoutParams.x = restored.first
        layoutParams.y = restored.second
        persistGeometry(viewport)
    }

    /**
     * Resolves normalized geometry into pixels with the current minimum sizes and copies it into
     * layoutParams. It does not save or push.
     */
    private fun applyGeometry(geometry: NormalizedOverlayGeometry, viewport: Rect) {
        val resolved = OverlayGeometryMath.restore(
            geometry = geometry,
            viewport = viewport,
            minWidth = minWidth(viewport),
            minHeight = minHeight(viewport),
        )
        layoutParams.x = resolved.left
        layoutParams.y = resolved.top
        layoutParams.width = resolved.width()
        layoutParams.height = resolved.height()
    }

    /**
     * The inverse of applyGeometry: converts the current pixel window into the normalized form for
     * the given viewport.
     */
    private fun currentGeometry(viewport: Rect): NormalizedOverlayGeometry =
        OverlayGeometryMath.normalize(
            x = layoutParams.x,
            y = layoutParams.y,
            width = layoutParams.width,
            height = layoutParams.height,
            viewport = viewport,
        )

    /**
     * A collapsed window saves only its position. A maximized one saves nothing, because its
     * full-viewport size would replace the manual size. The default argument measures the viewport
     * at call time.
     */
    private fun persistGeometry(viewport: Rect = safeViewport()) {
        if (collapsed) {
            persistCollapsedPosition(viewport)
            return
        }
        if (maximized) return
        manualGeometry = currentGeometry(viewport)
        geometryStore.save(viewport, manualGeometry!!)
    }

    /**
     * Resolves the expanded size, normalizes the collapsed bar's top-left with that size, and
     * copies only x and y into the base. The expanded width and height fractions are kept.
     */
    private fun persistCollapsedPosition(viewport: Rect) {
        val base = manualGeometry ?: geometryStore.load(viewport) ?: OverlayGeometryMath.DEFAULT
        // Only the position is taken from the collapsed window; the expanded size is kept.
        val expanded = OverlayGeometryMath.restore(
            geometry = base,
            viewport = viewport,
            minWidth = minWidth(viewport),
            minHeight = minHeight(viewport),
        )
        val current = OverlayGeometryMath.normalize(
            x = layoutParams.x,
            y = layoutParams.y,
            width = expanded.width(),
            height = expanded.height(),
            viewport = viewport,
        )
        val updated = base.copy(x = current.x, y = current.y)
        manualGeometry = updated
        geometryStore.save(viewport, updated)
    }

    /**
     * Moves the whole window with a finger. Positions are computed from the start of the gesture
     * using raw screen coordinates, so moving the window does not shift the reference point. For
     * example, with a slop of 24px a 10px move stays a tap, while a 30px move drags to startX+30,
     * kept within the movement bounds.
     */
    private fun installDragGesture(target: View) {
        var startRawX = 0f
        var startRawY = 0f
        var startX = 0
        var startY = 0
        var dragging = false
        var moved = false

        target.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    cancelChromeAutoHide()
                    startRawX = event.rawX
                    startRawY = event.rawY
                    startX = layoutParams.x
                    startY = layoutParams.y
                    dragging = false
                    moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - startRawX
                    val dy = event.rawY - startRawY
                    // Once past the slop, the gesture stays a drag even if the finger comes back
                    // near the start.
                    if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) dragging = true
                    if (dragging) {
                        val bounds = movementBounds()
                        val nextX = (startX + dx).roundToInt().coerceIn(bounds.minX, bounds.maxX)
                        val nextY = (startY + dy).roundToInt().coerceIn(bounds.minY, bounds.maxY)
                        // Skips the update when bounds clamping leaves the position unchanged, so
                        // no layout is pushed and moved stays false.
                        if (nextX != layoutParams.x || nextY != layoutParams.y) {
                            layoutParams.x = nextX
                            layoutParams.y = nextY
                            moved = true
                            leaveMaximizedMode()
                            updateLayout()
                            refreshSettingsAnchor()
                        }
                    }
                }
                // A moved window is saved. A touch that never passed the slop is a tap, so root's
                // click listener runs. A drag pinned at an edge does neither.
                MotionEvent.ACTION_UP -> {
                    if (moved) {
                        persistGeometry()
                    } else if (!dragging) {
                        target.performClick()
                    }
                    scheduleChromeAutoHide()
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (moved) persistGeometry()
                    scheduleChromeAutoHide()
                }
            }
            // Consuming every event keeps the whole gesture on root.
            true
        }
    }

    /**
     * Pauses the hide timer while a button is pressed and restarts it on release.
     */
    private fun installChromeInteractionGuard(target: View) {
        target.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> cancelChromeAutoHide()
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> scheduleChromeAutoHide()
            }
            false
        }
    }

    /**
     * Resizes from one handle. Deltas are always measured from the geometry at ACTION_DOWN, not
     * added up event by event, so rounding does not drift. OverlayGeometryMath.resize gets the
     * handle, viewport and minimum sizes.
     */
    private fun installResizeGesture(target: View, handle: OverlayResizeHandle) {
        var startRawX = 0f
        var startRawY = 0f
        // Placeholder until the first ACTION_DOWN replaces it.
        var startGeometry = OverlayPixelGeometry(left = 0, top = 0, width = 1, height = 1)
        var moved = false

        target.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    cancelChromeAutoHide()
                    startRawX = event.rawX
                    startRawY = event.rawY
                    startGeometry = OverlayPixelGeometry(
                        left = layoutParams.x,
                        top = layoutParams.y,
                        width = layoutParams.width,
                        height = layoutParams.height,
                    )
                    moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val viewport = safeViewport()
                    val resized = OverlayGeometryMath.resize(
                        start = startGeometry,
                        handle = handle,
                        deltaX = (event.rawX - startRawX).roundToInt(),
                        deltaY = (event.rawY - startRawY).roundToInt(),
                        viewport = OverlayViewport(viewport.left, viewport.top, viewport.right, viewport.bottom),
                        minWidth = minWidth(viewport),
                        minHeight = minHeight(viewport),
                    )
                    layoutParams.x = resized.left
                    layoutParams.y = resized.top
                    layoutParams.width = resized.width
                    layoutParams.height = resized.height
                    // Latches to true once any move event changes the geometry, so dragging back
                    // to the start still saves.
                    moved = moved || resized != startGeometry
                    if (moved) leaveMaximizedMode()
                    updateLayout()
                    refreshSettingsAnchor()
                }
                MotionEvent.ACTION_UP -> {
                    if (moved) persistGeometry()
                    scheduleChromeAutoHide()
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (moved) persistGeometry()
                    scheduleChromeAutoHide()
                }
            }
            true
        }
    }

    /**
     * Returns false while detached. It refreshes the chrome and then pushes layoutParams, and a
     * failed push is logged and reported as false.
     */
    private fun updateLayout(): Boolean {
        if (!attached) return false
        updateResponsiveControls()
        return try {
            windowManager.updateViewLayout(root, layoutParams)
            true
        } catch (e: Exception) {
            Log.e(TAG, "overlay updateViewLayout failed", e)
            false
        }
    }

    /**
     * overlayChromeVisibility decides, from collapsed and chromeSelected, which toolbar parts and
     * resize zones show. The content insets are then refreshed to match.
     */
    private fun updateResponsiveControls() {
        val chromeVisibility = overlayChromeVisibility(
            collapsed = collapsed,
            selected = chromeSelected,
        )
        header.visibility = chromeVisibility.toolbar.visibleOrGone()
        pauseButton.visibility = chromeVisibility.pause.visibleOrGone()
        collapseButton.visibility = chromeVisibility.collapse.visibleOrGone()
        settingsButton.visibility = chromeVisibility.settings.visibleOrGone()
        maximizeButton.visibility = chromeVisibility.maximize.visibleOrGone()
        closeButton.visibility = chromeVisibility.close.visibleOrGone()
        resizeHandles().forEach { handle ->
            handle.visibility = chromeVisibility.resizeHitZones.visibleOrGone()
        }
        applyContentInsets()
    }

    private fun resizeHandles(): List<View> = listOf(
        leftResizeHandle,
        topResizeHandle,
        rightResizeHandle,
        bottomResizeHandle,
        topLeftResizeHandle,
        topRightResizeHandle,
        bottomLeftResizeHandle,
        bottomRightResizeHandle,
    )

    /**
     * Only an open panel is moved, and it follows the current window rect and viewport.
     */
    private fun refreshSettingsAnchor() {
        if (settingsOverlay.isShown()) {
            settingsOverlay.updateAnchor(
                windowRect(),
                safeViewport(),
            )
        }
    }

    /**
     * Screen rect of the window built from layoutParams. right and bottom are x plus width and y
     * plus height.
     */
    private fun windowRect(): Rect = Rect(
        layoutParams.x,
        layoutParams.y,
        layoutParams.x + layoutParams.width,
        layoutParams.y + layoutParams.height,
    )

    /**
     * The top-left can range from the viewport origin to the point where the window touches the
     * far edge. For example, a 935px-wide window in a 0..1080 viewport has maxX 145. A window
     * wider than the viewport gets maxX equal to minX.
     */
    private fun movementBounds(viewport: Rect = safeViewport()): OverlayMovementBounds =
        OverlayMovementBounds(
            minX = viewport.left,
            minY = viewport.top,
            maxX = (viewport.right - layoutParams.width).coerceAtLeast(viewport.left),
            maxY = (viewport.bottom - layoutParams.height).coerceAtLeast(viewport.top),
        )

    private fun clampPosition(viewport: Rect) {
        val bounds = movementBounds(viewport)
        layoutParams.x = layoutParams.x.coerceIn(bounds.minX, bounds.maxX)
        layoutParams.y = layoutParams.y.coerceIn(bounds.minY, bounds.maxY)
    }

    /**
     * For example, at density 3, 240dp is 720px, and in a 600px-wide viewport the minimum becomes
     * 600.
     */
    private fun minWidth(viewport: Rect): Int = dp(MIN_WIDTH_DP).coerceAtMost(viewport.width())

    /**
     * The minimum comes from the display mode (bilingual during an error), the app font scale and
     * the system font scale, capped at the viewport height.
     */
    private fun minHeight(viewport: Rect): Int {
        val displayMode = if (showingError) SubtitleDisplayMode.BILINGUAL else currentPreferences.displayMode
        val minimumExpandedDp = minimumExpandedOverlayHeightDp(
            displayMode = displayMode,
            fontScale = currentPreferences.fontScale,
            systemFontScale = context.resources.configuration.fontScale,
        )
        return dp(minimumExpandedDp).coerceAtMost(viewport.height())
    }

    /**
     * Returns true only when it changed the height. Collapsed and maximized windows are skipped. y
     * is pulled up so the taller window fits. For example, with a 100..2000 viewport and a 500px
     * minimum, y 1800 becomes 1500.
     */
    private fun ensureMinimumExpandedHeight(viewport: Rect = safeViewport()): Boolean {
        if (collapsed || maximized) return false
        val minimumHeight = minHeight(viewport)
        if (layoutParams.height >= minimumHeight) return false
        layoutParams.height = minimumHeight
        layoutParams.y = layoutParams.y.coerceIn(
            viewport.top,
            (viewport.bottom - minimumHeight).coerceAtLeast(viewport.top),
        )
        return true
    }

    /**
     * On API 30 and later, uses the window bounds minus system-bar and cutout insets, ignoring
     * visibility, so hidden bars still reserve their space.
     */
    private fun safeViewport(): Rect {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            val bounds = metrics.bounds
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
            )
            return Rect(
                bounds.left + insets.left,
                bounds.top + insets.top,
                bounds.right - insets.right,
                bounds.bottom - insets.bottom,
            )
        }

        // Older releases: use the root insets, or the system bar dimensions while the view is detached.
        val metrics = context.resources.displayMetrics
        // Null while the view is detached, which is why the bar sizes are used then.
        val rootInsets = root.rootWindowInsets
        val left = rootInsets?.systemWindowInsetLeft ?: 0
        val top = rootInsets?.systemWindowInsetTop ?: systemDimension("status_bar_height")
        val right = rootInsets?.systemWindowInsetRight ?: 0
        val bottom = rootInsets?.systemWindowInsetBottom ?: systemDimension("navigation_bar_height")
        // coerceAtLeast keeps width and height at least one pixel.
        return Rect(
            left,
            top,
            (metrics.widthPixels - right).coerceAtLeast(left + 1),
            (metrics.heightPixels - bottom).coerceAtLeast(top + 1),
        )
    }

    /**
     * getIdentifier returns 0 when the resource does not exist, and that gives 0 here.
     */
    private fun systemDimension(name: String): Int {
        val identifier = context.resources.getIdentifier(name, "dimen", "android")
        return if (identifier == 0) 0 else context.resources.getDimensionPixelSize(identifier)
    }

    /**
     * Removes font padding and caps the text at 8 lines.
     */
    private fun textView(text: String, sizeSp: Float, color: Int) = TextView(context).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
        gravity = Gravity.CENTER_VERTICAL
        includeFontPadding = false
        maxLines = 8
    }

    /**
     * A 44dp header button built from a symbol and an accessibility label, with the inactive
     * rounded background.
     */
    private fun control(symbol: String, label: String) = TextView(context).apply {
        text = symbol
        textSize = 18f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        contentDescription = label
        background = controlBackground(active = false)
        isClickable = true
        isFocusable = true
    }

    /**
     * A touch strip with a thin centered bar, 2dp by 72dp, tall on the left and right edges and
     * wide on the top and bottom edges.
     */
    private fun edgeResizeHandle(verticalEdge: Boolean, description: String): FrameLayout =
        FrameLayout(context).apply {
            contentDescription = description
            isClickable = true
            isFocusable = true
            addView(
                resizeIndicator(),
                FrameLayout.LayoutParams(
                    if (verticalEdge) dp(EDGE_INDICATOR_THICKNESS_DP) else dp(EDGE_INDICATOR_LENGTH_DP),
                    if (verticalEdge) dp(EDGE_INDICATOR_LENGTH_DP) else dp(EDGE_INDICATOR_THICKNESS_DP),
                    Gravity.CENTER,
                ),
            )
        }

    /**
     * Corner touch squares have no indicator view, only a label and click focus.
     */
    private fun cornerResizeHandle(horizontalGravity: Int, verticalGravity: Int, description: String): FrameLayout =
        FrameLayout(context).apply {
            contentDescription = description
            isClickable = true
            isFocusable = true
            foregroundGravity = horizontalGravity or verticalGravity
        }

    private fun resizeIndicator(): View = View(context).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(2).toFloat()
            setColor(Color.argb(220, 255, 255, 255))
        }
    }

    /**
     * Rounded 9dp background, tinted when active and transparent otherwise. The settings button
     * uses it to show that the panel is open.
     */
    private fun controlBackground(active: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(9).toFloat()
        setColor(
            if (active) {
                Color.argb(150, 139, 92, 246)
            } else {
                Color.TRANSPARENT
            },
        )
    }

    /**
     * For example, at density 2.75, dp(44) is 121px.
     */
    private fun dp(value: Int): Int = (value * density).roundToInt()

    private fun Boolean.visibleOrGone() = if (this) View.VISIBLE else View.GONE

    /**
     * Sizes are in dp and go through dp(). CHROME_AUTO_HIDE_MS is the 4-second toolbar delay in
     * milliseconds.
     */
    companion object {
        private const val TAG = "HaloCaptureOverlay"
        private const val DEFAULT_WIDTH_DP = 340
        private const val DEFAULT_HEIGHT_DP = 172
        private const val MIN_WIDTH_DP = 240
        private const val COLLAPSED_HEIGHT_DP = 56
        private const val COLLAPSED_PADDING_DP = 6
        private const val EDGE_TOUCH_DP = 24
        private const val CORNER_TOUCH_DP = 44
        private const val EDGE_INDICATOR_LENGTH_DP = 72
        private const val EDGE_INDICATOR_THICKNESS_DP = 2
        private const val PASSIVE_CONTENT_PADDING_DP = 14
        private const val CHROME_AUTO_HIDE_MS = 4_000L
    }
}

/*
 * Maps the overlay's collapsed and selected flags to a fixed set of seven chrome visibility flags,
 * testing collapsed first.
 */
/** Collapsed takes precedence over selected. */
internal fun overlayChromeVisibility(
    collapsed: Boolean,
    selected: Boolean,
): OverlayChromeVisibility =
    when {
        // Reached whenever collapsed is true, whatever selected is.
        collapsed ->
            OverlayChromeVisibility(
                true,
                false,
                true,
                false,
                false,
                true,
                false,
            )
        // Only reached when not collapsed; if neither flag holds, every flag is false.
        selected ->
            OverlayChromeVisibility(
                true,
                false,
                false,
                true,
                true,
                true,
                true,
            )
        else ->
            OverlayChromeVisibility(
                false,
                false,
                false,
                false,
                false,
                false,
                false,
            )
    }
