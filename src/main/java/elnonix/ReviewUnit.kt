package elnonix

import ge.devtool.app.e2e.engine.E2eCommand

/** One unit of a review: the flow, parsed into commands; parseError when it does not parse. */
data class ReviewUnit(
    val flow: E2eFlow,
    val commands: List<E2eCommand>,
    val parseError: String?
) {
    /**
     * Delegates to ScenarioRules.isDirectSource with the flow's id.
     */
    val isFlowFlagged: Boolean get() = ScenarioRules.isDirectSource(flow.id)
}
