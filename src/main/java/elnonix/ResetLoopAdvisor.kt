package elnonix

import ge.devtool.app.e2e.engine.E2eCommand

// Flags taps whose nested steps press a "not you", logout, dismiss or switch-account label to reset
// the app, and suggests starting the scenario from a clean state instead.
object ResetLoopAdvisor {
    fun adviseResetLoops(units: List<ReviewUnit>, first: ReviewUnit?): List<String> {
        // The remedy depends only on the first unit; with no first unit the clear-state suggestion
        // is given.
        val firstFilterActive = first != null && E2eCommandFilter.isFilterActive(first.flow.source)
        val advice = mutableListOf<String>()
        for (review in units) {
            for (tap in collectTapCommands(review.commands)) {
                // Only the first logout-style label of a tap is named, and a tap yields at most
                // one piece of advice.
                val logout = findLogoutLabels(tap.followUps).firstOrNull() ?: continue
                // A tap with no known line is reported as "line ?" rather than being skipped.
                val where = "line ${tap.location.line ?: "?"}"
                val cure = if (firstFilterActive) {
                    "The scenario's first step already clears state, so drop the loop."
                } else {
                    "Start the scenario clean instead (launchApp(clearState = true) in its first unit) and " +
                        "drop the loop."
                }
                advice += "Unit \"${review.flow.name}\" $where: retry taps $logout to reset the app. $cure"
            }
        }
        return advice
    }

    /**
     * Taps nested inside other steps are collected too, since a reset loop may sit inside a repeat
     * or conditional.
     */
    private fun collectTapCommands(commands: List<E2eCommand>): List<TapCommand> = commands.flatMap { command ->
        listOfNotNull(command as? TapCommand) + collectTapCommands(CommandTools.childCommands(command).orEmpty())
    }

    // Collects the token texts of tap-on, wait-for and assert-screen steps, nested steps included,
    // that contain a logout-style word.
    private fun findLogoutLabels(commands: List<E2eCommand>): List<String> = commands.flatMap { command ->
        val own = when (command) {
            is TapOnCommand, is WaitForCommand, is AssertScreenCommand ->
                CommandTools.tokensOf(command).map(CommandTools::tokenText).filter(::containsLogoutWord)
            else -> emptyList()
        }
        // Recursion covers deeper nesting; steps with no children contribute nothing further.
        own + findLogoutLabels(CommandTools.childCommands(command).orEmpty())
    }

    private val logoutWords = listOf(
        "notyou", "logout", "signout", "dismiss", "switchaccount", "changeaccount", "anotheraccount"
    )

    private fun containsLogoutWord(text: String): Boolean {
        // Lowercasing and keeping only letters lets "Not you?", "Log out" and "sign-out" match
        // "notyou", "logout" and "signout".
        val letters = text.lowercase().filter(Char::isLetter)
        return logoutWords.any { word -> letters.contains(word) }
    }
}
