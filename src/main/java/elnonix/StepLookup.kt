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
            return ScenarioSpec(id = possiblyPipeline, name = flow.name, flowIds = listOf(flow.id))
        }
        // Plain ids match only the first scenario with that exact id.
        if (!toLocatorId(possiblyPipeline)) {
            return references.firstOrNull { it.id == possiblyPipeline }
        }
        // An unknown locator id also yields null rather than a name lookup.
        val option = locatorById(possiblyPipeline) ?: return null
        return ScenarioSpec(
            id = possiblyPipeline,
            name = option.inline,
            flowIds = listOf(possiblyPipeline),
            inlineNodes = mapOf(possiblyPipeline to option),
        )
    }

    /** The flow id a single-flow reference names, or null for any other key. */
    private fun toE2eFlow(key: String): String? = key.takeIf(ScenarioRules::isSingleFlowRef)?.removePrefix("flow::")

    /** Whether the key is an inline-step id, resolved through the locator. */
    private fun toLocatorId(key: String): Boolean = ScenarioRules.isDirectSource(key)
}
