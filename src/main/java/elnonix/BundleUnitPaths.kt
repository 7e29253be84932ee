/*
 * Maps unit ids to source paths for all runs. It takes each run's resolved units plus the watcher
 * units of its scenario and of every scenario nested in its chain. A unit is kept only if its
 * sourceFlowId has a path, and a later duplicate unit id overwrites an earlier one in toMap.
 */
package elnonix

fun mapUnitPaths(
    runs: List<BundleRun>,
    sourceFlowIdToPath: Map<String, String>
): Map<String, String> = runs
    .flatMap { it.resolvedItems + it.collectWatcherUnits() }
    .mapNotNull { unit -> unit.sourceFlowId?.let { sid -> sourceFlowIdToPath[sid]?.let { unit.id to it } } }
    .toMap()

private fun BundleRun.collectWatcherUnits(): List<BundleUnit> =
    listOfNotNull(scenario).plus(chain?.collectChainScenarios().orEmpty())
        .flatMap { scenario -> scenario.watchers.map { it.unit } }

/**
 * Walks nested chains depth-first, listing each slot's own scenario before the scenarios of its
 * subchain.
 */
private fun BundleChain.collectChainScenarios(): List<BundleScenario> =
    slots.flatMap { slot ->
        listOfNotNull(slot.scenario).plus(slot.chain?.collectChainScenarios().orEmpty())
    }
