/*
 * Turns a ScenarioReview into text: formatFindings lists per-unit lint warnings first, then each
 * non-empty advice section as a titled, dash-prefixed list, and formatScenarioReview adds a header
 * or gives one no-findings line.
 */
package elnonix

import ge.devtool.app.e2e.engine.FlowLintWarning

object ReviewFormatter {
    fun formatWarning(w: FlowLintWarning): String = buildString {
        append(w.line?.let { "line $it" } ?: "flow")
        append(" [").append(w.rule).append("]")
        w.costs?.let { append(", costs ").append(CostFormatter.format(it)) }
        append(": ").append(w.message)
    }

    fun formatLintReports(reports: List<UnitLint>): List<String> = reports.flatMap { unit ->
        if (unit.parseError != null) {
            listOf("- ${unit.unitName}: does not parse: ${unit.parseError}")
        } else {
            unit.warnings.map { "- ${unit.unitName}: ${formatWarning(it)}" }
        }
    }

    fun formatFindings(r: ScenarioReview): String =
        buildList {
            if (r.lint.isNotEmpty()) {
                add("Existing units with warnings (advice):")
                addAll(formatLintReports(r.lint))
            }
            appendSection("Possible duplicates (advice)", r.duplicates)
            appendSection("Placement (advice)", r.placement)
            appendSection("Reset loops (advice)", r.resetLoops)
            appendSection("Dialog dismissal (advice)", r.dialogDismissal)
        }.joinToString("\n")

    private fun MutableList<String>.appendSection(title: String, items: List<String>) {
        // An empty section is left out, title included.
        if (items.isEmpty()) return
        add("$title:")
        items.forEach { add("- $it") }
    }

    fun formatScenarioReview(r: ScenarioReview): String =
        if (r.hasNoFindings()) "Review of scenario '${r.scenarioName}': no findings."
        else "Review of scenario '${r.scenarioName}':\n${formatFindings(r)}"
}
