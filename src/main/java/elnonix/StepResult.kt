/*
 * Holds a step's outcome and attempt counts; a failure that does not stop the run counts as
 * continuable.
 */
package elnonix

internal data class StepResult(val outcome: TestOutcome, val attempts: Int, val maxAttempts: Int, val stopsRun: Boolean) {
    val isContinuableFailure: Boolean get() = outcome == TestOutcome.FAILED && !stopsRun
}
