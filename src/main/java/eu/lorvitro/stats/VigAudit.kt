/*
 * Keeps a per-day tally of blocker self-control events and turns it into summaries, per-stat
 * detail screens and charts. Each record call maps a timestamp to a vig-day start, reads that
 * day's DayBucket from one JSON object held in prefs.vigAuditJson, bumps one counter and writes
 * the whole object back. Countdown cancels and collection completions also start a WalkAwayTracker
 * watch; the two walk-away counters are bumped by their own record calls. Read paths load every
 * bucket once, sum those inside the requested week, month, year or lifetime window, and build
 * chart points per day, month or year. WEEK and MONTH windows look up keys at 06:00 local on each
 * date, so they only find buckets whose key from GoldenPass.dayStartMs equals that exact instant.
 */
package eu.lorvitro.stats

import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.GoldenPass
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import org.json.JSONObject

/** Persists and summarizes blocker self-control stats (walk-aways, holds, collection ledger). */
object VigAudit {

    /** No marked-app opens for this long after cancel or completion → clean getaway. */
    const val WALK_AWAY_MS = 10 * 60_000L

    const val CELEBRATION_EMOJI = "🎉"

    /**
     * isCelebrationStat checks membership here. Only these three kinds can set celebrate on a
     * Metric or StatDetail, and only when their value is above zero.
     */
    private val CELEBRATION_KINDS = setOf(
        StatKind.COLLECTIONS_CLEARED,
        StatKind.GETAWAYS_AFTER_CANCEL,
        StatKind.GETAWAYS_AFTER_COLLECTION
    )

    enum class Period { WEEK, MONTH, YEAR, LIFETIME }

    /**
     * Mutable counters for one vig-day, stored as one JSON object under the decimal string of that
     * day's start in epoch milliseconds. mutateBucket changes the fields in place. The plus
     * operator builds fresh instances for window totals, so merging never touches stored buckets.
     */
    data class DayBucket(
        var countdownCancels: Int = 0,
        var countdownsCompleted: Int = 0,
        var collectionBlocks: Int = 0,
        var collectionsCompleted: Int = 0,
        var walkAwaysAfterCountdown: Int = 0,
        var walkAwaysAfterCollection: Int = 0,
        var unusedPasses: Int = 0,
        var passesUsed: Int = 0,
        var tabCollections: Int = 0,
        var rebootTolls: Int = 0
    ) {
        /**
         * Sums both getaway sources. For example, 2 after countdown plus 1 after collection gives
         * 3. This sum drives the summary chart and the headline thresholds.
         */
        val walkAwaysTotal: Int get() = walkAwaysAfterCountdown + walkAwaysAfterCollection
        /**
         * Only restraint counts here: countdownCancels, collectionBlocks, passesUsed,
         * tabCollections and rebootTolls are left out. For example, 3 walk-aways + 2 unused passes
         * + 1 collection cleared + 4 holds served gives 10.
         */
        val totalDisciplineScore: Int
            get() = walkAwaysTotal + unusedPasses + collectionsCompleted + countdownsCompleted
    }

    data class Metric(
        val kind: StatKind,
        val label: String,
        val value: Int,
        val detail: String,
        val celebrate: Boolean = false
    )

    enum class StatKind {
        DISCIPLINE_SCORE,
        CHART_CLEAN_GETAWAYS,
        CHART_COUNTDOWN_REVERSALS,
        CHART_COLLECTION_BLOCKS,
        COUNTDOWN_REVERSALS,
        HOLDS_SERVED,
        COLLECTION_BLOCKS,
        COLLECTIONS_CLEARED,
        GETAWAYS_AFTER_CANCEL,
        GETAWAYS_AFTER_COLLECTION,
        PASSES_UNUSED,
        PASSES_BURNED,
        TAB_COLLECTIONS,
        REBOOT_TOLLS
    }

    data class ChartPoint(
        val label: String,
        val value: Int
    )

    data class Summary(
        val period: Period,
        val headline: String,
        val subline: String,
        val metrics: List<Metric>,
        val chartTitle: String,
        val chartPoints: List<ChartPoint>,
        val disciplineScore: Int
    )

    data class StatDetail(
        val kind: StatKind,
        val title: String,
        val valueText: String,
        val explanation: String,
        val breakdown: List<String>,
        val celebrate: Boolean = false
    )

    /**
     * Returns false for zero or negative values even for celebration kinds. For example,
     * COLLECTIONS_CLEARED with 0 does not celebrate, while GETAWAYS_AFTER_CANCEL with 1 does.
     */
    fun isCelebrationStat(kind: StatKind, value: Int): Boolean =
        value > 0 && kind in CELEBRATION_KINDS

