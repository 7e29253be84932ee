package elnonix

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Checks whether dismissing interrupting dialogs is still turned on at the
 * end of a scenario.
 *
 * Read-only findings: nothing is rewritten.
 */
object DismissDialogChecker {

    /**
     * A single warning when the last [DismissCommand] across the units
     * turns dismissing on, naming the unit and line that did it; empty
     * otherwise.
     */
    fun dismissDialogWarnings(units: List<ReviewUnit>): List<String> {
        // The fold keeps only the last DismissCommand overall: an interrupting one replaces the
        // result, a later non-interrupting one resets it to null. Units go in list order and
        // commands depth-first, each parent ahead of its nested commands.
        val (unit, command) = units
            .asSequence()
            .flatMap { unit -> collectDismissCommands(unit.commands).asSequence().map { unit to it } }
            .fold<Pair<ReviewUnit, DismissCommand>, Pair<ReviewUnit, DismissCommand>?>(null) { _, hit ->
                if (hit.second.isInterrupting) hit else null
            }
            ?: return emptyList()
        // The line shows "?" when the command's location has no line number.
        return listOf(
            "dismissInterruptingDialogs stays on to the end of the " +
                "scenario (turned on in unit \"${unit.flow.name}\" " +
                "line ${command.location.line ?: "?"}). Add " +
                "dismissInterruptingDialogs: false right after the steps " +
                "where the pop-up can appear.",
        )
    }

    /**
     * Every [DismissCommand] in [commands], at any depth: nested commands
     * are searched as well.
     */
    private fun collectDismissCommands(commands: List<E2eCommand>): List<DismissCommand> =
        commands.flatMap { command ->
            listOfNotNull(command as? DismissCommand) + collectDismissCommands(
                CommandTools.childCommands(command) ?: emptyList(),
            )
        }
}
