package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A squad: its id and display name.
@Serializable
@SerialName("ge.devtool.app.projectformat.model.Squad")
data class Squad(
    val id: String,
    val name: String,
)
