/*
 * Serializable folder record holding a path, an optional name and an order that defaults to 0,
 * under a fixed serial name.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.projectformat.folder.FolderEntry")
data class FolderEntry(val path: String, val name: String? = null, val order: Int = 0)
