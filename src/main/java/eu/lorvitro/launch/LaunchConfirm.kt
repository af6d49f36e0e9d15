/*
 * Phrases the user must type to confirm launch, window and pass actions.
 */
package eu.lorvitro.launch

object LaunchConfirm {
    const val END_WINDOW_PHRASE = "close the window"
    const val HARD_ENTRY_PHRASE = "open it"
    const val LOCK_IN_WINDOW_PHRASE = "lock in the window"
    const val GOLDEN_PASS_PHRASE = "get a pass"
}
