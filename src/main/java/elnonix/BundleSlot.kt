/*
 * Describes one bundle slot holding a scenario, a chain, or neither.
 */
package elnonix

data class BundleSlot(
    val config: PipelineStepConfig = PipelineStepConfig.DEFAULT,
    val scenario: BundleScenario? = null,
    val chain: BundleChain? = null
) {
    /**
     * The scenario wins over the chain; with neither, the label and units are empty.
     */
    val label: String
        get() = scenario?.name ?: chain?.name.orEmpty()

    val units: List<BundleUnit>
        get() = scenario?.units ?: chain?.items.orEmpty()
}
