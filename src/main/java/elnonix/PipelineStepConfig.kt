package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-step pipeline behavior.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.model.PipelineStepConfig")
data class PipelineStepConfig(
    val runIf: RunCondition = RunCondition.ALWAYS,
    val onFailure: FailureAction = FailureAction.STOP,
    val startsNewSession: Boolean = false,
    /** Optional override for clearing state around this step; null when not set. */
    val clearState: Boolean? = null,
    /** Number of retries. */
    val retries: Int = 0,
    /** Delay between retries, in milliseconds. */
    val retryDelayMs: Long = 0,
) {
    /**
     * True only when every field equals its constructor default; a non-null clearState, even
     * false, makes this false, so adding a field requires extending this check.
     */
    val isDefault: Boolean
        get() = runIf == RunCondition.ALWAYS &&
            onFailure == FailureAction.STOP &&
            !startsNewSession &&
            clearState == null &&
            retries == 0 &&
            retryDelayMs == 0L

    /**
     * DEFAULT equals any config whose isDefault is true, since data class equality compares all
     * fields.
     */
    companion object {
        val DEFAULT = PipelineStepConfig()
    }
}
