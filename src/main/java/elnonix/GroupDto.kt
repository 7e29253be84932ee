package elnonix

import kotlinx.serialization.Serializable

/** A group file (`mocks/groups/<name>.group.json`): the names of its member rules. */
@Serializable
data class GroupDto(val mockIds: List<String> = emptyList())
