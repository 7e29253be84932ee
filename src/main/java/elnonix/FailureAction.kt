/*
 * Serializable two-way choice, STOP or CONTINUE, stored under a fixed serial name.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.projectformat.model.FailureAction")
enum class FailureAction { STOP, CONTINUE }
