package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Top-level suites file: `{ "suites": [ ... ] }`. */
@Serializable
@SerialName("ge.devtool.app.projectformat.folder.SuitesFile")
internal data class SuitesFile(
    val suites: List<SuiteEntry> = emptyList(),
)
