package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is fixed, so serialized chains still decode if this class is renamed or moved.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.model.PipelineChain")
data class PipelineChain(
    val id: String,
    val name: String,
    val squadId: String? = null,
    val pipelineIds: List<String> = emptyList(),
    val inlineFlows: Map<String, ChainOption> = emptyMap(),
    val deviceConfigProfileId: String? = null,
    val accessibilityReport: Boolean = false,
    /**
     * Per-slot step configuration, keyed by indexed composite ID.
     * Unconfigured slots are absent — callers use getSlotConfig() for the default fallback.
     */
    val slotConfigs: Map<String, PipelineStepConfig> = emptyMap(),
    /** Target language for translation, or null. */
    val translationLanguage: String? = null,
    val translationApp: String? = null,
    val activeMockGroupIds: Set<String> = emptySet(),
    val watchers: List<WatcherRef> = emptyList(),
    val tags: List<String> = emptyList(),
) {
    /**
     * Looks up the slot by the composite key built from index and step name, so the same step at
     * two positions keeps separate settings. An absent slot yields the default config rather than
     * null.
     */
    fun getSlotConfig(index: Int, stepName: String) =
        slotConfigs[StepNames.indexedKey(index, stepName)] ?: PipelineStepConfig.DEFAULT
}
