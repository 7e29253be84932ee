package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** When a step should run relative to the preceding steps' results. */
@Serializable
@SerialName("ge.devtool.app.projectformat.model.RunCondition")
enum class RunCondition {
    /**
     * Runs regardless of any earlier step outcome.
     */
    ALWAYS,
    IF_PREVIOUS_PASSED,
    IF_PREVIOUS_FAILED,
    IF_ANY_FAILED,
    IF_ALL_PASSED,
}
