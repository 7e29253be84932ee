package elnonix

/**
 * How to distribute scenario executions across devices for one run.
 *
 *  - SAME      → every device gets the full list in priority order.
 *  - BALANCED  → one shared queue, sorted by [QueueSorter], for all devices.
 *  - MANUAL    → user-defined assignment, limited to the eligible devices and scenarios.
 *
 * Devices that end up with no scenarios are left out of per-device queues.
 */
object AssignmentPlanner {
    /**
     * Every mode takes the scenario names in priority order; only BALANCED re-sorts them, using
     * appByScenario.
     */
    fun plan(
        runSplit: RunSplit,
        namesInPriorityOrder: List<String>,
        deviceIds: List<String>,
        appByScenario: Map<String, Long>,
    ): RunQueue = when (runSplit.mode) {
        // An empty priority list leaves every device out here, so the result holds no devices at
        // all.
        SplitMode.SAME -> RunQueue.PerDevice(
            deviceIds.associateWith { namesInPriorityOrder }.filterValues { it.isNotEmpty() },
        )
        SplitMode.MANUAL -> RunQueue.PerDevice(
            restrictToChoices(runSplit.manual, namesInPriorityOrder, deviceIds),
        )
        // The shared queue keeps every device ID, even when the sorted list is empty.
        SplitMode.BALANCED -> RunQueue.SharedQueue(QueueSorter.sortByPriority(namesInPriorityOrder, appByScenario), deviceIds)
    }

    /** Drops assignments to devices or scenarios outside the eligible sets. */
    private fun restrictToChoices(
        manual: Map<String, List<String>>,
        namesInPriorityOrder: List<String>,
        deviceIds: List<String>,
    ): Map<String, List<String>> {
        val eligible = namesInPriorityOrder.toSet()
        // The result follows the manual list's own order, not priority order. A scenario repeated
        // for one device is kept once, and devices with no manual entry get an empty list.
        return deviceIds.associateWith { id -> (manual[id] ?: emptyList()).filter { it in eligible }.distinct() }
            .filterValues { it.isNotEmpty() }
    }
}
