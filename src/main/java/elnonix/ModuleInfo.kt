package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One module of the project file: its folder [id], the squad [name] when it differs from the folder,
 * its package folders ([units]) and scenario folders ([scenarios]), and the display names of unit
 * files whose file name was sanitised ([unitOverrides], keyed by `units/…/x.ds`).
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.folder.ModuleInfo")
data class ModuleInfo(
    val id: String,
    val name: String? = null,
    val units: List<FolderEntry> = emptyList(),
    val unitOverrides: Map<String, String> = emptyMap(),
    val scenarios: List<FolderEntry> = emptyList(),
)
