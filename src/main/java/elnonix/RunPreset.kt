/*
 * Serializable named run preset combining a SplitMode, target devices, a retry count and two
 * flags.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to the defaults below.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.model.RunPreset")
data class RunPreset(
    val name: String,
    val split: SplitMode,
    val devices: List<PresetDevice> = emptyList(),
    val retries: Int = 0,
    val failFast: Boolean = false,
    val shared: Boolean = true,
)
