/*
 * Serializable reference pairing an ExecutionMode kind with a string id.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded data uses this SerialName, not the Kotlin package path.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.model.RegressionRef")
data class RegressionRef(
    val kind: ExecutionMode,
    val id: String,
)
