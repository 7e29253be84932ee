package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * References a watcher unit by its [unitId], together with its [maxRuns] limit.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.model.WatcherRef")
data class WatcherRef(
    val unitId: String,
    val maxRuns: Int = 5,
) {
    companion object {
        // Valid run limit options
        val RunLimitOptions: List<Int>
            get() = RunLimits.RunLimitOptions

        /**
         * Merge two lists of WatcherRef, avoiding duplicates by [WatcherRef.unitId].
         * The primary list takes priority when both lists contain a watcher with the same unitId.
         */
        fun mergeUnique(primary: List<WatcherRef>, additional: List<WatcherRef>): List<WatcherRef> {
            // Returns the primary list itself rather than a new list.
            if (additional.isEmpty()) return primary
            val existingIds = primary.mapTo(HashSet()) { it.unitId }
            // add returns false for an ID already seen, so this also drops repeats within
            // additional, keeping the first one; duplicates inside primary are never removed.
            val uniqueAdditional = additional.filter { existingIds.add(it.unitId) }
            return primary + uniqueAdditional
        }
    }
}
