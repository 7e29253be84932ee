/*
 * Gathers the flows, scenarios, chains and module names that a bundle is planned from.
 */
package elnonix

class BundlePlan(
    val flows: List<E2eFlow>,
    val scenarios: List<ScenarioSpec>,
    val chains: List<PipelineChain>,
    val moduleNames: Map<String, String>
) {
    companion object {
        /**
         * Maps each squad id to its name; if an id repeats, the last squad's name is kept.
         */
        fun fromDefinition(project: ProjectData): BundlePlan = BundlePlan(
            flows = project.flows,
            scenarios = project.pipelines,
            chains = project.chains,
            moduleNames = project.squads.associate { it.id to it.name }
        )
    }
}
