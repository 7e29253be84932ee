package elnonix

class BundlePlan(
    val steps: List<E2eFlow>,
    val watchers: List<ScenarioSpec>,
    val slots: List<PipelineChain>,
    val variables: Map<String, String>
) {
    companion object {
        /**
         * Maps definition fields across one to one; squads with duplicate ids keep the last name.
         */
        fun fromDefinition(flows: ProjectData): BundlePlan = BundlePlan(
            steps = flows.flows,
            watchers = flows.pipelines,
            slots = flows.chains,
            variables = flows.squads.associate { it.id to it.name }
        )
    }
}
