/*
 * Serializable record for one flow package, optionally nested under another package through
 * parentId.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name, not the Kotlin class name, identifies this type in serialized form.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.model.FlowPackage")
data class FlowPackage(
    val id: String,
    val squadId: String,
    val name: String,
    val parentId: String? = null,
    val order: Int = 0,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
)
