/*
 * Tests how scenarios and chains become ordered, named run units, and how a list of steps is
 * walked with retries, run conditions, start offsets and cancellation. It also tests device
 * presets, priority sorting and device queues. The `walk` helper builds a `RetryChecker` and runs
 * its `check` against a `RecordingSink` through `runSuspend`. Every sink call appends one string
 * to `events`, so tests can compare the exact call order. The planner tests share the flows and
 * scenarios declared below. `FlowPlanner.resolve` yields a plan plus links, and `mapUnitPaths`
 * turns a plan into a map from unit ids to unit files.
 */
package elnonix

import ge.devtool.app.model.DevicePlatform
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Records every event of a walk; items in [failing] fail every attempt. */
internal class RecordingSink(
    private val failing: Set<String> = emptySet(),
    private val onTry: () -> Unit = {},
) : ResultSink<String> {
    // One string per sink call, in call order, so a test can assert the exact sequence of starts,
    // attempts, delays, results and skips.
    val events = mutableListOf<String>()

    // A skipped step is recorded with its reason's `describe()` text, for example "skip last: not
    // run: stopped after \"bad\" failed".
    override suspend fun emit(subscriberId: Int, event: String, reason: SkipReason) {
        events += "skip $event: ${reason.describe()}"
    }

    // The walk calls this before a step's attempts. The expected events show first=true attempts=1
    // for a passing step with default config, and first=false attempts=3 for the failing one with
    // retries = 2.
    override suspend fun emitFlagged(subscriberId: Int, event: String, success: Boolean, size: Int) {
        events += "start $event first=$success attempts=$size"
    }

    // `onTry` runs after the attempt is recorded but before the result is returned. This lets a
    // test flip its cancellation flag while an attempt is in progress. An attempt succeeds unless
    // the item is in `failing`, so a failing item fails on every retry.
    override suspend fun tryEmit(subscriberId: Int, event: String, retryMs: Int, durationMs: Int): Boolean {
        events += "try $event $retryMs/$durationMs"
        onTry()
        return event !in failing
    }

    override suspend fun send(subscriberId: Int, event: String, result: StepResult) {
        events += "result $event $result"
    }

    // The delay is only recorded and never waits, so retry delays add no time to the tests.
    override suspend fun delay(millis: Long) {
        events += "delay $millis"
    }
}

class PlanningTest {

