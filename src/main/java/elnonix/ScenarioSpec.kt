package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A scenario: its steps in order ([flowIds] hold unit ids, inline ids and flow refs), the inline steps
 * it owns, per-step configs keyed by [StepNames.indexedKey], its watchers and run settings.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.model.ScenarioSpec")
data class ScenarioSpec(
    val id: String,
    val name: String,
    val squadId: String? = null,
    val flowIds: List<String> = emptyList(),
    val inlineNodes: Map<String, ChainOption> = emptyMap(),
    val order: Int = 0,
    val externalKey: String? = null,
    /** Whether the scenario starts a new session. */
    val restart: Boolean = false,
    val nodeConfigs: Map<String, PipelineStepConfig> = emptyMap(),
    val folderId: String? = null,
    val tags: List<String> = emptyList(),
    val accessibilityReport: Boolean = false,
    val deviceProfileId: String? = null,
    val translationLanguage: String? = null,
    val translationApp: String? = null,
    /** Mock group ids and single rules, see [ge.devtool.app.model.MockSelection]. */
    val mockGroupIds: Set<String> = emptySet(),
    val watchBindings: List<WatcherRef> = emptyList(),
) {
    /** The config of the step at [index]; an unconfigured step gets the default. */
    fun stepConfig(index: Int, flowId: String): PipelineStepConfig =
        nodeConfigs[StepNames.indexedKey(index, flowId)] ?: PipelineStepConfig.DEFAULT

    /**
     * One flow per step in step order, repeats kept: an inline step becomes a flow under its inline id,
     * any other id is looked up in [flows]; ids with neither are dropped.
     */
    fun flowsFrom(flows: List<E2eFlow>): List<E2eFlow> = flowIds.mapNotNull { id ->
        inlineNodes[id]?.let { E2eFlow(id, squadId, it.inline, it.flow) } ?: flows.firstOrNull { it.id == id }
    }
}
