/*
 * Turns one scenario or chain from a BundlePlan into a BundleRun, together with the PlanUnitRef
 * links recorded while building it. resolve finds the id in maps built from the source.
 * planScenario or planChain then creates a PlanBuilder, which asks the StepResolver for its
 * chooser only when it first needs it, and appends one link per step it builds. Chains recurse
 * through buildChain and buildChainStep, passing down a ChainContext that carries the id prefix,
 * the chain ids already visited, the top-level slot index and the merged watcher bindings.
 */
package elnonix

import kotlin.text.Regex

/**
 * Builds a [BundleRun] from a scenario or chain definition, together with the
 * [PlanUnitRef] links collected while planning it.
 */
class FlowPlanner(private val source: BundlePlan) {

    private class StepRef(
        val prefix: String,
        val index: Int,
        val bindings: List<WatcherRef> = emptyList(),
    )

    private class ChainContext(
        val prefix: String,
        val seen: Set<String>,
        val index: Int?,
        val bindings: List<WatcherRef>,
    )

    class PlanResult(val plan: BundleRun, val links: List<PlanUnitRef>)

    /**
     * Returns null when the id is not in the matching map, so an unknown id yields no plan at all.
     */
    fun resolve(type: ExecutionMode, id: String, resolver: StepResolver): PlanResult? = when (type) {
        ExecutionMode.SCENARIO -> scenarios[id]?.let { planScenario(it, resolver) }
        ExecutionMode.CHAIN -> chains[id]?.let { planChain(it, resolver) }
    }

    /** Lazily resolves the step chooser and collects the plan links of one run. */
    private inner class PlanBuilder(chooserFactory: () -> ListTransformer) {
        /**
         * The factory runs only when the chooser is first used, so a run whose scenarios have no
         * flows and no watcher targets never calls the resolver.
         */
        private val chooser: ListTransformer by lazy(LazyThreadSafetyMode.NONE, chooserFactory)
        /**
         * One list serves the whole tree, so links end up in the order their steps were built,
         * across nested chains.
         */
        val links = mutableListOf<PlanUnitRef>()

        fun buildScenario(spec: ScenarioSpec, flows: List<E2eFlow>, ref: StepRef): BundleScenario {
            // This returns before touching the chooser, so it adds no links and creates no
            // watchers.
            if (flows.isEmpty()) {
                return BundleScenario(
                    id = spec.id, name = spec.name, restart = spec.restart,
                    steps = emptyList(), watchers = emptyList(), externalKey = null, moduleName = null,
                )
            }

            // Merges the scenario's own bindings with those inherited from the enclosing chains.
            val resolvedBindings = WatcherRef.mergeUnique(spec.watchBindings, ref.bindings)
            val watchers = buildBindings(spec, resolvedBindings, flows, ref.prefix)
            // Each chosen entry is paired by position with flows[i], which gives its source id,
            // and with indices[i], which gives its position in spec.flowIds.
            val chosen = chooser.transform(flows)
            // For example, flowIds [a, b, c] with flows holding only a and c gives [0, 2].
            val indices = Helpers.matchingIndices(spec, flows)
            val units = chosen.mapIndexed { i, flow ->
                val meta = flows[i]
                links += PlanUnitRef(ref.index, spec.id, indices[i], meta.id)
                // For example, empty prefix, spec id "login", i = 3 and flow name "Sign In!" give
                // "login__03__sign-in".
                BundleStep(
                    unit = BundleUnit(
                        id = "${ref.prefix}${spec.id}__${Helpers.padIndex(i)}__${Helpers.slugify(meta.name)}",
                        name = flow.name,
                        source = flow.source,
                        scenarioName = spec.name,
                        sourceFlowId = meta.id,
                    ),
                    config = spec.stepConfig(indices[i], meta.id),
                )
            }
            val step = selectStep(spec, flows)

            // Uses the spec's own key if it has one; otherwise it uses the trimmed selector value
            // of the single selected flow, and an empty value becomes null.
            val externalKey = spec.externalKey
                ?: step?.let { Selector.fromSource(it.source).value?.trim()?.takeIf { key -> key.isNotEmpty() } }

            return BundleScenario(
                id = spec.id,
                name = spec.name,
                restart = spec.restart,
                steps = units,
                watchers = watchers,
                externalKey = externalKey,
                moduleName = (spec.squadId ?: step?.squadId)?.let { source.moduleNames[it] },
            )
        }

        private fun buildBindings(
            spec: ScenarioSpec,
            bindings: List<WatcherRef>,
            flows: List<E2eFlow>,
            prefix: String,
        ): List<BundleWatcher> {
            // Bindings whose unitId matches no source flow are skipped, but the index kept is
            // still the binding's position in the full list.
            val targetSteps = bindings.mapIndexedNotNull { index, binding ->
                val s = flowsById[binding.unitId] ?: return@mapIndexedNotNull null
                Triple(index, s, binding.maxRuns)
            }
            // Returning here keeps the lazy chooser from being created just for watchers.
            if (targetSteps.isEmpty()) return emptyList()

            // The combined flows are paired by position with targetSteps.
            return chooser.combine(flows, targetSteps.map { it.second }).mapIndexed { i, flow ->
                val (index, s, limit) = targetSteps[i]
                BundleWatcher(
                    unit = BundleUnit(
                        id = BundleIdFactory.buildWatcherId(prefix, spec.id, index, s.id),
                        name = flow.name,
                        source = flow.source,
                        scenarioName = spec.name,
                        sourceFlowId = s.id,
                    ),
                    maxRuns = limit,
                )
            }
        }

        fun buildChain(chain: PipelineChain, ctx: ChainContext): BundleChain {
            val resolvedBindings = WatcherRef.mergeUnique(chain.watchers, ctx.bindings)
            // Slots that build to null are dropped, so slot positions can differ from positions in
            // pipelineIds.
            val slots = chain.pipelineIds.mapIndexedNotNull { i, stepKey ->
                val childCtx = ChainContext(
                    prefix = "${ctx.prefix}${chain.id}__${Helpers.padIndex(i)}__",
                    seen = ctx.seen + chain.id,
                    index = ctx.index ?: i,
                    bindings = resolvedBindings,
                )
                buildChainStep(chain, i, stepKey, childCtx)
            }
            return BundleChain(id = chain.id, name = chain.name, slots = slots)
        }

        private fun buildChainStep(chain: PipelineChain, i: Int, stepKey: String, ctx: ChainContext): BundleSlot? {
            val config = chain.getSlotConfig(i, stepKey)

            // Nested chain
            if (ScenarioRules.isChainRef(stepKey)) {
                // A missing nested chain drops the slot.
                val nested = chains[stepKey.removePrefix("chain::")] ?: return null
                // A chain already on the current path is skipped, which stops cycles.
                if (nested.id in ctx.seen) return null
                val slot = BundleSlot(config = config, chain = buildChain(nested, ctx))
                // A nested chain that yields no units is dropped.
                return if (slot.units.isNotEmpty()) slot else null
            }

            // Scenario step
            val spec = StepLookup.findStep(stepKey, source.flows, references = source.scenarios) { getStepDef(chain, it) } ?: return null
            val flows = spec.flowsFrom(source.flows)
            // Unlike planning a scenario directly, a step with no flows is dropped here rather
            // than kept as an empty scenario.
            if (flows.isEmpty()) return null
            // The index is never null here, because buildChain sets it from ctx.index or i. It
            // keeps the top-level slot position, so every step under top-level slot 2 links with
            // index 2.
            val stepRef = StepRef(ctx.prefix, checkNotNull(ctx.index), ctx.bindings)
            return BundleSlot(config = config, scenario = buildScenario(spec, flows, stepRef))
        }

        private fun getStepDef(chain: PipelineChain, stepKey: String): ChainOption? =
            chain.inlineFlows[stepKey]
    }

