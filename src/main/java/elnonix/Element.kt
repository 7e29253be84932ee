package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A scenario folder of a squad. [scope] is the id of the parent folder, null for a top-level one.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.model.Element")
data class Element(
    val id: String,
    val name: String,
    val squadId: String? = null,
    val scope: String? = null,
    val order: Int = 0,
)
