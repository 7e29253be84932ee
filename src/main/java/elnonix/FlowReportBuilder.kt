package elnonix

import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.FlowLint

/** Review logic for a scenario: lint, reuse, layout gaps, reset loops and dismiss warnings. */
object FlowReportBuilder {

    /**
     * Build a scenario's review. [allowedFlowIds], when non-null, restricts the lint, reuse, gap
     * and reset-loop results to those flows; dismiss warnings still cover every resolved flow.
     */
    fun buildReport(
        scenario: ScenarioSpec,
        project: ReviewProject,
        allowedFlowIds: Set<String>?,
    ): ScenarioReview {
        val resolved = scenario.flowsFrom(project.flows)
        val resolver = FunctionResolver.create(project.flows)
        // Distinct by id so a flow composed more than once is parsed and linted once; the order of
        // first appearance is kept.
        val parsed = resolved.distinctBy { it.id }.map { flow -> parseFlow(flow, resolver) }
        val units =
            if (allowedFlowIds == null) parsed else parsed.filter { it.flow.id in allowedFlowIds }
        val lint = units.mapNotNull {
            val diagnostics = if (it.parseError == null)
                FlowLint.lint(it.commands, project.translations) else emptyList()
            // A unit appears only when it has diagnostics or a parse error; lint is skipped for
            // units that failed to parse.
            if (diagnostics.isEmpty() && it.parseError == null) null
            else UnitLint(it.flow.name, diagnostics, it.parseError)
        }
        val reuse = UnitReuseAdvisor.suggestReuse(units, scenario, project)
        val gaps = StepLayoutLinter.lintScenarios(units, project)
        // Reset-loop advice keys off the parsed unit of the scenario's first start flow.
        val primary = scenario.flowIds.firstOrNull()
        // Looked up in all parsed units, not the filtered ones, so the primary flow is found even
        // when excluded by allowedFlowIds.
        val primaryUnits = parsed.firstOrNull { it.flow.id == primary }
        val resetLoops =
            ResetLoopAdvisor.adviseResetLoops(units, primaryUnits)
        // Mapped by flow id so composition order from `flowsFrom` is preserved.
        val parsedById = parsed.associateBy { it.flow.id }
        val dismiss = DismissDialogChecker
            .dismissDialogWarnings(resolved.mapNotNull { parsedById[it.id] })
        return ScenarioReview(scenario.name, lint, reuse, gaps, resetLoops, dismiss)
    }

    /**
     * Parses one flow after expanding its source with [resolver]; a parse failure becomes the
     * unit's error with no commands.
     */
    fun parseFlow(
        flow: E2eFlow,
        resolver: FunctionResolver = FunctionResolver.default,
    ): ReviewUnit = try {
        val lowered = resolver.evaluate(flow.source, flow.name)
        val commands = FlowCommandParser(strict = true)
            .parse(E2eFlowInput(flow.id, flow.name, lowered))
        ReviewUnit(flow, commands, null)
    } catch (e: IllegalArgumentException) {
        ReviewUnit(flow, emptyList(), e.message ?: "does not parse")
    }
}
