/*
 * Describes one run entrypoint. resolvedItems takes the scenario's units first, then the chain's
 * flattened items, and is empty when both are null.
 */
package elnonix

data class BundleRun(
    val entrypointType: ExecutionMode,
    val entrypointId: String,
    val entrypointName: String,
    val activeMockGroupIds: List<String> = emptyList(),
    val scenario: BundleScenario? = null,
    val chain: BundleChain? = null
) {
    val resolvedItems: List<BundleUnit>
        get() = scenario?.units ?: chain?.items ?: emptyList()
}
