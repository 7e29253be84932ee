package elnonix

import ge.devtool.app.e2e.engine.ds.DsFunctionException

/**
 * Resolves calls into the functions units declared by the steps that [supplier] returns.
 *
 * The parsed index is cached and rebuilt only when [supplier] hands back a different list.
 */
class FunctionResolver(
    private val supplier: () -> List<E2eFlow>,
) {

    /**
     * Returns [flow] with its source evaluated, the flow's name acting as the caller.
     */
    fun rewriteStep(flow: E2eFlow): E2eFlow = flow.copy(source = evaluate(step = flow.source, callerUnit = flow.name))

    /**
     * Evaluate one DS statement against the functions units declared in the current step list.
     * A statement calling into a unit recorded as broken throws [DsFunctionException].
     *
     * @param callerUnit name of the calling flow, used in error messages and passed on to the evaluator
     */
    fun evaluate(step: String, callerUnit: String?): String {
        val snapshot = currentSnapshot()
        verifyReads(snapshot = snapshot, source = step, callerUnit = callerUnit)
        val result =
            try {
                // The calling statement is checked for calls into broken units before evaluation,
                // so a broken unit fails with its own reason rather than an evaluator error.
                DsEvaluator.evaluate(step = step, declarations = snapshot.index, callerUnit = callerUnit)
            } catch (e: DsFunctionException) {
                // Name the problems found while building the index, so the failure points at them.
                if (snapshot.errors.isEmpty()) {
                    throw e
                }
                // The evaluator's message comes first and the index errors follow, joined with ";
                // ".
                throw DsFunctionException("${e.message} (${snapshot.errors.joinToString("; ")})")
            }
        // Reference comparison: the evaluator's result is checked again only when it is a
        // different instance from the step.
        if (result !== step) {
            // The rewritten step is checked again for calls into broken units.
            verifyReads(snapshot = snapshot, source = result, callerUnit = callerUnit)
        }
        return result
    }

    /**
     * Throws when [source] calls into a functions unit that [snapshot] recorded as broken.
     */
    private fun verifyReads(
        snapshot: Snapshot,
        source: String,
        callerUnit: String?,
    ) {
        val breach =
            snapshot.patterns.firstOrNull { (calls, _) ->
                calls.containsMatchIn(source)
            }
                ?: return
        val (_, message) = breach
        // With a null caller the message starts with "Calls" rather than naming a flow.
        throw DsFunctionException("${"'$callerUnit' calls".takeIf { callerUnit != null } ?: "Calls"} a function of a functions unit that doesn't read: $message")
    }

    fun evaluateAll(steps: List<E2eFlow>): List<E2eFlow> = steps.map(::rewriteStep)

    /**
     * Parsed index of the current step list, rebuilt only when the supplier returns a different list instance.
     *
     * A functions unit that fails to parse, and a function declared more than once, are recorded as errors;
     * a call into one of them throws [DsFunctionException].
     */
    private fun currentSnapshot(): Snapshot {
        val steps = supplier()
        // Reference equality, not content equality: an equal but newly built list still triggers a
        // rebuild, while a list mutated in place keeps the stale snapshot.
        cache?.takeIf { it.steps === steps }?.let { return it }

        val built = buildSnapshot(steps)

        // Two threads may both rebuild for the same list; the volatile write means the last one
        // wins, and both snapshots are equivalent.
        cache = built
        return built
    }

    @Volatile
    private var cache: Snapshot? = null

    private class Snapshot(
        val steps: List<E2eFlow>,
        val index: DeclarationIndex,
        val errors: List<String>,
        // What a call to a broken function looks like, for [verifyReads]
        val patterns: List<Pair<Regex, String>>,
    )

    companion object {
        val default: FunctionResolver get() = EMPTY

        private val scopePattern = Regex("""^\s*scope\(\s*(\w+)\s*\)""", RegexOption.MULTILINE)
        private val funPattern = Regex("""^\s*fun\s+(\w+)""", RegexOption.MULTILINE)

        private val EMPTY = FunctionResolver(supplier = ::noFunctions)

        private fun noFunctions(): List<E2eFlow> = emptyList()

        private fun quote(it: FunctionDeclaration): String = "'${it.shortName}'"

        private fun firstGroup(it: MatchResult): String = it.groupValues[1]

        private fun isNotBuiltin(name: String): Boolean = name !in DsEvaluator.builtins()

        private fun identity(steps: List<E2eFlow>): List<E2eFlow> = steps

        /**
         * Source of each step that carries functions, keyed by a unique name.
         */
        internal fun sourceByName(steps: List<E2eFlow>): Map<String, String> = keyedSteps(steps).mapValues { it.value.source }

        /**
         * Same keys as sourceByName, so both maps line up entry for entry.
         */
        internal fun idByName(steps: List<E2eFlow>): Map<String, String> = keyedSteps(steps).mapValues { it.value.id }

        private fun keyedSteps(steps: List<E2eFlow>): Map<String, E2eFlow> {
            val carriers = steps.filter { DsEvaluator.hasCalls(it.source) }
            val occurrences = carriers.groupingBy { it.name }.eachCount()

            val result = mutableMapOf<String, E2eFlow>()

            for (flow in carriers) {
                // A repeated name gets the step id appended.
                var key = if (occurrences.getValue(flow.name) > 1) "${flow.name} [${flow.id}]" else flow.name
                // Append the id again until the key is unique.
                while (key in result) key = "$key [${flow.id}]"
                result[key] = flow
            }

            return result
        }

        /**
         * Resolver over a fixed step list; its index is built once and then cached.
         */
        fun create(initial: List<E2eFlow>): FunctionResolver = FunctionResolver(supplier = { identity(initial) })

        private fun buildSnapshot(steps: List<E2eFlow>): Snapshot {
            val errors = mutableListOf<String>()
            val broken = mutableListOf<Pair<Regex, String>>()

            val all =
                steps.filter { DsEvaluator.hasCalls(it.source) }.flatMap { step ->
                    try {
                        DsEvaluator.declarations(
                            source = step.source,
                            owner = step.name,
                        )
                    } catch (e: Throwable) {
                        val reason = "functions unit ${e.message}"

                        errors.add(reason)
                        // A unit with no scope and no non-builtin fun gives no pattern; its error
                        // is still reported, but calls into it are not blocked.
                        unitPattern(step.source)?.let { broken.add(it to reason) }

                        // A unit that fails to parse contributes no declarations.
                        emptyList()
                    }
                }

            // A function declared more than once is reported and left out of the index.
            val duplicates =
                all
                    .groupBy { Triple(it.unit, it.name, it.signature) }
                    .filterValues { it.size > 1 }

            for (sameFunction in duplicates.values) {
                val first = sameFunction.first()
                val reason = "${first.qualifiedName} is declared in ${sameFunction.joinToString(" and ", transform = ::quote)}"

                errors.add(reason)
                // The pattern covers every call to that name in the unit, whatever the signature.
                broken.add(callPattern(first.unit, first.name) to reason)
            }

            // Every copy of a duplicate is dropped, not just the extra ones, so no declaration of
            // it is chosen arbitrarily.
            val declarations = all.filter { Triple(it.unit, it.name, it.signature) !in duplicates }

            return Snapshot(steps, DeclarationIndex(declarations), errors, broken)
        }

        /** How a call to [name], written plainly or with [unit] as its namespace, is recognised as a call to it. */
        private fun callPattern(
            unit: String?,
            name: String,
        ): Regex {
            val namespace = unit?.let { "${Regex.escape(it)}\\s*\\.\\s*" }.orEmpty()
            // Calls are matched only at the start of a line, after optional whitespace.
            return Regex("""(?m)^\s*$namespace${Regex.escape(name)}\s*\(""")
        }

        /**
         * How a call into the unit in [source] is recognised: a namespace call when it declares a scope,
         * otherwise a bare call to one of its non-builtin `fun`s; null when neither is found.
         */
        private fun unitPattern(source: String): Regex? {
            val namespace = scopePattern.find(source)
            if (namespace != null) {
                // Only the first scope(...) in the source is used.
                return Regex("""(?m)^\s*${Regex.escape(namespace.groupValues[1])}\s*\.\s*\w+\s*\(""")
            }

            val names =
                funPattern
                    .findAll(source)
                    .map(::firstGroup)
                    .filter(::isNotBuiltin)
                    .map { Regex.escape(it) }
                    .toList()

            // Builtin names are excluded, so a broken unit does not block calls to builtins it
            // happens to redefine.
            return if (names.isEmpty()) null else Regex("""(?m)^\s*(${names.joinToString("|")})\s*\(""")
        }
    }
}