    /**
     * Starts the block with an empty context and stores its result. This only works because
     * `RecordingSink` never actually suspends, so the block finishes before `startCoroutine`
     * returns. If the block did suspend, `out` would still be null and `!!` would throw.
     */
    private fun <R> runSuspend(block: suspend () -> R): R {
        var out: Result<R>? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { out = it })
        return out!!.getOrThrow()
    }

    /**
     * Each item is looked up in `configs`, falling back to `PipelineStepConfig.DEFAULT`. The `{ it
     * }` argument passes items through unchanged, so the sink events carry the item strings
     * themselves.
     */
    private fun walk(
        items: List<String>,
        configs: Map<String, PipelineStepConfig>,
        sink: RecordingSink,
        start: Int = 0,
        isCancelled: () -> Boolean = { false },
    ): WalkResult = runSuspend {
        RetryChecker(items, { _, item -> configs[item] ?: PipelineStepConfig.DEFAULT }, { it }, start, isCancelled)
            .check(sink)
    }

    /**
     * `w1` has no squad and is used only as a watcher unit by the scenarios and chains below.
     */
    private val flows = listOf(
        E2eFlow("f1", "sq1", "Log In!", "tapOn(\"Log in\")"),
        E2eFlow("f2", "sq1", "Checkout", "tapOn(\"Pay\")"),
        E2eFlow("w1", null, "Popup", "tapOn(\"Close\")"),
    )

    // flowIds name a missing flow between f1 and f2, so f2's config sits at step index 2, not flow index 1.
    private val s1 = ScenarioSpec(
        id = "s1", name = "Buy", squadId = "sq1", flowIds = listOf("f1", "missing", "f2"),
        nodeConfigs = mapOf(StepNames.indexedKey(2, "f2") to PipelineStepConfig(retries = 2)),
        mockGroupIds = setOf("m1"), watchBindings = listOf(WatcherRef("w1", 3)),
    )
    /**
     * A scenario with no squad whose only step is an inline node, keyed the same way as in
     * `flowIds`.
     */
    private val s2 = ScenarioSpec(
        id = "s2", name = "Inline", flowIds = listOf("inline::a"),
        inlineNodes = mapOf("inline::a" to ChainOption("Inline A", "tapOn(\"A\")")),
    )

    /**
     * The single squad is named "Shop", and that name becomes the module name of plans for `s1`.
     */
    private fun planner(vararg chains: PipelineChain) = FlowPlanner(
        BundlePlan.fromDefinition(
            ProjectData(
                squads = listOf(Squad("sq1", "Shop")), flows = flows,
                pipelines = listOf(s1, s2), chains = chains.toList(),
            ),
        ),
    )

    @Test
    fun `plans a scenario and a chain with a nested chain, watchers and an inline step`() {
        val c2 = PipelineChain(id = "c2", name = "Inner", pipelineIds = listOf("s2"))
        val c1 = PipelineChain(
            id = "c1", name = "Main", pipelineIds = listOf("s1", "chain::c2", "inline::x"),
            inlineFlows = mapOf("inline::x" to ChainOption("Inline X", "externalKey(\"KEY-9\")\ntapOn(\"X\")")),
            activeMockGroupIds = setOf("m2"), watchers = listOf(WatcherRef("w1", 7)),
        )
        val planner = planner(c1, c2)

        // Unit ids join the scenario id, a two-digit position among the resolved flows and the
        // flow name turned into a slug ("Log In!" gives "log-in"). The missing flow is dropped, so
        // checkout gets 01 even though it is step 2.
        val single = planner.resolve(ExecutionMode.SCENARIO, "s1", StepResolver.Default)!!.plan
        assertEquals(listOf("s1__00__log-in", "s1__01__checkout"), single.resolvedItems.map { it.id })
        assertEquals(listOf("m1"), single.activeMockGroupIds)
        assertEquals("Shop", single.scenario!!.moduleName)
        // The config keyed by step index 2 lands on checkout, the second resolved step, so step
        // configs follow the original index.
        assertEquals(listOf(PipelineStepConfig.DEFAULT, PipelineStepConfig(retries = 2)), single.scenario!!.steps.map { it.config })
        // An unknown scenario id resolves to null rather than an empty plan.
        assertNull(planner.resolve(ExecutionMode.SCENARIO, "nope", StepResolver.Default))

        val result = planner.resolve(ExecutionMode.CHAIN, "c1", StepResolver.Default)!!
        val run = result.plan
        assertEquals(Triple(ExecutionMode.CHAIN, "c1", "Main"), Triple(run.entrypointType, run.entrypointId, run.entrypointName))
        // The chain's own mock groups are used, and the scenario's "m1" does not appear in the
        // chain run.
        assertEquals(listOf("m2"), run.activeMockGroupIds)
        // Each id is prefixed by the chain id and slot index. The nested chain adds its own level
        // (c2__00), and the inline slot uses its key "inline::x" in place of a scenario id.
        assertEquals(
            listOf(
                "c1__00__s1__00__log-in", "c1__00__s1__01__checkout",
                "c1__01__c2__00__s2__00__inline-a", "c1__02__inline::x__00__inline-x",
            ),
            run.resolvedItems.map { it.id },
        )
        val (own, nested, inline) = run.chain!!.slots
        // The scenario's own watcher (3) wins over the chain's (7); the nested chain inherits the chain's.
        assertEquals(listOf("c1__00__s1__w00__w1" to 3), own.scenario!!.watchers.map { it.unit.id to it.maxRuns })
        assertEquals(listOf(7), nested.chain!!.slots.single().scenario!!.watchers.map { it.maxRuns })
        // The inline step's source starts with `externalKey("KEY-9")`, and that value becomes the
        // scenario's external key.
        assertEquals("KEY-9", inline.scenario!!.externalKey)
        // Each resolved unit is paired with its slot index, its scenario or inline key, its
        // original step index and its flow key. f2 keeps step index 2 here even though it is the
        // second resolved unit.
        assertEquals(
            listOf(PlanUnitRef(0, "s1", 0, "f1"), PlanUnitRef(0, "s1", 2, "f2"),
                PlanUnitRef(1, "s2", 0, "inline::a"), PlanUnitRef(2, "inline::x", 0, "inline::x")),
            result.links,
        )

        // Watcher units also get paths, through their flow id "w1". The inline steps have no entry
        // in the file map and are left out of the result.
        val paths = mapUnitPaths(listOf(run), mapOf("f1" to "a/log-in.ds", "f2" to "a/checkout.ds", "w1" to "w/popup.ds"))
        assertEquals(
            mapOf(
                "c1__00__s1__00__log-in" to "a/log-in.ds", "c1__00__s1__01__checkout" to "a/checkout.ds",
                "c1__00__s1__w00__w1" to "w/popup.ds", "c1__01__c2__00__s2__w00__w1" to "w/popup.ds",
                "c1__02__inline::x__w00__w1" to "w/popup.ds",
            ),
            paths,
        )
    }

    @Test
    fun `a chain that refers to itself directly or through another is skipped`() {
        // c1 names itself directly and also names c2, which points back to c1.
        val c1 = PipelineChain(id = "c1", name = "One", pipelineIds = listOf("s1", "chain::c1", "chain::c2"))
        val c2 = PipelineChain(id = "c2", name = "Two", pipelineIds = listOf("chain::c1", "s2"))
        val chain = planner(c1, c2).resolve(ExecutionMode.CHAIN, "c1", StepResolver.Default)!!.plan.chain!!
        // The direct self-reference is dropped. A scenario slot is labelled with the scenario's
        // name, and a chain slot with the chain's name.
        assertEquals(listOf("Buy", "Two"), chain.slots.map { it.label })
        // Inside c2, the reference back to c1 is dropped as well, leaving only the `s2` slot.
        assertEquals(listOf("Inline"), chain.slots[1].chain!!.slots.map { it.label })
    }

    @Test
    fun `walks three steps, retrying the failing one and stopping after it`() {
        val sink = RecordingSink(failing = setOf("bad"))
        val configs = mapOf("bad" to PipelineStepConfig(retries = 2, retryDelayMs = 5))
        // Worked case: retries = 2 gives 3 attempts ("try bad 1/3" to "3/3"). A 5 ms delay comes
        // between attempts but not after the last one. The failure stops the run, so "last" is
        // skipped and the whole walk is FAILED.
        val result = walk(listOf("ok", "bad", "last"), configs, sink)
        assertEquals(WalkResult(TestOutcome.FAILED, listOf(TestOutcome.PASSED, TestOutcome.FAILED, TestOutcome.SKIPPED)), result)
        assertEquals(
            listOf(
                "start ok first=true attempts=1", "try ok 1/1",
                "result ok StepResult(outcome=PASSED, attempts=1, maxAttempts=1, stopsRun=false)",
                "start bad first=false attempts=3", "try bad 1/3", "delay 5", "try bad 2/3", "delay 5", "try bad 3/3",
                "result bad StepResult(outcome=FAILED, attempts=3, maxAttempts=3, stopsRun=true)",
                "skip last: not run: stopped after \"bad\" failed",
            ),
            sink.events,
        )
    }

    @Test
    fun `a failure with CONTINUE lets later steps run, and runIf sees it`() {
        val configs = mapOf(
            "bad" to PipelineStepConfig(onFailure = FailureAction.CONTINUE),
            "fix" to PipelineStepConfig(runIf = RunCondition.IF_PREVIOUS_FAILED),
            "more" to PipelineStepConfig(runIf = RunCondition.IF_PREVIOUS_FAILED),
        )
        val sink = RecordingSink(failing = setOf("bad"))
        // "bad" fails but CONTINUE lets the walk go on. "fix" runs because the previous step
        // failed, and it passes. "more" is then skipped because its previous step, "fix", passed.
        val result = walk(listOf("bad", "fix", "more"), configs, sink)
        assertEquals(listOf(TestOutcome.FAILED, TestOutcome.PASSED, TestOutcome.SKIPPED), result.outcomes)
        assertEquals("skip more: not run: run if previous failed, but the previous step passed", sink.events.last())
    }

    @Test
    fun `a start index and a cancellation skip steps with their reasons`() {
        val sink = RecordingSink()
        // The start index is 0-based, while the skip reason counts from 1 ("run started from step
        // 2"). The skipped first step does not stop the overall outcome from being PASSED.
        assertEquals(WalkResult(TestOutcome.PASSED, listOf(TestOutcome.SKIPPED, TestOutcome.PASSED)), walk(listOf("a", "b"), emptyMap(), sink, start = 1))
        assertEquals("skip a: not run: run started from step 2", sink.events.first())

        // Cancelled during the first attempt: the retry is cut off and every later step is skipped.
        var cancelled = false
        val cancelSink = RecordingSink(failing = setOf("a"), onTry = { cancelled = true })
        // With retries = 3, step "a" could make 4 attempts. The flag is set during the first
        // attempt, so only one attempt happens, and CONTINUE does not keep "b" from being skipped.
        val result = walk(listOf("a", "b"), mapOf("a" to PipelineStepConfig(retries = 3, onFailure = FailureAction.CONTINUE)), cancelSink) { cancelled }
        assertEquals(listOf(TestOutcome.FAILED, TestOutcome.SKIPPED), result.outcomes)
        assertEquals(1, cancelSink.events.count { it.startsWith("try") })
        assertEquals("skip b: not run: run stopped", cancelSink.events.last())

        // Only skipped steps combine to SKIPPED.
        assertEquals(TestOutcome.SKIPPED, walk(listOf("a"), emptyMap(), RecordingSink(), start = 1).outcome)
    }

    @Test
    fun `each run condition decides from the earlier outcomes, ignoring skipped ones`() {
        val p = TestOutcome.PASSED
        val f = TestOutcome.FAILED
        val s = TestOutcome.SKIPPED
        // Returns the `why` text of the skip reason, or null when the condition lets the step run.
        fun why(condition: RunCondition, vararg prior: TestOutcome) = ConditionEvaluator.skipReason(condition, prior.toList())?.why
        assertNull(why(RunCondition.ALWAYS))
        // Skipped outcomes are ignored, so the previous step here is the passing one, even though
        // a failure comes earlier.
        assertNull(why(RunCondition.IF_PREVIOUS_PASSED, f, p, s))
        assertEquals("the previous step failed", why(RunCondition.IF_PREVIOUS_PASSED, p, f))
        // A history made only of skipped steps counts as no earlier step at all.
        assertEquals("no step ran before it", why(RunCondition.IF_PREVIOUS_PASSED, s))
        assertNull(why(RunCondition.IF_PREVIOUS_FAILED, f, s))
        assertEquals("the previous step passed", why(RunCondition.IF_PREVIOUS_FAILED, f, p))
        assertNull(why(RunCondition.IF_ANY_FAILED, f, p))
        // With an empty history, IF_ANY_FAILED gives "no step failed", while IF_ALL_PASSED gives
        // "no step ran before it".
        assertEquals("no step failed", why(RunCondition.IF_ANY_FAILED))
        assertNull(why(RunCondition.IF_ALL_PASSED, p, s))
        assertEquals("a step failed", why(RunCondition.IF_ALL_PASSED, p, f))
        assertEquals("no step ran before it", why(RunCondition.IF_ALL_PASSED))
        // `describe()` builds "not run: run if <condition>, but <why>".
        assertEquals(
            "not run: run if all passed, but a step failed",
            ConditionEvaluator.skipReason(RunCondition.IF_ALL_PASSED, listOf(f))!!.describe(),
        )
    }

    @Test
    fun `slot start and step text per attempt`() {
        val spec = ScenarioSpec(id = "s", name = "S")
        val clear = PipelineStepConfig(clearState = true)
        // A scenario without `restart`, with the default config and false as the last argument,
        // continues the previous session and does not clear state.
        assertEquals(SlotStartResolver.SlotStart(isContinuation = true, clearState = false), SlotStartResolver.slotStartFor(spec, PipelineStepConfig.DEFAULT, false))
        assertEquals(SlotStartResolver.SlotStart(isContinuation = false, clearState = false), SlotStartResolver.slotStartFor(spec.copy(restart = true), PipelineStepConfig.DEFAULT, false))
        // Either `restart` on the spec or true as the last argument makes the slot start fresh
        // rather than continue.
        assertEquals(SlotStartResolver.SlotStart(isContinuation = false, clearState = false), SlotStartResolver.slotStartFor(spec, PipelineStepConfig.DEFAULT, true))
        // Clearing state is reported only when the config asks for it, here with a fresh start.
        assertEquals(SlotStartResolver.SlotStart(isContinuation = false, clearState = true), SlotStartResolver.slotStartFor(spec, clear, true))

        val source = "launchApp()\ntapOn(\"Go\")"
        // With a clear-state start the resolved text has an active filter. The continued start
        // below has no filter command but keeps the step's own `tapOn`.
        val cleared = SlotStartResolver.resolveDisplayName(source, clear, 0, true, SlotStartResolver.slotStartFor(spec, clear, false))
        assertTrue(E2eCommandFilter.isFilterActive(cleared))
        val continued = SlotStartResolver.resolveDisplayName(source, PipelineStepConfig.DEFAULT, 0, true, SlotStartResolver.slotStartFor(spec, PipelineStepConfig.DEFAULT, false))
        assertFalse(E2eCommandFilter.hasFilterCommand(continued))
        assertTrue("tapOn" in continued)
    }

    @Test
    fun `a preset resolves pinned devices and platform counts from the unclaimed ones`() {
        val preset = RunPreset(
            name = "Phones", split = SplitMode.BALANCED, retries = 1,
            devices = listOf(PresetDevice.forAnyCount(DevicePlatform.IOS, 2), PresetDevice.forSerial(DevicePlatform.IOS, "I9", "iPhone")),
        )
        val online = listOf(
            OnlineDevice("I9", DevicePlatform.IOS), OnlineDevice("A1", DevicePlatform.ANDROID), OnlineDevice("I1", DevicePlatform.IOS),
        )
        // The pinned serial "I9" is taken first. The any-count entry then takes iOS devices from
        // those not yet claimed, and only "I1" is left. That yields the note "any 2 ios: 1
        // online". The Android device is never used.
        val ready = PresetResolver.resolve(preset, online) as DeviceReadiness.Ready
        assertEquals(listOf("I1", "I9"), ready.devices.map { it.serial })
        assertEquals(listOf("any 2 ios: 1 online"), ready.notes)
        assertEquals(1, ready.retries)

        // BALANCED gives one shared queue. "a" has no priority and comes first, then higher values
        // come before lower ones: c (9) before b (5).
        val queue = AssignmentPlanner.plan(RunSplit(ready.split), listOf("a", "b", "c"), ready.devices.map { it.serial }, mapOf("b" to 5L, "c" to 9L))
        assertEquals(RunQueue.SharedQueue(listOf("a", "c", "b"), listOf("I1", "I9")), queue)

        // When no preset device is online, the message lists each device as "name (serial)".
        val offline = preset.copy(devices = listOf(PresetDevice.forSerial(DevicePlatform.ANDROID, "X", "Pixel")))
        assertEquals(
            DeviceReadiness.Unavailable("None of the devices of preset \"Phones\" is online: Pixel (X)."),
            PresetResolver.resolve(offline, online),
        )
        // An empty device list gives the same message ending in "none set".
        assertEquals(
            DeviceReadiness.Unavailable("None of the devices of preset \"Phones\" is online: none set."),
            PresetResolver.resolve(preset.copy(devices = emptyList()), online),
        )
    }

    @Test
    fun `unprioritised names come first in order, ties keep their order`() {
        // Names without a priority keep their order at the front. The rest go from high to low
        // value, and the two 5s (q, r) keep their input order.
        assertEquals(
            listOf("u1", "u2", "q", "r", "p"),
            QueueSorter.sortByPriority(listOf("p", "u1", "q", "u2", "r"), mapOf("p" to 1L, "q" to 5L, "r" to 5L)),
        )
    }

    @Test
    fun `SAME gives every device the full list, MANUAL keeps only eligible devices and names`() {
        // SAME copies the full name list to every device.
        assertEquals(
            RunQueue.PerDevice(mapOf("d1" to listOf("a", "b"), "d2" to listOf("a", "b"))),
            AssignmentPlanner.plan(RunSplit.SAME, listOf("a", "b"), listOf("d1", "d2"), emptyMap()),
        )
        // For MANUAL, d1's duplicate "b" and unknown "x" are dropped, keeping the first order (b,
        // a). d2 is left with nothing and d3 is not in the device list, so both disappear.
        val manual = RunSplit.manual(mapOf("d1" to listOf("b", "x", "b", "a"), "d2" to listOf("x"), "d3" to listOf("a")))
        assertEquals(
            RunQueue.PerDevice(mapOf("d1" to listOf("b", "a"))),
            AssignmentPlanner.plan(manual, listOf("a", "b"), listOf("d1", "d2"), emptyMap()),
        )
    }
}
