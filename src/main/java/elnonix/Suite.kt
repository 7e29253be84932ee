package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A test suite: its name and optional tags.
@Serializable
@SerialName("ge.devtool.app.projectformat.model.Suite")
data class Suite(
    val name: String,
    val tags: List<String> = emptyList(),
)
