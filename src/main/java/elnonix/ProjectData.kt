/*
 * Holds a project's ten content lists for kotlinx.serialization encoding and decoding.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so an absent key decodes as an empty list; pipelines uses the key
 * multiFlows.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.model.FlowsData")
data class ProjectData(
    val squads: List<Squad> = emptyList(),
    val packages: List<FlowPackage> = emptyList(),
    val flows: List<E2eFlow> = emptyList(),
    @SerialName("multiFlows") val pipelines: List<ScenarioSpec> = emptyList(),
    val pipelineFolders: List<Element> = emptyList(),
    val chains: List<PipelineChain> = emptyList(),
    val regression: List<RegressionRef> = emptyList(),
    val suites: List<Suite> = emptyList(),
    val presets: List<RunPreset> = emptyList(),
    val projectTags: List<ProjectTag> = emptyList(),
) {
    /**
     * Prints the serial name's last segment, FlowsData, but Kotlin property names, so pipelines
     * rather than multiFlows.
     */
    override fun toString(): String =
        "FlowsData(squads=$squads, packages=$packages, flows=$flows, pipelines=$pipelines" +
            ", pipelineFolders=$pipelineFolders, chains=$chains, regression=$regression, suites=$suites, presets=$presets" +
            ", projectTags=$projectTags)"
}
