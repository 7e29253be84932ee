/*
 * Loads a project folder, from the first argument or the sample path, prints its load problems,
 * then plans one run per scenario and chain and prints each run's units and watchers. It then
 * walks the first scenario run that has a step with retries through RetryChecker, feeding events
 * to PrintingSink inside a coroutine started with an empty context. Last, it builds a
 * ReviewProject from the loaded data and translation keys and prints a formatted review of each
 * scenario.
 */
package elnonix.example

import elnonix.BundleStep
import elnonix.ExecutionMode
import elnonix.FlowReportBuilder
import elnonix.ProfileMapper
import elnonix.ProjectLoader
import elnonix.ResultSink
import elnonix.RetryChecker
import elnonix.RegressionRef
import elnonix.ReviewFormatter
import elnonix.ReviewProject
import elnonix.SignatureCache
import elnonix.SkipReason
import elnonix.StepResult
import elnonix.mapUnitPaths
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** Loads a project folder, plans its scenarios and chains, walks one scenario and reviews them all. */
fun main(args: Array<String>) {
    val project = ProjectLoader.loadProject(File(args.firstOrNull() ?: "examples/sample-project"))
    val data = project.data
    // An empty problem list prints as "none".
    println("Problems: ${project.problems.ifEmpty { listOf("none") }.joinToString("; ")}")

    // Plans every scenario and chain through FlowPlanner, with the first param profile active.
    val testData = ProfileMapper.TestData(project.paramProfiles, project.paramProfiles.firstOrNull()?.id, project.translations)
    val refs = data.pipelines.map { RegressionRef(ExecutionMode.SCENARIO, it.id) } +
        data.chains.map { RegressionRef(ExecutionMode.CHAIN, it.id) }
    val runs = ProfileMapper.buildFlows(data, refs, testData)
    val paths = mapUnitPaths(runs, project.unitPaths)
    for (run in runs) {
        println("\nPlan ${run.entrypointType} \"${run.entrypointName}\" mocks=${run.activeMockGroupIds}")
        // A unit with no mapped path prints "(inline)"; its source is re-indented line by line so
        // it stays under the id.
        run.resolvedItems.forEach { unit -> println("  ${unit.id}  ${paths[unit.id] ?: "(inline)"}\n    " + unit.source.replace("\n", "\n    ")) }
        // A chain run contributes the scenarios of those of its slots that have one.
        val scenarios = listOfNotNull(run.scenario) + run.chain?.slots.orEmpty().mapNotNull { it.scenario }
        scenarios.flatMap { it.watchers }.forEach { println("  watcher ${it.unit.id} maxRuns=${it.maxRuns}") }
    }

    // Chain runs have no scenario and are never picked here; first throws when no scenario step
    // has retries above zero.
    val walked = runs.first { run -> run.scenario?.steps.orEmpty().any { it.config.retries > 0 } }
    val steps = walked.scenario!!.steps
    println("\nWalking \"${walked.entrypointName}\":")
    val checker = RetryChecker(steps, { _, step -> step.config }, { it.unit.name })
    val walk: suspend () -> Any = { checker.check(PrintingSink) }
    // The continuation prints the walk's result, or rethrows its failure.
    walk.startCoroutine(Continuation(EmptyCoroutineContext) { println("  result: ${it.getOrThrow()}") })

    // Maps each translation app's prefix to its keys; a project without translations gives an
    // empty map.
    val translations = project.translations?.apps.orEmpty().associate { app -> app.prefix to app.entries.map { it.key } }
    val review = ReviewProject(data.flows, data.squads, data.packages, data.pipelines, translations, SignatureCache())
    for (scenario in data.pipelines) {
        println("\n" + ReviewFormatter.formatScenarioReview(FlowReportBuilder.buildReport(scenario, review, null)))
    }
}

/** Prints each step event; every attempt of a step passes, except a step's first one when it has retries. */
internal object PrintingSink : ResultSink<BundleStep> {
    override suspend fun emit(subscriberId: Int, event: BundleStep, reason: SkipReason) =
        println("  skip ${event.unit.name}: ${reason.describe()}")

    override suspend fun emitFlagged(subscriberId: Int, event: BundleStep, success: Boolean, size: Int) =
        println("  start ${event.unit.name} (${size} attempt(s))")

    override suspend fun tryEmit(subscriberId: Int, event: BundleStep, retryMs: Int, durationMs: Int): Boolean {
        // A step with one attempt always passes; otherwise attempt 1 fails and later ones pass, so
        // with 3 attempts 1/3 fails and 2/3 passes.
        val passed = durationMs == 1 || retryMs > 1
        println("  attempt $retryMs/$durationMs of ${event.unit.name}: ${if (passed) "passed" else "failed"}")
        return passed
    }

    override suspend fun send(subscriberId: Int, event: BundleStep, result: StepResult) =
        println("  done ${event.unit.name}: ${result.outcome} after ${result.attempts} attempt(s)")

    override suspend fun delay(millis: Long) = println("  wait $millis ms")
}
