package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Project-scoped tag: a named label with an optional description.
 *
 * @property locked marks the tag as locked; false by default.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.model.ProjectTag")
data class ProjectTag(
    val name: String,
    val description: String = "",
    val locked: Boolean = false,
)
