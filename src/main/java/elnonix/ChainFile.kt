/*
 * Immutable serializable record of one named chain; only name is required, and other fields
 * default to false, null or empty lists.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName, not the Kotlin package path, identifies this class in polymorphic serialized
 * data.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.folder.ChainFile")
data class ChainFile(
    val name: String,
    val accessibilityReport: Boolean = false,
    val deviceProfile: String? = null,
    val language: String? = null,
    val translationApp: String? = null,
    val mocks: List<String> = emptyList(),
    val mockRules: List<String> = emptyList(),
    val slots: List<StepEntry> = emptyList(),
    val watchers: List<WatcherEntry> = emptyList(),
    val tags: List<String> = emptyList(),
)
