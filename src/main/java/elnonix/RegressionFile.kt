/*
 * Serializable wrapper for a list of regression entries, which is empty when runs is absent.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.projectformat.folder.RegressionFile")
data class RegressionFile(val runs: List<RegressionEntry> = emptyList())