    /**
     * Counts the cancel in today's bucket first, then opens the getaway watch from the same nowMs.
     * The watch window is measured from the moment the cancel was logged.
     */
    fun recordCountdownCancel(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        mutateBucketNow(prefs, nowMs) { it.countdownCancels++ }
        WalkAwayTracker.startCountdownCancelWatch(prefs, nowMs)
    }

    fun recordCountdownCompleted(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        mutateBucketNow(prefs, nowMs) { it.countdownsCompleted++ }
    }

    /**
     * Records a block only; it does not start a watch and adds no discipline points.
     */
    fun recordCollectionBlock(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        mutateBucketNow(prefs, nowMs) { it.collectionBlocks++ }
    }

    /**
     * Counts the cleared collection, then starts the post-collection watch from the same instant.
     */
    fun recordCollectionCompleted(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        mutateBucketNow(prefs, nowMs) { it.collectionsCompleted++ }
        WalkAwayTracker.startPostCollectionWatch(prefs, nowMs)
    }

    /**
     * Bucketed by nowMs at the moment the getaway is credited. A watch begun late on one vig-day
     * can therefore land in the next day's bucket.
     */
    fun recordWalkAwayAfterCountdown(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        mutateBucketNow(prefs, nowMs) { it.walkAwaysAfterCountdown++ }
    }

    fun recordWalkAwayAfterCollection(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        mutateBucketNow(prefs, nowMs) { it.walkAwaysAfterCollection++ }
    }

    fun recordPassUsed(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        mutateBucketNow(prefs, nowMs) { it.passesUsed++ }
    }

    /**
     * Unlike the other record calls, this writes to the bucket of the given day start rather than
     * the current one, so a day being closed gets its own credit. A count of zero or less is
     * ignored, so nothing is written.
     */
    fun recordUnusedPasses(prefs: BlockerPreferences, count: Int, dayStartMs: Long) {
        if (count <= 0) return
        mutateBucket(prefs, dayStartMs) { it.unusedPasses += count }
    }

    fun recordTabCollection(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        mutateBucketNow(prefs, nowMs) { it.tabCollections++ }
    }

    fun recordRebootToll(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        mutateBucketNow(prefs, nowMs) { it.rebootTolls++ }
    }

    /**
     * Credits leftover passes to the previous vig-day once the current one has moved on. It
     * returns early when no pass day has been stored yet (0 or negative) or when the stored day is
     * still today. For example, passesPerDay 3 with 1 used gives 2 unused added to lastDayStart's
     * bucket; more used than allowed clamps to 0, which recordUnusedPasses then ignores.
     */
    fun closeOutDayIfNeeded(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        val today = GoldenPass.dayStartMs(nowMs)
        val lastDayStart = prefs.goldenPassPassDayStartMs
        if (lastDayStart <= 0L || lastDayStart == today) return
        val unused = (prefs.passesPerDay - prefs.goldenPassPassesUsedToday).coerceAtLeast(0)
        recordUnusedPasses(prefs, unused, lastDayStart)
    }

    /**
     * Passes marked-app launches to the tracker, which is where an open watch is cleared.
     */
    fun onMarkedAppForeground(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        WalkAwayTracker.onMarkedAppForeground(prefs, nowMs)
    }

    /**
     * Lets the tracker check elapsed time on its open watches against nowMs.
     */
    fun tickWalkAway(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        WalkAwayTracker.tick(prefs, nowMs)
    }

