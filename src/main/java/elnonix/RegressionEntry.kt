/*
 * Serializable record of one regression run, where both fields are optional and default to null.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.projectformat.folder.RegressionEntry")
data class RegressionEntry(
    val scenario: String? = null,
    val chain: String? = null,
)
