package elnonix

/** Reads, flips and strips the filter step of a scenario. */
internal object E2eCommandFilter {
    /**
     * Only the first filter step counts when reading, so with several steps the later ones are
     * ignored.
     */
    private fun findFilterCommand(steps: String): ToggleCommand? =
        AppRegistry.parseCommands(steps).filterIsInstance<ToggleCommand>().firstOrNull()

    /** Whether the scenario carries a filter step. */
    fun hasFilterCommand(steps: String): Boolean = findFilterCommand(steps) != null

    /** Whether the scenario has its filter on. false when there isn't any. */
    fun isFilterActive(steps: String): Boolean = findFilterCommand(steps)?.active ?: false

    /** The scenario with its filter turned [enable]d. Unchanged when there isn't any. */
    fun setFilterActive(steps: String, enable: Boolean): String {
        // Without a filter step the text is returned as given, not passed through mapCommands.
        if (!hasFilterCommand(steps)) return steps
        // Every filter step is set, not just the first one read, and steps already in that state
        // are left as they are.
        return AppRegistry.mapCommands(steps) { command ->
            if (command is ToggleCommand && command.active != enable) command.copy(active = enable) else command
        }
    }

    /** The scenario with its filter steps taken out. */
    internal fun stripFilterCommands(steps: String): String =
        AppRegistry.mapCommands(steps) { if (it is ToggleCommand) null else it }
}
