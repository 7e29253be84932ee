/*
 * Root JSON object for tags; a missing tags key decodes as empty.
 */
package elnonix

import kotlinx.serialization.Serializable

@Serializable
internal data class TagsFile(
    val tags: List<TagEntry> = emptyList(),
)
