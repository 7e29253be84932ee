package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A serialized suite: a name and an ordered list of tag names. */
@Serializable
@SerialName("ge.devtool.app.projectformat.folder.SuiteEntry")
internal data class SuiteEntry(
    val name: String,
    val tags: List<String> = emptyList(),
)
