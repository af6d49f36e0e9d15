/*
 * Intent extra keys shared between senders and MainActivity; both ends must use the same strings.
 * GoldenPassController fills the pass-ended set.
 */
package eu.lorvitro.launch

object BlockerIntents {
    const val EXTRA_BYPASS_BLOCKED_PACKAGE = "bypass_blocked_package"
    const val EXTRA_BYPASS_HINT_AT_MS = "bypass_hint_at_ms"
    const val EXTRA_PASS_ENDED = "pass_ended"
    const val EXTRA_PASS_ENDED_AT_MS = "pass_ended_at_ms"
    const val EXTRA_PASSES_REMAINING = "passes_remaining"
    const val EXTRA_PASS_LOCKOUT_MS = "pass_lockout_ms"
    const val EXTRA_NAVIGATE_HOME = "navigate_home"
    const val EXTRA_TOAST_MESSAGE = "toast_message"
}
