/*
 * Serializable project manifest pairing a format number with a module list.
 */
package elnonix

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The opt-in allows EncodeDefault, so format is always written, even at its default of 1.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("ge.devtool.app.projectformat.folder.ProjectManifest")
data class ProjectManifest(
    @EncodeDefault(EncodeDefault.Mode.ALWAYS)
    val format: Int = 1,
    val modules: List<ModuleInfo> = emptyList(),
)
