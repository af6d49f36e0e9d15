/*
 * Keeps a time-based debt as an itemized list of charges, stored as JSON in BlockerPreferences.
 * The amount still owed is held in one of two ways: as an absolute end time in penaltyEndMs while
 * collection runs, or as a frozen remainder in collectionPausedRemainingMs while it is suspended.
 * addCharge appends an item and extends whichever form is in use, and suspendForPass and
 * resumeCollection move the remainder between the two fields. Display code works out each line's
 * state by applying the time served to items oldest first. Every outstandingMs call first folds a
 * legacy golden-pass lockout into the ledger, so even reads can write prefs.
 */
package eu.lorvitro.data

import eu.lorvitro.stats.VigAudit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Itemized collection debt: each charge keeps its principal and vig share.
 */
object CollectionLedger {

    data class LineItem(
        val label: String,
        val principalMs: Long,
        val vigMs: Long,
    ) {
        val totalMs: Long get() = principalMs + vigMs
    }

    enum class LineStatus { PAID, PARTIAL, OUTSTANDING }

    data class LineDisplay(
        val label: String,
        val principalMs: Long,
        val vigMs: Long,
        val status: LineStatus,
        val paidPercent: Int = 0,
    )

    fun outstandingMs(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Long {
        /**
         * Runs before anything is read, so this getter may append a charge or move penaltyEndMs as
         * a side effect.
         */
        migrateLegacyPostPassLockoutIfNeeded(prefs, nowMs)
        /**
         * A future end time takes precedence; otherwise the paused remainder is returned, clamped
         * so a negative stored value reads as zero.
         */
        return when {
            prefs.penaltyEndMs > nowMs -> prefs.penaltyEndMs - nowMs
            else -> prefs.collectionPausedRemainingMs.coerceAtLeast(0L)
        }
    }

    fun isCollecting(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Boolean =
        prefs.penaltyEndMs > nowMs

    fun hasOutstanding(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Boolean =
        outstandingMs(prefs, nowMs) > 0L

    fun poolTotalMs(prefs: BlockerPreferences): Long =
        readItems(prefs).sumOf { it.totalMs }

    fun servedMs(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Long {
        val total = poolTotalMs(prefs)
        if (total <= 0L) return 0L
        // Clamped so an outstanding time larger than the pool gives 0 rather than a negative
        // served value.
        return (total - outstandingMs(prefs, nowMs)).coerceIn(0L, total)
    }

    fun lineDisplays(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): List<LineDisplay> =
        computeLineDisplays(readItems(prefs), outstandingMs(prefs, nowMs))

    fun activeChargeLabel(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): String? =
        lineDisplays(prefs, nowMs).firstOrNull { it.status != LineStatus.PAID }?.label

    /** Oldest items paid first — partial applies to the last touched line only. */
    fun computeLineDisplays(items: List<LineItem>, remainingMs: Long): List<LineDisplay> {
        if (items.isEmpty()) return emptyList()
        val total = items.sumOf { it.totalMs }
        // Example: totals 60, 30 and 30 with 50 remaining give served 70. The first line is PAID
        // (leaving 10), the second is PARTIAL at 10*100/30 = 33%, and the third is OUTSTANDING.
        var served = (total - remainingMs).coerceIn(0L, total)
        return items.map { item ->
            when {
                served >= item.totalMs -> {
                    served -= item.totalMs
                    LineDisplay(item.label, item.principalMs, item.vigMs, LineStatus.PAID)
                }
                served > 0L -> {
                    // Clamped to 1..99 so a tiny amount served still shows progress, and a partial
                    // line never reads 100%.
                    val pct = ((100L * served) / item.totalMs).toInt().coerceIn(1, 99)
                    // Only one line can be partial; zeroing here makes every later line
                    // OUTSTANDING.
                    served = 0L
                    LineDisplay(item.label, item.principalMs, item.vigMs, LineStatus.PARTIAL, pct)
                }
                else -> LineDisplay(item.label, item.principalMs, item.vigMs, LineStatus.OUTSTANDING)
            }
        }
    }

    fun addCharge(
        prefs: BlockerPreferences,
        label: String,
        principalMs: Long,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // A zero or negative principal adds no item and leaves the outstanding time unchanged.
        if (principalMs <= 0L) return
        val repayment = BlockerState.repaymentMs(prefs, principalMs)
        // vig is the surcharge above principal that repaymentMs adds, floored at zero; the full
        // repayment is what extends the debt.
        val vig = (repayment - principalMs).coerceAtLeast(0L)
        appendItem(prefs, LineItem(label, principalMs, vig))
        extendOutstanding(prefs, repayment, nowMs)
        // Only this exact label is recorded in the audit.
        if (label == "The tab") {
            VigAudit.recordTabCollection(prefs, nowMs)
        }
    }

    fun addPostPassCharge(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        // The count is read before normalizeDayQuota, which zeroes it once the pass outlasts its
        // quota day.
        val passNum = prefs.goldenPassPassesUsedToday
        val principal = GoldenPass.postPassPrincipalMs(prefs, nowMs)
        if (principal <= 0L) return
        GoldenPass.normalizeDayQuota(prefs, nowMs)
        addCharge(prefs, "Pass $passNum", principal, nowMs)
    }

    fun suspendForPass(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        migrateLegacyPostPassLockoutIfNeeded(prefs, nowMs)
        val remaining = outstandingMs(prefs, nowMs)
        // Freezes what is currently owed; zeroing penaltyEndMs makes isCollecting false until
        // resumeCollection.
        prefs.collectionPausedRemainingMs = remaining
        prefs.penaltyEndMs = 0L
    }

    fun resumeCollection(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        val remaining = prefs.collectionPausedRemainingMs
        // Cleared before the early return, so a zero or negative remainder is discarded rather
        // than resumed.
        prefs.collectionPausedRemainingMs = 0L
        if (remaining <= 0L) return
        prefs.penaltyEndMs = nowMs + remaining
    }

    fun completeIfExpired(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Boolean {
        // The range starts at 1 because 0 means no collection is running.
        if (prefs.penaltyEndMs in 1..nowMs) {
            clearAll(prefs)
            VigAudit.recordCollectionCompleted(prefs, nowMs)
            return true
        }
        return false
    }

    fun clearAll(prefs: BlockerPreferences) {
        prefs.penaltyEndMs = 0L
        prefs.collectionPausedRemainingMs = 0L
        prefs.collectionLedgerJson = "[]"
        prefs.goldenPassLockoutEndMs = 0L
        prefs.goldenPassLockoutDurationMs = 0L
    }

    private fun extendOutstanding(prefs: BlockerPreferences, addedMs: Long, nowMs: Long) {
        // outstandingMs counts either form of the debt, so new time adds to whatever is already
        // owed.
        val next = outstandingMs(prefs, nowMs) + addedMs
        // While a pass is active, the debt grows as a paused remainder instead of counting down.
        if (GoldenPass.isActive(prefs, nowMs)) {
            prefs.collectionPausedRemainingMs = next
            prefs.penaltyEndMs = 0L
        } else {
            prefs.collectionPausedRemainingMs = 0L
            prefs.penaltyEndMs = nowMs + next
        }
    }

    private fun appendItem(prefs: BlockerPreferences, item: LineItem) {
        val items = readItems(prefs).toMutableList()
        items.add(item)
        writeItems(prefs, items)
    }

    private fun readItems(prefs: BlockerPreferences): List<LineItem> {
        val raw = prefs.collectionLedgerJson
        if (raw.isBlank() || raw == "[]") return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        LineItem(
                            label = o.getString("label"),
                            principalMs = o.getLong("principalMs"),
                            vigMs = o.getLong("vigMs"),
                        ),
                    )
                }
            }
        } catch (_: Exception) {
            // Any malformed entry makes the whole ledger read as empty, and the next appendItem
            // then stores only the new item.
            emptyList()
        }
    }

    private fun writeItems(prefs: BlockerPreferences, items: List<LineItem>) {
        prefs.collectionLedgerJson = JSONArray().apply {
            items.forEach { item ->
                put(
                    JSONObject()
                        .put("label", item.label)
                        .put("principalMs", item.principalMs)
                        .put("vigMs", item.vigMs),
                )
            }
        }.toString()
    }

    private fun migrateLegacyPostPassLockoutIfNeeded(prefs: BlockerPreferences, nowMs: Long) {
        val legacyEnd = prefs.goldenPassLockoutEndMs
        // An expired or absent legacy lockout only has its fields cleared.
        if (legacyEnd <= nowMs) {
            if (legacyEnd > 0L) {
                prefs.goldenPassLockoutEndMs = 0L
                prefs.goldenPassLockoutDurationMs = 0L
            }
            return
        }
        val remaining = legacyEnd - nowMs
        // Uses the recorded duration, but never less than the time still left.
        val principal = prefs.goldenPassLockoutDurationMs.coerceAtLeast(remaining)
        // Zeroed before the charge, whose outstandingMs would otherwise migrate again.
        prefs.goldenPassLockoutEndMs = 0L
        prefs.goldenPassLockoutDurationMs = 0L
        // An empty ledger gets a real charge with vig. Otherwise no item is added, and the end
        // time becomes the larger of the current debt and the lockout remainder rather than their
        // sum (10 min owed, 25 left gives now+25 min).
        if (readItems(prefs).isEmpty()) {
            addCharge(prefs, "Pass collection", principal, nowMs)
        } else {
            prefs.penaltyEndMs = nowMs + outstandingMs(prefs, nowMs).coerceAtLeast(remaining)
        }
    }
}
