/*
 * Serializable record of one end-to-end flow; if absent from input, createdAt and updatedAt
 * default to 0 and packageId to null.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.projectformat.model.E2eFlow")
data class E2eFlow(
    val id: String,
    val squadId: String?,
    val name: String,
    val source: String,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val packageId: String? = null
)
