/*
 * Walks the items in order, deciding for each whether to skip it or run it with retries, and
 * reports every decision and result to the sink. Outcomes accumulate one per item, so each later
 * runIf condition sees all earlier results. After a step set to STOP fails, every later item is
 * skipped, and the run's overall outcome is combined from the per-item list.
 */
package elnonix

internal class RetryChecker<T>(
  private val items: List<T>,
  private val configOf: (Int, T) -> PipelineStepConfig,
  private val labelOf: (T) -> String,
  private val startIndex: Int = 0,
  private val isCancelled: () -> Boolean = { false },
) {
  suspend fun check(sink: ResultSink<T>): WalkResult {
    val outcomes = mutableListOf<TestOutcome>()
    var stopped: SkipReason.Stopped? = null
    var anyRun = false
    for ((i, item) in items.withIndex()) {
      val config = configOf(i, item)
      // Precedence matters: a STOP failure outranks cancellation, which outranks the start index,
      // and runIf is only evaluated last.
      val skip: SkipReason? =
        when {
          // Once a step with onFailure STOP fails, every later item is skipped with that step's
          // label, ahead of cancellation and start checks.
          stopped != null -> stopped
          isCancelled() -> SkipReason.Cancelled
          i < startIndex -> SkipReason.BeforeStart(startIndex)
          else -> ConditionEvaluator.skipReason(config.runIf, outcomes)
        }
      if (skip != null) {
        // Skipped items still add an outcome, so outcomes stays aligned with items by index.
        outcomes += TestOutcome.SKIPPED
        sink.emit(i, item, skip)
        continue
      }
      // isFirst means the first item actually run, not index 0.
      val result = checkItem(sink, i, item, config, isFirst = !anyRun)
      anyRun = true
      outcomes += result.outcome
      sink.send(i, item, result)
      if (result.stopsRun) {
        stopped = SkipReason.Stopped(labelOf(item))
      }
    }
    return WalkResult(combine(outcomes), outcomes)
  }

  // Retries until an attempt succeeds, the attempt budget is used up, or the run is cancelled.
  private suspend fun checkItem(
    sink: ResultSink<T>,
    index: Int,
    item: T,
    config: PipelineStepConfig,
    isFirst: Boolean,
  ): StepResult {
    val attempts = attemptsFor(config)
    sink.emitFlagged(index, item, isFirst, attempts)
    var attempt = 0
    var succeeded = false
    // shouldStop ignores cancellation before the first attempt, so at least one attempt always
    // runs.
    while (!succeeded && attempt < attempts && !shouldStop(attempt)) {
      if (attempt > 0 && config.retryDelayMs > 0) {
        sink.delay(config.retryDelayMs)
        // Rechecked after the wait so a cancellation during the delay starts no new attempt.
        if (shouldStop(attempt)) break
      }
      attempt++
      succeeded = sink.tryEmit(index, item, attempt, attempts)
    }
    val outcome = if (succeeded) TestOutcome.PASSED else TestOutcome.FAILED
    val stopsRun = !succeeded && config.onFailure == FailureAction.STOP
    return StepResult(outcome, attempt, attempts, stopsRun)
  }

  private fun shouldStop(attempt: Int): Boolean = attempt > 0 && isCancelled()

  companion object {
    // The clamp keeps +1 from overflowing; retries 2 gives 3 attempts, negative retries give 1.
    fun attemptsFor(config: PipelineStepConfig): Int = config.retries.coerceIn(0, Int.MAX_VALUE - 1) + 1

    private fun combine(outcomes: List<TestOutcome>): TestOutcome =
      when {
        TestOutcome.FAILED in outcomes -> TestOutcome.FAILED
        outcomes.isNotEmpty() && outcomes.all { it == TestOutcome.SKIPPED } -> TestOutcome.SKIPPED
        else -> TestOutcome.PASSED
      }
  }
}
