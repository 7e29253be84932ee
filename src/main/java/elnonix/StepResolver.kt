package elnonix

/**
 * Supplies the [ListTransformer] to apply to the steps of a scenario or of a slot.
 */
interface StepResolver {
    fun forScenario(scenario: ScenarioSpec, flows: List<E2eFlow>): ListTransformer

    fun forSlot(chain: PipelineChain): ListTransformer

    companion object {
        /**
         * Keeps steps as declared.
         */
        val Default: StepResolver =
            object : StepResolver, ListTransformer {
                // Returns itself, so every scenario and slot shares one pass-through transformer.
                override fun forScenario(scenario: ScenarioSpec, flows: List<E2eFlow>): ListTransformer = this

                override fun forSlot(chain: PipelineChain): ListTransformer = this

                // Returns the input list unchanged.
                override fun transform(flows: List<E2eFlow>): List<E2eFlow> = flows

                // Drops the previous list and keeps only the next, so earlier results never
                // accumulate.
                override fun combine(previous: List<E2eFlow>, next: List<E2eFlow>): List<E2eFlow> = next
            }
    }
}
