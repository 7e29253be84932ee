/*
 * Serializable tag record holding a name, an optional description and an optional locked flag.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When description or locked is absent from the input, it decodes as null.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.folder.TagEntry")
internal data class TagEntry(
    val name: String,
    val description: String? = null,
    val locked: Boolean? = null,
)
