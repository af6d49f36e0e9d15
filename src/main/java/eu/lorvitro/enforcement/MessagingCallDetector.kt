/*
 * Decides whether a messaging app in front is in a call. It first checks the given class name for
 * call-screen fragments, then scans the active window's node tree for call phrases. The recursive
 * walk collects node texts and content descriptions into a capped list, which isActiveCall joins
 * into one lowercase string and searches.
 */
package eu.lorvitro.enforcement

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Detects in-progress calls in messaging apps.
 */
object MessagingCallDetector {

    /**
     * Matched case-insensitively anywhere in the class name; one hit returns true without touching
     * the window tree.
     */
    private val callClassFragments = listOf(
        "Voip",
        "VoiceCall",
        "VideoCall",
        "GroupCall",
        "CallActivity",
        "InCall",
        "calling.ui",
        "CallLink"
    )

    /**
     * Kept lowercase because they are searched in lowercased text; both the single ellipsis
     * character and three dots are listed.
     */
    private val callTextSignals = listOf(
        "incoming voice call",
        "incoming video call",
        "incoming call",
        "incoming group call",
        "ongoing voice call",
        "ongoing video call",
        "ongoing call",
        "ongoing group call",
        "swipe up to accept",
        "decline call",
        "return to call",
        "tap to return to call",
        "end call",
        "calling…",
        "calling...",
        "ringing"
    )

    fun isActiveCall(
        service: AccessibilityService,
        packageName: String,
        className: String? = null
    ): Boolean {
        if (className != null && callClassFragments.any { className.contains(it, ignoreCase = true) }) {
            return true
        }

        // No window, or a window owned by another package, yields false; the root is recycled on
        // every exit path.
        val root = service.rootInActiveWindow ?: return false
        if (root.packageName?.toString() != packageName) {
            root.recycle()
            return false
        }

        try {
            val texts = mutableListOf<String>()
            collectVisibleTexts(root, texts)
            // Joining with spaces lets a phrase span nodes, e.g. separate "End" and "call" labels
            // become "end call" and match.
            val blob = texts.joinToString(" ") { it.trim().lowercase() }
            return callTextSignals.any { blob.contains(it) }
        } finally {
            root.recycle()
        }
    }

    private fun collectVisibleTexts(node: AccessibilityNodeInfo, texts: MutableList<String>, depth: Int = 0) {
        // Limits are checked on entry, bounding work on deep or crowded trees; strings longer than
        // 120 characters are skipped.
        if (texts.size >= 64 || depth > 16) return
        node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() && it.length <= 120 }?.let { texts.add(it) }
        node.contentDescription?.toString()?.trim()?.takeIf { it.isNotEmpty() && it.length <= 120 }?.let { texts.add(it) }
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            try {
                collectVisibleTexts(child, texts, depth + 1)
            } finally {
                // Each child is recycled after its subtree is walked, even if the walk throws.
                child.recycle()
            }
        }
    }
}
