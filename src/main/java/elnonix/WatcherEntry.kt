/*
 * Serializable unit entry whose maxRuns defaults to 5 when absent.
 */
package elnonix

import kotlinx.serialization.Serializable

@Serializable
data class WatcherEntry(
    val unit: String,
    val maxRuns: Int = 5,
)
