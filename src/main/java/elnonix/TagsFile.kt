package elnonix

import kotlinx.serialization.Serializable

/**
 * A missing tags field decodes as an empty list.
 */
@Serializable
data class TagsFile(
    val tags: List<SerialTag> = emptyList(),
)
