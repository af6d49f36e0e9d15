package eu.lorvitro.launch

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import eu.lorvitro.data.BlockerPreferences

/**
 * The launch hold drawn over the screen while a marked app waits behind its countdown, added by
 * the accessibility service as an accessibility overlay window. A soft-list app shows the running
 * countdown; a hard target first asks for [LaunchConfirm.HARD_ENTRY_PHRASE] and shows the
 * countdown once the service has armed it. The view reads the pending countdown from prefs and
 * refreshes itself while showing.
 */
class TargetLaunchCountdownOverlayManager(private val service: AccessibilityService) {

    private val prefs = BlockerPreferences(service)
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val handler = Handler(Looper.getMainLooper())

    private var root: View? = null
    private lateinit var titleText: TextView
    private lateinit var statusText: TextView
    private lateinit var phraseInput: EditText

    private var packageName: String? = null
    private var limitedToSoftList = false
    private var onCancelCountdown: () -> Unit = {}
    private var onBypassRemainingTime: () -> Unit = {}
    private var onHardPhraseEntered: () -> Unit = {}
    private var bypassRequested = false

    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (root == null) return
            refresh()
            if (root != null) handler.postDelayed(this, REFRESH_MS)
        }
    }

    fun isShowing(): Boolean = root != null

    /**
     * Showing again while already up only swaps the package and callbacks. [onHardPhraseEntered]
     * runs when the hard-entry phrase is typed, [onBypassRemainingTime] when a running countdown
     * is down to its last [TargetLaunchDelay.GRANT_REMAINING_MS], and [onCancelCountdown] on
     * Cancel.
     */
    fun show(
        packageName: String,
        limitedToSoftList: Boolean,
        onCancelCountdown: () -> Unit,
        onBypassRemainingTime: () -> Unit,
        onHardPhraseEntered: () -> Unit
    ) {
        val packageChanged = this.packageName != packageName
        if (packageChanged) bypassRequested = false
        this.packageName = packageName
        this.limitedToSoftList = limitedToSoftList
        this.onCancelCountdown = onCancelCountdown
        this.onBypassRemainingTime = onBypassRemainingTime
        this.onHardPhraseEntered = onHardPhraseEntered
        if (root == null) {
            val view = buildView()
            try {
                windowManager.addView(view, layoutParams())
                root = view
            } catch (e: Exception) {
                Log.e(TAG, "Failed to add countdown overlay", e)
                this.packageName = null
                return
            }
        }
        if (packageChanged) {
            titleText.text = appLabel(packageName)
            phraseInput.setText("")
        }
        handler.removeCallbacks(refreshRunnable)
        refresh()
        handler.postDelayed(refreshRunnable, REFRESH_MS)
    }

    fun hide() {
        handler.removeCallbacks(refreshRunnable)
        val view = root ?: return
        root = null
        packageName = null
        bypassRequested = false
        try {
            windowManager.removeView(view)
        } catch (e: Exception) {
            Log.w(TAG, "Countdown overlay already removed", e)
        }
    }

    private fun refresh() {
        val pkg = packageName ?: return
        val awaitingPhrase = !limitedToSoftList && TargetLaunchDelay.isAwaitingHardPhrase(prefs, pkg)
        phraseInput.visibility = if (awaitingPhrase) View.VISIBLE else View.GONE
        if (awaitingPhrase) {
            val seconds = prefs.pendingCountdownDurationMs / BlockerPreferences.MS_PER_SECOND
            statusText.text = "Type \"${LaunchConfirm.HARD_ENTRY_PHRASE}\" to start the ${seconds}s hold."
            return
        }
        val remaining = TargetLaunchDelay.remainingCountdownMs(prefs)
        // Rounded up, so the last second shows as 1s rather than 0s.
        statusText.text = "Opens in ${(remaining + 999L) / BlockerPreferences.MS_PER_SECOND}s"
        val running = prefs.pendingCountdownPackage == pkg && prefs.pendingCountdownStartMs > 0L
        if (running && remaining <= TargetLaunchDelay.GRANT_REMAINING_MS && !bypassRequested) {
            bypassRequested = true
            onBypassRemainingTime()
        }
    }

    private fun onPhraseChanged(text: String) {
        val pkg = packageName ?: return
        if (!text.trim().equals(LaunchConfirm.HARD_ENTRY_PHRASE, ignoreCase = true)) return
        if (!TargetLaunchDelay.isAwaitingHardPhrase(prefs, pkg)) return
        service.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(phraseInput.windowToken, 0)
        onHardPhraseEntered()
        if (root != null) refresh()
    }

    private fun buildView(): View {
        val context = service
        titleText = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            gravity = Gravity.CENTER
        }
        statusText = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, dp(16))
        }
        phraseInput = EditText(context).apply {
            hint = LaunchConfirm.HARD_ENTRY_PHRASE
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            isSingleLine = true
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) = onPhraseChanged(s?.toString().orEmpty())
            })
        }
        val cancel = Button(context).apply {
            text = "Cancel"
            setOnClickListener { onCancelCountdown() }
        }
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(32), dp(32), dp(32), dp(32))
            addView(titleText)
            addView(statusText)
            addView(phraseInput, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(cancel)
        }
        return FrameLayout(context).apply {
            setBackgroundColor(BACKGROUND)
            // Touches anywhere on the hold are taken by it, so nothing behind can be used.
            isClickable = true
            addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    /** Focusable, so the phrase can be typed; the hold covers the whole screen. */
    private fun layoutParams() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    ).apply {
        title = "TargetLaunchCountdown"
    }

    private fun appLabel(packageName: String): String = try {
        val pm = service.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (_: PackageManager.NameNotFoundException) {
        packageName
    }

    private fun dp(value: Int): Int = (value * service.resources.displayMetrics.density).toInt()

    companion object {
        private const val TAG = "TargetLaunchCountdown"
        private const val REFRESH_MS = 250L
        private const val BACKGROUND = 0xF0101010.toInt()
    }
}
