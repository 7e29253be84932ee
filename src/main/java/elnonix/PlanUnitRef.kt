package elnonix

/** Reference to one step within a pipeline slot. */
data class PlanUnitRef(
    val slotIndex: Int,
    val pipelineId: String,
    val stepIndex: Int,
    val flowId: String
)
