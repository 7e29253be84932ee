package elnonix

/** Finds a step by name: through a flow, among the known scenarios, or through a locator. */
internal object StepLookup {

    fun findStep(
        possiblyPipeline: String,
        flows: List<E2eFlow>,
        references: List<ScenarioSpec>,
        locatorById: (String) -> ChainOption?,
    ): ScenarioSpec? {
        // A flow reference yields null if no flow has that id, without falling back to the named
        // scenarios.
        val flowId = toE2eFlow(possiblyPipeline)
        if (flowId != null) {
            val flow = flows.firstOrNull { it.id == flowId } ?: return null
            return ScenarioSpec(name = possiblyPipeline, config = flow.name, steps = listOf(flow.id))
        }
        // Plain names match only the first scenario with that exact name.
        if (!toLocatorId(possiblyPipeline)) {
            return references.firstOrNull { it.name == possiblyPipeline }
        }
        // An unknown locator id also yields null rather than a name lookup.
        val option = locatorById(possiblyPipeline) ?: return null
        return ScenarioSpec(
            name = possiblyPipeline,
            config = option.id,
            steps = listOf(possiblyPipeline),
            options = mapOf(possiblyPipeline to option),
        )
    }
}
