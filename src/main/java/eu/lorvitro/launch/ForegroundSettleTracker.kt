/*
 * Groups foreground packages switched to within HOP_CLUSTER_MS of each other into one
 * insertion-ordered set, so callers can treat rapid hops as one launch.
 */
package eu.lorvitro.launch

/**
 * Tracks foreground package hops that happen close together in time.
 */
class ForegroundSettleTracker {

    private val hopCluster: LinkedHashSet<String> = linkedSetOf()
    private var lastHopMs: Long = 0L

    fun recordForeground(packageName: String, nowMs: Long) {
        // The gap is measured from the previous hop: hops at 0, 3000 and 6000 ms stay together,
        // and one at 10000 starts over.
        if (hopCluster.isEmpty() || nowMs - lastHopMs > HOP_CLUSTER_MS) {
            hopCluster.clear()
        }
        hopCluster.add(packageName)
        lastHopMs = nowMs
    }

    fun sharesCluster(a: String, b: String): Boolean =
        a == b || (a in hopCluster && b in hopCluster)

    fun clusterSnapshot(): Set<String> = hopCluster.toSet()

    fun lastMarkedInCluster(isMarked: (String) -> Boolean): String? =
        hopCluster.lastOrNull { isMarked(it) }

    companion object {
        const val HOP_CLUSTER_MS = 3_500L
    }
}
