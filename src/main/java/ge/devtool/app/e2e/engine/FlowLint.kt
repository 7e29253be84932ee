package ge.devtool.app.e2e.engine

import elnonix.RangeFinder
import kotlin.math.roundToLong

/** Lint rules over a flow's parsed commands: unknown translation keys and fixed waits. */
object FlowLint {

    /**
     * Warnings for [commands], nested steps included, in order. [translations] maps a translation
     * app's reference prefix to its keys.
     */
    fun lint(commands: List<E2eCommand>, translations: Map<String, List<String>>): List<FlowLintWarning> =
        commands.flatMap { command ->
            unknownKeys(command, translations) + listOfNotNull(fixedWait(command)) +
                lint(command.block.orEmpty(), translations)
        }

    /**
     * `@Prefix.Key` in a reference or string argument whose app is known and has no such key. An `@`
     * whose prefix is no app (`@profile.x`) is not a translation and is skipped.
     */
    private fun unknownKeys(command: E2eCommand, translations: Map<String, List<String>>): List<FlowLintWarning> =
        command.args
            .filter { it.kind == DsKind.REF || it.kind == DsKind.STRING || it.kind == DsKind.RAW }
            .flatMap { RangeFinder.translationRegex.findAll(it.text) }
            .filter { m -> translations[m.groupValues[1]]?.let { keys -> m.groupValues[2] !in keys } == true }
            .map { m ->
                FlowLintWarning(
                    command.location.line, "translation-key", null,
                    "${m.value} is not a key of translation app ${m.groupValues[1]}.",
                )
            }

    /** `waitFor(<ms>)`: a pause with no selector, paid in full on every run. */
    private fun fixedWait(command: E2eCommand): FlowLintWarning? {
        // Only a waitFor whose single argument, named or not, is a number counts. A selector or a
        // second argument means no warning.
        val wait = command.args.singleOrNull()?.takeIf { command.name == "waitFor" && it.kind == DsKind.NUMBER }
            ?: return null
        // The cost is the number rounded to whole ms, so `waitFor(1500.4)` costs 1500. The line is
        // the statement's first line.
        return FlowLintWarning(
            command.location.line, "fixed-wait", wait.text.toDouble().roundToLong(),
            "waitFor(${wait.text}) waits the full time on every run. Wait for what should appear instead, " +
                "e.g. waitFor(\"Home\").",
        )
    }
}