    /**
     * The window total feeds headline, subline, metrics and score. The chart is rebuilt from the
     * unmerged buckets with walkAwaysTotal as the fixed series, whatever the period.
     */
    fun summary(
        prefs: BlockerPreferences,
        period: Period,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Summary {
        // Read once and shared by the merge and the chart, so both see the same snapshot of stored
        // data.
        val buckets = readAllBuckets(prefs)
        val merged = mergeBuckets(buckets, period, nowMs, zone)
        return Summary(
            period = period,
            headline = headlineFor(merged, period),
            subline = sublineFor(merged, period),
            metrics = metricsFor(merged),
            chartTitle = "Clean getaways",
            chartPoints = chartPointsFor(buckets, period, nowMs, zone) { it.walkAwaysTotal },
            disciplineScore = merged.totalDisciplineScore
        )
    }

    /**
     * Builds the same per-period chart as summary, but with any counter chosen by the caller's
     * selector.
     */
    fun chartForMetric(
        prefs: BlockerPreferences,
        period: Period,
        selector: (DayBucket) -> Int,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): List<ChartPoint> =
        chartPointsFor(readAllBuckets(prefs), period, nowMs, zone, selector)

    /**
     * Builds the drill-down screen for one StatKind. The when covers every enum constant, so
     * adding a StatKind forces a new branch here.
     */
    fun detail(
        prefs: BlockerPreferences,
        period: Period,
        kind: StatKind,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): StatDetail {
        val buckets = readAllBuckets(prefs)
        val merged = mergeBuckets(buckets, period, nowMs, zone)
        val periodLabel = periodLabel(period)

        return when (kind) {
            // Built inline rather than through metricDetail, so celebrate stays at its default of
            // false. The breakdown lists the four score components, then a dash separator, then
            // the two getaway sources and the total.
            StatKind.DISCIPLINE_SCORE -> StatDetail(
                kind = kind,
                title = "Discipline points",
                valueText = merged.totalDisciplineScore.toString(),
                explanation = "One point for every act of restraint in this window. " +
                    "Walk-aways, unused passes, and finishing what you started — " +
                    "holds served and collections cleared. Blocks, burns, and tolls " +
                    "are logged separately; they do not add points.",
                breakdown = listOf(
                    "Clean getaways (after cancel + after collection): ${merged.walkAwaysTotal}",
                    "Unused passes at day end: ${merged.unusedPasses}",
                    "Collections cleared: ${merged.collectionsCompleted}",
                    "Launch holds served: ${merged.countdownsCompleted}",
                    "—",
                    "Getaways after cancel: ${merged.walkAwaysAfterCountdown}",
                    "Getaways after collection: ${merged.walkAwaysAfterCollection}",
                    "Total discipline points: ${merged.totalDisciplineScore}"
                )
            )

            // The three CHART_ kinds go through chartDetail, which adds per-day, per-month or
            // per-year rows and never sets celebrate.
            StatKind.CHART_CLEAN_GETAWAYS -> chartDetail(
                kind = kind,
                title = "Clean getaways",
                periodLabel = periodLabel,
                total = merged.walkAwaysTotal,
                explanation = "Ten uninterrupted minutes away from every marked app after you " +
                    "abandon a launch hold or finish a collection. No peeking — opening a " +
                    "marked app before the timer clears the watch.",
                buckets = buckets,
                period = period,
                nowMs = nowMs,
                zone = zone,
                selector = { it.walkAwaysTotal },
                extraBreakdown = listOf(
                    "After countdown cancel: ${merged.walkAwaysAfterCountdown}",
                    "After collection ended: ${merged.walkAwaysAfterCollection}"
                )
            )

            StatKind.CHART_COUNTDOWN_REVERSALS -> chartDetail(
                kind = kind,
                title = "Countdown reversals",
                periodLabel = periodLabel,
                total = merged.countdownCancels,
                explanation = "Times you tapped Cancel on the launch hold and walked away " +
                    "before the timer finished. Each one starts a 10-minute getaway watch.",
                buckets = buckets,
                period = period,
                nowMs = nowMs,
                zone = zone,
                selector = { it.countdownCancels },
                extraBreakdown = holdRatioLines(merged)
            )

            StatKind.CHART_COLLECTION_BLOCKS -> chartDetail(
                kind = kind,
                title = "Collection blocks",
                periodLabel = periodLabel,
                total = merged.collectionBlocks,
                explanation = "Times you opened a marked app while collection debt was still " +
                    "active and got turned back to The Vig instead of the target.",
                buckets = buckets,
                period = period,
                nowMs = nowMs,
                zone = zone,
                selector = { it.collectionBlocks },
                extraBreakdown = collectionRatioLines(merged)
            )

            // The remaining kinds go through metricDetail. Its first breakdown line is the window
            // total, followed by the extra lines given here.
            StatKind.COUNTDOWN_REVERSALS -> metricDetail(
                kind = kind,
                periodLabel = periodLabel,
                title = "Countdown reversals",
                value = merged.countdownCancels,
                explanation = "Cancel on the launch hold before it completes. The gate does not " +
                    "open; a 10-minute clean-getaway watch starts.",
                extra = holdRatioLines(merged)
            )
            StatKind.HOLDS_SERVED -> metricDetail(
                kind = kind,
                periodLabel = periodLabel,
                title = "Holds served",
                value = merged.countdownsCompleted,
                explanation = "Launch holds you sat through to the end — soft countdown or hard " +
                    "phrase plus hold. Access granted when the timer hits zero.",
                extra = holdRatioLines(merged)
            )
            StatKind.COLLECTION_BLOCKS -> metricDetail(
                kind = kind,
                periodLabel = periodLabel,
                title = "Collection blocks",
                value = merged.collectionBlocks,
                explanation = "Marked-app launches blocked because collection debt was still outstanding. " +
                    "Pay the ledger first.",
                extra = collectionRatioLines(merged)
            )
            StatKind.COLLECTIONS_CLEARED -> metricDetail(
                kind = kind,
                periodLabel = periodLabel,
                title = "Collections cleared",
                value = merged.collectionsCompleted,
                explanation = "Collection sessions finished — debt paid down to square on the ledger. " +
                    "Starts a 10-minute post-collection getaway watch.",
                extra = collectionRatioLines(merged)
            )
            // The extra lines pair each getaway count with its trigger count, so the user can see
            // how many cancels turned into clean getaways.
            StatKind.GETAWAYS_AFTER_CANCEL -> metricDetail(
                kind = kind,
                periodLabel = periodLabel,
                title = "Getaways after cancel",
                value = merged.walkAwaysAfterCountdown,
                explanation = "After abandoning a launch hold, you stayed off marked apps for at least 10 minutes.",
                extra = listOf(
                    "Reversals in window: ${merged.countdownCancels}",
                    "Successful getaways: ${merged.walkAwaysAfterCountdown}",
                    "All clean getaways: ${merged.walkAwaysTotal}"
                )
            )
            StatKind.GETAWAYS_AFTER_COLLECTION -> metricDetail(
                kind = kind,
                periodLabel = periodLabel,
                title = "Getaways after collection",
                value = merged.walkAwaysAfterCollection,
                explanation = "After clearing collection, you stayed off marked apps for at least 10 minutes.",
                extra = listOf(
                    "Collections cleared in window: ${merged.collectionsCompleted}",
                    "Successful getaways: ${merged.walkAwaysAfterCollection}",
                    "All clean getaways: ${merged.walkAwaysTotal}"
                )
            )
            StatKind.PASSES_UNUSED -> metricDetail(
                kind = kind,
                periodLabel = periodLabel,
                title = "Passes left on table",
                value = merged.unusedPasses,
                explanation = "Full-color passes still available when a vig-day ended (6 AM boundary). " +
                    "Each unused pass is one discipline point.",
                extra = listOf(
                    "Passes burned in window: ${merged.passesUsed}",
                    "Unused at day close: ${merged.unusedPasses}"
                )
            )
            StatKind.PASSES_BURNED -> metricDetail(
                kind = kind,
                periodLabel = periodLabel,
                title = "Passes burned",
                value = merged.passesUsed,
                explanation = "Golden tickets taken — full color restored for the pass duration. " +
                    "Does not add discipline points.",
                extra = listOf(
                    "Passes burned: ${merged.passesUsed}",
                    "Passes left on table: ${merged.unusedPasses}"
                )
            )
            StatKind.TAB_COLLECTIONS -> metricDetail(
                kind = kind,
                periodLabel = periodLabel,
                title = "Tab collections",
                value = merged.tabCollections,
                explanation = "Hard-app browsing debt converted to a collection charge when a " +
                    "session ended — tab time plus vig.",
                extra = listOf(
                    "Tab collections: ${merged.tabCollections}",
                    "Reboot tolls: ${merged.rebootTolls}",
                    "Collections cleared: ${merged.collectionsCompleted}"
                )
            )
            StatKind.REBOOT_TOLLS -> metricDetail(
                kind = kind,
                periodLabel = periodLabel,
                title = "Reboot tolls",
                value = merged.rebootTolls,
                explanation = "Reboot workaround charges logged when the device came back up with " +
                    "enforcement re-armed. Added to the collection ledger.",
                extra = listOf(
                    "Reboot tolls: ${merged.rebootTolls}",
                    "Tab collections: ${merged.tabCollections}",
                    "Collections cleared: ${merged.collectionsCompleted}"
                )
            )
        }
    }

    /**
     * Each period maps to a fixed label used as the prefix of every "total" breakdown line.
     */
    private fun periodLabel(period: Period) = when (period) {
        Period.WEEK -> "This week"
        Period.MONTH -> "This month"
        Period.YEAR -> "This year"
        Period.LIFETIME -> "All time"
    }

    /**
     * Lists served and cancelled holds, and adds a completion rate only when at least one hold was
     * attempted, so there is no division by zero. Integer division truncates: 2 served and 1
     * cancelled gives 200 / 3 = 66%.
     */
    private fun holdRatioLines(b: DayBucket): List<String> {
        val total = b.countdownCancels + b.countdownsCompleted
        val lines = mutableListOf(
            "Holds served: ${b.countdownsCompleted}",
            "Countdown reversals: ${b.countdownCancels}"
        )
        if (total > 0) {
            val pct = (b.countdownsCompleted * 100) / total
            lines.add("Completion rate: $pct% ($total hold attempts)")
        }
        return lines
    }

    /**
     * The ratio line appears only when either counter is non-zero. With no clearances the ratio is
     * replaced by a dash note instead of dividing by zero. For example, 5 blocks and 2 clears
     * shows 2.5; the decimal mark follows the default locale.
     */
    private fun collectionRatioLines(b: DayBucket): List<String> {
        val lines = mutableListOf(
            "Collection blocks: ${b.collectionBlocks}",
            "Collections cleared: ${b.collectionsCompleted}"
        )
        if (b.collectionBlocks > 0 || b.collectionsCompleted > 0) {
            val blocksPerClear = if (b.collectionsCompleted > 0) {
                String.format(
                    Locale.getDefault(),
                    "%.1f",
                    b.collectionBlocks.toDouble() / b.collectionsCompleted
                )
            } else {
                "— (none cleared yet)"
            }
            lines.add("Blocks per clearance: $blocksPerClear")
        }
        return lines
    }

    /**
     * Prepends "<period> total: <value>" to the extra lines. celebrate is derived from the same
     * value, so a zero total never celebrates.
     */
    private fun metricDetail(
        kind: StatKind,
        periodLabel: String,
        title: String,
        value: Int,
        explanation: String,
        extra: List<String>
    ): StatDetail {
        val breakdown = mutableListOf("$periodLabel total: $value")
        breakdown.addAll(extra)
        return StatDetail(
            kind = kind,
            title = title,
            valueText = value.toString(),
            explanation = explanation,
            breakdown = breakdown,
            celebrate = isCelebrationStat(kind, value)
        )
    }

    /**
     * The total is passed in already merged and is not recomputed from the chart. The chart only
     * decides whether per-bucket rows are listed.
     */
    private fun chartDetail(
        kind: StatKind,
        title: String,
        periodLabel: String,
        total: Int,
        explanation: String,
        buckets: Map<Long, DayBucket>,
        period: Period,
        nowMs: Long,
        zone: ZoneId,
        selector: (DayBucket) -> Int,
        extraBreakdown: List<String>
    ): StatDetail {
        val chart = chartPointsFor(buckets, period, nowMs, zone, selector)
        val breakdown = mutableListOf("$periodLabel total: $total")
        breakdown.addAll(extraBreakdown)
        // Zero-only charts, including a LIFETIME chart with no buckets at all, get a single "No
        // activity" line instead of a row per slot.
        if (chart.isNotEmpty() && chart.any { it.value > 0 }) {
            breakdown.add("—")
            // Names the chart's slot size for the header: WEEK and MONTH are per day, YEAR per
            // month, LIFETIME per year.
            val bucketLabel = when (period) {
                Period.LIFETIME -> "year"
                Period.WEEK, Period.MONTH -> "day"
                Period.YEAR -> "month"
            }
            breakdown.add("By $bucketLabel:")
            // MONTH labels are blank on most days, so many rows read ": n" with no date in front.
            chart.forEach { breakdown.add("${it.label}: ${it.value}") }
        } else {
            breakdown.add("No activity in this window.")
        }
        return StatDetail(
            kind = kind,
            title = title,
            valueText = total.toString(),
            explanation = explanation,
            breakdown = breakdown
        )
    }

    /**
     * Converts the current instant to its vig-day key through GoldenPass.dayStartMs, so events are
     * filed under the same key that closeOutDayIfNeeded compares with.
     */
    private fun mutateBucketNow(
        prefs: BlockerPreferences,
        nowMs: Long,
        block: (DayBucket) -> Unit
    ) {
        mutateBucket(prefs, GoldenPass.dayStartMs(nowMs), block)
    }

    /**
     * Read-modify-write on one day's entry. readBucket and writeBucket each parse the stored JSON
     * again, and the write replaces only this day's key, so other days survive.
     */
    private fun mutateBucket(
        prefs: BlockerPreferences,
        dayStartMs: Long,
        block: (DayBucket) -> Unit
    ) {
        val b = readBucket(prefs, dayStartMs)
        block(b)
        writeBucket(prefs, dayStartMs, b)
    }

    /**
     * The first matching rule wins, so the order sets priority. WEEK skips the top rule: 5
     * walk-aways in a week gives "The gate held.", while the same count in a month gives "You know
     * when to walk." Fewer than 3 walk-aways with 10 or more blocks falls to the collection line.
     */
    private fun headlineFor(b: DayBucket, period: Period): String = when {
        b.walkAwaysTotal >= 5 && period != Period.WEEK -> "You know when to walk."
        b.walkAwaysTotal >= 3 -> "The gate held."
        b.collectionBlocks >= 10 -> "Collection did its job."
        b.countdownCancels >= 8 -> "You blinked. The hold didn't."
        b.totalDisciplineScore == 0 -> "Quiet ledger. Make it count."
        else -> "Numbers don't lie."
    }

    /**
     * Repeats periodLabel's mapping locally, so a label change has to be made in both places.
     */
    private fun sublineFor(b: DayBucket, period: Period): String {
        val label = when (period) {
            Period.WEEK -> "This week"
            Period.MONTH -> "This month"
            Period.YEAR -> "This year"
            Period.LIFETIME -> "All time"
        }
        return "$label · ${b.totalDisciplineScore} discipline points"
    }

    /**
     * Fixed display order of the ten summary tiles; the DISCIPLINE_SCORE and CHART_ kinds have no
     * tile here.
     */
    private fun metricsFor(b: DayBucket): List<Metric> = listOf(
        metric(StatKind.COUNTDOWN_REVERSALS, "Countdown reversals", b.countdownCancels,
            "Cancel tapped — hold abandoned"),
        metric(StatKind.HOLDS_SERVED, "Holds served", b.countdownsCompleted,
            "Waited out the launch hold"),
        metric(StatKind.COLLECTION_BLOCKS, "Collection blocks", b.collectionBlocks,
            "Turned away while debt was active"),
        metric(StatKind.COLLECTIONS_CLEARED, "Collections cleared", b.collectionsCompleted,
            "Paid down to square"),
        metric(StatKind.GETAWAYS_AFTER_CANCEL, "Getaways after cancel", b.walkAwaysAfterCountdown,
            "10+ min clean after abandoning hold"),
        metric(StatKind.GETAWAYS_AFTER_COLLECTION, "Getaways after collection",
            b.walkAwaysAfterCollection, "10+ min clean once collection ended"),
        metric(StatKind.PASSES_UNUSED, "Passes left on table", b.unusedPasses,
            "Full-color passes unused by day end"),
        metric(StatKind.PASSES_BURNED, "Passes burned", b.passesUsed,
            "Passes taken"),
        metric(StatKind.TAB_COLLECTIONS, "Tab collections", b.tabCollections,
            "The vig collected on browsing"),
        metric(StatKind.REBOOT_TOLLS, "Reboot tolls", b.rebootTolls,
            "Reboot workaround charges")
    )

    /**
     * Shares the celebration rule with metricDetail, so a tile and its detail screen agree on
     * celebrate.
     */
    private fun metric(
        kind: StatKind,
        label: String,
        value: Int,
        detail: String
    ) = Metric(
        kind = kind,
        label = label,
        value = value,
        detail = detail,
        celebrate = isCelebrationStat(kind, value)
    )

    /**
     * WEEK and MONTH sum only buckets whose key exactly equals a generated 06:00 day start; others
     * in those dates are skipped. YEAR keeps any key whose instant falls in the current calendar
     * year in zone. LIFETIME sums everything. An empty window returns an all-zero DayBucket.
     */
    private fun mergeBuckets(
        buckets: Map<Long, DayBucket>,
        period: Period,
        nowMs: Long,
        zone: ZoneId
    ): DayBucket {
        return when (period) {
            Period.WEEK -> dayStartsForWeek(nowMs, zone).mapNotNull { buckets[it] }.fold(DayBucket()) { acc, b -> acc + b }
            Period.MONTH -> dayStartsForMonth(nowMs, zone).mapNotNull { buckets[it] }.fold(DayBucket()) { acc, b -> acc + b }
            Period.YEAR -> buckets.entries
                .filter { (dayStart, _) -> isInCurrentYear(dayStart, nowMs, zone) }
                .map { it.value }
                .fold(DayBucket()) { acc, b -> acc + b }
            Period.LIFETIME -> buckets.values.fold(DayBucket()) { acc, b -> acc + b }
        }
    }

    /**
     * Compares calendar years in the given zone. A key from the first hours of 1 January counts
     * toward that new year.
     */
    private fun isInCurrentYear(dayStartMs: Long, nowMs: Long, zone: ZoneId): Boolean {
        val bucketYear = Instant.ofEpochMilli(dayStartMs).atZone(zone).year
        val nowYear = Instant.ofEpochMilli(nowMs).atZone(zone).year
        return bucketYear == nowYear
    }

    /**
     * Produces one point per slot, with zero for slots lacking data: 7 for WEEK (Mon to Sun), the
     * month's length for MONTH, 12 for YEAR, and one per calendar year from the oldest to newest
     * bucket for LIFETIME.
     */
    private fun chartPointsFor(
        buckets: Map<Long, DayBucket>,
        period: Period,
        nowMs: Long,
        zone: ZoneId,
        selector: (DayBucket) -> Int
    ): List<ChartPoint> {
        return when (period) {
            Period.WEEK -> dayStartsForWeek(nowMs, zone).map { dayStart ->
                ChartPoint(dayLabelWeek(dayStart, zone), selector(buckets[dayStart] ?: DayBucket()))
            }
            Period.MONTH -> dayStartsForMonth(nowMs, zone).map { dayStart ->
                ChartPoint(dayLabelMonth(dayStart, zone), selector(buckets[dayStart] ?: DayBucket()))
            }
            Period.YEAR -> monthStartsForYear(nowMs, zone).map { monthStart ->
                ChartPoint(
                    monthLabel(monthStart, zone),
                    monthBucketTotal(buckets, monthStart, zone, selector)
                )
            }
            Period.LIFETIME -> yearStartsLifetime(buckets, zone).map { yearStart ->
                ChartPoint(
                    yearLabel(yearStart, zone),
                    yearBucketTotal(buckets, yearStart, zone, selector)
                )
            }
        }
    }

    /**
     * Half-open window from this year's start to the same instant a year later. Every stored
     * bucket is scanned for each year slot.
     */
    private fun yearBucketTotal(
        buckets: Map<Long, DayBucket>,
        yearStartMs: Long,
        zone: ZoneId,
        selector: (DayBucket) -> Int
    ): Int {
        val yearStart = Instant.ofEpochMilli(yearStartMs).atZone(zone)
        val yearEnd = yearStart.plusYears(1)
        return buckets.entries.sumOf { (dayStart, bucket) ->
            val day = Instant.ofEpochMilli(dayStart).atZone(zone)
            if (!day.isBefore(yearStart) && day.isBefore(yearEnd)) {
                selector(bucket)
            } else {
                0
            }
        }
    }

    /**
     * Spans from the earliest to the latest key's year, including years with no data in between.
     * For example, keys in 2021 and 2023 give three slots. Each slot starts at 1 January 06:00 in
     * zone.
     */
    private fun yearStartsLifetime(buckets: Map<Long, DayBucket>, zone: ZoneId): List<Long> {
        if (buckets.isEmpty()) return emptyList()
        val firstYear = Instant.ofEpochMilli(buckets.keys.min()).atZone(zone).year
        val lastYear = Instant.ofEpochMilli(buckets.keys.max()).atZone(zone).year
        return (firstYear..lastYear).map { year ->
            ZonedDateTime.of(year, 1, 1, 6, 0, 0, 0, zone).toInstant().toEpochMilli()
        }
    }

    /**
     * Sums the selector over buckets inside [monthStart, monthStart + 1 month). Because the window
     * starts at 06:00 on the 1st, a key earlier that morning falls into the previous month.
     */
    private fun monthBucketTotal(
        buckets: Map<Long, DayBucket>,
        monthStartMs: Long,
        zone: ZoneId,
        selector: (DayBucket) -> Int
    ): Int {
        val monthStart = Instant.ofEpochMilli(monthStartMs).atZone(zone)
        val monthEnd = monthStart.plusMonths(1)
        return buckets.entries.sumOf { (dayStart, bucket) ->
            val day = Instant.ofEpochMilli(dayStart).atZone(zone)
            if (!day.isBefore(monthStart) && day.isBefore(monthEnd)) {
                selector(bucket)
            } else {
                0
            }
        }
    }

    /**
     * Jan 1 at 06:00 of the current year in zone, then twelve monthly steps from it. Every year's
     * chart is built from 12 such month starts.
     */
    private fun monthStartsForYear(nowMs: Long, zone: ZoneId): List<Long> {
        val yearStart = Instant.ofEpochMilli(nowMs).atZone(zone)
            .withDayOfYear(1)
            .withHour(6).withMinute(0).withSecond(0).withNano(0)
        return (0 until 12).map { monthOffset ->
            yearStart.plusMonths(monthOffset.toLong()).toInstant().toEpochMilli()
        }
    }

    /**
     * Weeks run Monday to Sunday and use now's calendar date in zone. On a Wednesday,
     * previousOrSame steps back two days to Monday; on a Monday it stays put.
     */
    private fun dayStartsForWeek(nowMs: Long, zone: ZoneId): List<Long> {
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return (0 until 7).map { offset -> vigDayStartMsForLocalDate(monday.plusDays(offset.toLong()), zone) }
    }

    /**
     * One day start per calendar day: 28 entries for a non-leap February, 31 for March.
     */
    private fun dayStartsForMonth(nowMs: Long, zone: ZoneId): List<Long> {
        val monthStart = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate().withDayOfMonth(1)
        val length = monthStart.lengthOfMonth()
        return (0 until length).map { offset ->
            vigDayStartMsForLocalDate(monthStart.plusDays(offset.toLong()), zone)
        }
    }

    /**
     * Builds the 06:00 local instant for a date. On a date where 06:00 falls in a daylight-saving
     * gap, java.time shifts it later, and such a key may not match the writer's key.
     */
    private fun vigDayStartMsForLocalDate(date: LocalDate, zone: ZoneId): Long =
        date.atTime(6, 0).atZone(zone).toInstant().toEpochMilli()

    /**
     * Indexed by DayOfWeek.value minus one, since java.time numbers Monday as 1 and Sunday as 7.
     */
    private val WEEKDAY_ABBREV = arrayOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    private val MONTH_ABBREV = arrayOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    )

