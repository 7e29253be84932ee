package elnonix

/**
 * Outcome of replaying one scenario's commands.
 *
 * @property outcome the overall outcome.
 * @property outcomes the individual outcomes, in walk order.
 */
data class WalkResult(
    val outcome: TestOutcome,
    val outcomes: List<TestOutcome>,
)
