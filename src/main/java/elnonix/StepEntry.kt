package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One pipeline step: its source fields plus execution-control settings.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.folder.StepEntry")
data class StepEntry(
    val unit: String? = null,
    val scenario: String? = null,
    val chain: String? = null,
    val inline: String? = null,
    val flow: String? = null,
    val runIf: RunCondition = RunCondition.ALWAYS,
    val onFailure: FailureAction = FailureAction.STOP,
    /** When true, this pipeline step starts a new session. */
    @SerialName("newSession") val startsNewSession: Boolean = false,
    /**
     * Per-step clear-state setting. `null` = not set for this step;
     * `false`/`true` = forced off/on for this step.
     */
    val clearState: Boolean? = null,
    val retries: Int = 0,
    val retryDelayMs: Long = 0,
) {
    /** Execution-control subset of this step, with the source fields left out. */
    fun toOverrides(): PipelineStepConfig =
        PipelineStepConfig(runIf, onFailure, startsNewSession, clearState, retries, retryDelayMs)

    /**
     * Returns a copy of this step with the execution-control fields overwritten
     * from [config]. The source fields are preserved.
     */
    fun applyOverrides(config: PipelineStepConfig): StepEntry = copy(
        runIf = config.runIf,
        onFailure = config.onFailure,
        startsNewSession = config.startsNewSession,
        clearState = config.clearState,
        retries = config.retries,
        retryDelayMs = config.retryDelayMs,
    )
}
