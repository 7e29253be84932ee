package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable shape of the run presets file. Only shared presets are written to it.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.folder.RunPresetsFile")
data class RunPresetsFile(val presets: List<PresetEntry> = emptyList())
