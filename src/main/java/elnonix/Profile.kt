package elnonix

import kotlinx.serialization.Serializable

/** A param profile: `@profile.name.key` and `@key` tokens read its values. */
@Serializable
data class Profile(val id: String, val name: String, val values: Map<String, String> = emptyMap())
