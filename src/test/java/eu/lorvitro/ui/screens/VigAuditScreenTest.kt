/*
 * Robolectric Compose tests for VigAuditScreen. One test records a countdown cancel and checks
 * that it appears in the lifetime detail dialog. The other opens each card and metric row in turn
 * and checks that its dialog shows the expected text and then closes. No other activity is
 * recorded, so every count seen is 0 apart from that one cancel. Labels are taken from
 * VigAudit.summary, so the screen and the test share one source for them.
 */
package eu.lorvitro.ui.screens

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.stats.VigAudit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VigAuditScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private val prefs = BlockerPreferences(RuntimeEnvironment.getApplication())

    /**
     * Matches only nodes under a dialog, so the same text on the screen behind cannot satisfy the
     * check.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** Opens the dialog from [node], checks its texts and closes it. */
    private fun openDetail(node: SemanticsNodeInteraction, vararg texts: String) {
        node.performScrollTo().performClick()
        texts.forEach { inDialog(it).assertExists() }
        // Closing and then asserting that no dialog exists leaves the screen clean for the next
        // openDetail call.
        inDialog("Close").performClick()
        compose.onNode(isDialog()).assertDoesNotExist()
    }

    @Test
    fun recordedCountdownCancel_showsInCountdownReversalDetail() {
        // Recorded before setContent, so the first composition already includes the cancel.
        VigAudit.recordCountdownCancel(prefs)
        compose.setContent { VigAuditScreen(onBack = {}) }
        // All time, so the vig-day's 6 AM start can't put the cancel into last week.
        compose.onNodeWithText("LIFETIME").performClick()
        // One cancel still yields 0 discipline points in the lifetime header.
        compose.onNodeWithText("All time · 0 discipline points").assertExists()

        // onFirst is needed because this label matches more than one node.
        compose.onAllNodesWithText("Countdown reversals").onFirst().performScrollTo().performClick()
        inDialog("All time total: 1").assertExists()
        inDialog("Countdown reversals: 1").assertExists()
        inDialog("By year:").assertExists()
    }

    @Test
    fun eachCardAndListRow_opensItsDetail() {
        compose.setContent { VigAuditScreen(onBack = {}) }
        // Computes the week summary from the same prefs the screen uses, giving the headline text
        // and metric labels to look for.
        val summary = VigAudit.summary(prefs, VigAudit.Period.WEEK)

        openDetail(compose.onNodeWithText(summary.headline), "Discipline points")
        // The chart cards open the chart details, which end in the per-bucket lines.
        val noActivity = "No activity in this window."
        openDetail(compose.onNodeWithText("Clean getaways"), "Clean getaways", noActivity)
        openDetail(compose.onAllNodesWithText("Countdown reversals").onFirst(), "Countdown reversals", noActivity)
        openDetail(compose.onAllNodesWithText("Collection blocks").onFirst(), "Collection blocks", noActivity)
        // onLast takes the last node with the label, since the same text can also appear earlier
        // on the screen.
        summary.metrics.forEach { metric ->
            openDetail(compose.onAllNodesWithText(metric.label).onLast(), metric.label, "This week total: 0")
        }
    }
}
