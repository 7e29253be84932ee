/*
 * Serializable run preset: a named split mode with devices, plus optional retry and fail-fast
 * settings.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.projectformat.folder.PresetEntry")
data class PresetEntry(
    val name: String,
    val split: SplitMode,
    val devices: List<PresetDevice> = emptyList(),
    val retries: Int? = null,
    val failFast: Boolean? = null,
)