    private fun dayLabelWeek(dayStartMs: Long, zone: ZoneId): String {
        val dow = Instant.ofEpochMilli(dayStartMs).atZone(zone).dayOfWeek
        return WEEKDAY_ABBREV[dow.value - 1]
    }

    /**
     * Labels only days 1, 8, 15, 22 and 29 and leaves the rest blank, so a month-long axis stays
     * readable.
     */
    private fun dayLabelMonth(dayStartMs: Long, zone: ZoneId): String {
        val day = Instant.ofEpochMilli(dayStartMs).atZone(zone).dayOfMonth
        return if (day == 1 || day == 8 || day == 15 || day == 22 || day == 29) day.toString() else ""
    }

    /**
     * Reads the calendar year of the slot start in zone.
     */
    private fun yearLabel(yearStartMs: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(yearStartMs).atZone(zone).year.toString()

    /**
     * monthValue runs from 1 to 12, hence the minus one into the array.
     */
    private fun monthLabel(monthStartMs: Long, zone: ZoneId): String {
        val month = Instant.ofEpochMilli(monthStartMs).atZone(zone).monthValue
        return MONTH_ABBREV[month - 1]
    }

    /**
     * A day with no stored entry comes back as a fresh zeroed bucket. The first increment of a day
     * therefore creates its key on write.
     */
    private fun readBucket(prefs: BlockerPreferences, dayStartMs: Long): DayBucket {
        val root = readRoot(prefs)
        val key = dayStartMs.toString()
        if (!root.has(key)) return DayBucket()
        return parseBucket(root.getJSONObject(key))
    }

    /**
     * Serialises the whole root back into prefs after replacing one key. The stored string always
     * holds every day ever recorded.
     */
    private fun writeBucket(prefs: BlockerPreferences, dayStartMs: Long, bucket: DayBucket) {
        val root = readRoot(prefs)
        val key = dayStartMs.toString()
        root.put(key, bucketToJson(bucket))
        prefs.vigAuditJson = root.toString()
    }

    /**
     * Keys that do not parse as Long are dropped, so only day-start entries become buckets.
     */
    private fun readAllBuckets(prefs: BlockerPreferences): Map<Long, DayBucket> {
        val root = readRoot(prefs)
        return root.keys().asSequence().mapNotNull { key ->
            key.toLongOrNull()?.let { it to parseBucket(root.getJSONObject(key)) }
        }.toMap()
    }

    /**
     * Stored text that fails to parse is treated as having no history. The next write then saves
     * an object holding only the bucket being written.
     */
    private fun readRoot(prefs: BlockerPreferences): JSONObject =
        try {
            JSONObject(prefs.vigAuditJson)
        } catch (_: Exception) {
            JSONObject()
        }

    /**
     * optInt yields 0 for a missing field, so entries written before a counter existed load with
     * that counter at zero.
     */
    private fun parseBucket(o: JSONObject) = DayBucket(
        countdownCancels = o.optInt("countdownCancels"),
        countdownsCompleted = o.optInt("countdownsCompleted"),
        collectionBlocks = o.optInt("collectionBlocks"),
        collectionsCompleted = o.optInt("collectionsCompleted"),
        walkAwaysAfterCountdown = o.optInt("walkAwaysAfterCountdown"),
        walkAwaysAfterCollection = o.optInt("walkAwaysAfterCollection"),
        unusedPasses = o.optInt("unusedPasses"),
        passesUsed = o.optInt("passesUsed"),
        tabCollections = o.optInt("tabCollections"),
        rebootTolls = o.optInt("rebootTolls")
    )

    /**
     * Field names must stay identical to those read in parseBucket, or the counter reloads as
     * zero.
     */
    private fun bucketToJson(bucket: DayBucket) = JSONObject()
        .put("countdownCancels", bucket.countdownCancels)
        .put("countdownsCompleted", bucket.countdownsCompleted)
        .put("collectionBlocks", bucket.collectionBlocks)
        .put("collectionsCompleted", bucket.collectionsCompleted)
        .put("walkAwaysAfterCountdown", bucket.walkAwaysAfterCountdown)
        .put("walkAwaysAfterCollection", bucket.walkAwaysAfterCollection)
        .put("unusedPasses", bucket.unusedPasses)
        .put("passesUsed", bucket.passesUsed)
        .put("tabCollections", bucket.tabCollections)
        .put("rebootTolls", bucket.rebootTolls)

    /**
     * Sums field by field into a new instance. The walkAwaysTotal and totalDisciplineScore getters
     * then derive correctly from the summed fields.
     */
    private operator fun DayBucket.plus(other: DayBucket) = DayBucket(
        countdownCancels = countdownCancels + other.countdownCancels,
        countdownsCompleted = countdownsCompleted + other.countdownsCompleted,
        collectionBlocks = collectionBlocks + other.collectionBlocks,
        collectionsCompleted = collectionsCompleted + other.collectionsCompleted,
        walkAwaysAfterCountdown = walkAwaysAfterCountdown + other.walkAwaysAfterCountdown,
        walkAwaysAfterCollection = walkAwaysAfterCollection + other.walkAwaysAfterCollection,
        unusedPasses = unusedPasses + other.unusedPasses,
        passesUsed = passesUsed + other.passesUsed,
        tabCollections = tabCollections + other.tabCollections,
        rebootTolls = rebootTolls + other.rebootTolls
    )
}
