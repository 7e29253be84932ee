/*
 * Pairs a watcher's unit with its run limit, maxRuns.
 */
package elnonix

data class BundleWatcher(
    val unit: BundleUnit,
    val maxRuns: Int
)
