package elnonix

/**
 * Decides whether a step runs under its [RunCondition], given the outcomes of the steps before it.
 */
object ConditionEvaluator {

    /** Why the step is skipped, or null when [condition] is met. */
    fun skipReason(condition: RunCondition, priorOutcomes: List<TestOutcome>): SkipReason.RunIfNotMet? {
        // Skipped steps have no outcome to judge by.
        val outcomes = priorOutcomes.filter { it != TestOutcome.SKIPPED }

        val reason =
            when (condition) {
                RunCondition.ALWAYS -> {
                    null
                }

                RunCondition.IF_PREVIOUS_PASSED -> {
                    // No previous outcome also skips the step, rather than counting as passed.
                    outcomes.reasonIfPrevious(TestOutcome.PASSED, "the previous step failed")
                }

                RunCondition.IF_PREVIOUS_FAILED -> {
                    outcomes.reasonIfPrevious(TestOutcome.FAILED, "the previous step passed")
                }

                RunCondition.IF_ANY_FAILED -> {
                    // Any outcome other than FAILED, including none at all, does not satisfy this
                    // condition.
                    if (outcomes.contains(TestOutcome.FAILED)) null else "no step failed"
                }

                RunCondition.IF_ALL_PASSED -> {
                    outcomes.reasonIfAllPassed()
                }
            }

        return reason?.let { SkipReason.RunIfNotMet(condition = condition, why = it) }
    }

    /** Null when the last outcome is [wanted]; otherwise why the step does not run. */
    private fun List<TestOutcome>.reasonIfPrevious(wanted: TestOutcome, otherwise: String): String? {
        val last = lastOrNull()
        return when {
            last == wanted -> null
            last == null -> "no step ran before it"
            else -> otherwise
        }
    }

    private fun List<TestOutcome>.reasonIfAllPassed(): String? =
        when {
            // With nothing run yet, "all passed" is not considered met.
            isEmpty() -> "no step ran before it"
            // Outcomes other than PASSED and FAILED count as passing here.
            contains(TestOutcome.FAILED) -> "a step failed"
            else -> null
        }
}