    /**
     * associateBy keeps the last entry when ids repeat, as do the two maps below.
     */
    private val scenarios = source.scenarios.associateBy { it.id }
    private val chains = source.chains.associateBy { it.id }
    private val flowsById = source.flows.associateBy { it.id }

    private fun planScenario(spec: ScenarioSpec, resolver: StepResolver): PlanResult {
        val flows = spec.flowsFrom(source.flows)
        val running = PlanBuilder { resolver.forScenario(spec, flows) }
        // A standalone scenario has no id prefix and records its links with index 0.
        val scenario = running.buildScenario(spec, flows, StepRef("", 0))
        return PlanResult(
            plan = BundleRun(
                entrypointType = ExecutionMode.SCENARIO,
                entrypointId = spec.id,
                entrypointName = spec.name,
                activeMockGroupIds = spec.mockGroupIds.toList(),
                scenario = scenario,
                chain = null,
            ),
            links = running.links,
        )
    }
    private fun planChain(chain: PipelineChain, resolver: StepResolver): PlanResult {
        val running = PlanBuilder { resolver.forSlot(chain) }
        // The root context has no prefix, no visited chains, no index yet and no inherited
        // bindings.
        val chainBundle = running.buildChain(chain, ChainContext("", emptySet(), null, emptyList()))
        return PlanResult(
            plan = BundleRun(
                entrypointType = ExecutionMode.CHAIN,
                entrypointId = chain.id,
                entrypointName = chain.name,
                activeMockGroupIds = chain.activeMockGroupIds.toList(),
                scenario = null,
                chain = chainBundle,
            ),
            links = running.links,
        )
    }

    /** The single flow of a scenario whose id qualifies for it, used for its external key and variable lookup. */
    private fun selectStep(spec: ScenarioSpec, flows: List<E2eFlow>): E2eFlow? = when {
        // singleOrNull gives null when there are zero flows or more than one, here and on the next
        // line.
        ScenarioRules.isSingleFlowRef(spec.id) -> flows.singleOrNull()
        ScenarioRules.isDirectSource(spec.id) -> flows.singleOrNull()
        else -> null
    }

    private object Helpers {
        private val nonSlugChars = Regex("[^a-z0-9]+")

        fun matchingIndices(spec: ScenarioSpec, flows: List<E2eFlow>): List<Int> {
            val ids = flows.map { it.id }.toHashSet()
            return spec.flowIds.withIndex().filter { it.value in ids }.map { it.index }
        }

        /**
         * 3 becomes "03", while 12 and 123 stay as they are.
         */
        fun padIndex(i: Int): String = i.toString().padStart(2, '0')

        /**
         * For example, "Sign In!" becomes "sign-in", and "!!!" becomes "flow".
         */
        fun slugify(s: String): String =
            s.lowercase().replace(nonSlugChars, "-").trim('-').ifBlank { "flow" }
    }
}
