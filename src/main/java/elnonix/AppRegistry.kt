package elnonix

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.FlowCommandParser

/**
 * Reads and rewrites the top-level steps of a flow's text. Parsing is lenient: text that does not
 * parse gives no command and is left as written.
 */
object AppRegistry {

    /** The top-level steps of [steps]; never throws. */
    fun parseCommands(steps: String): List<E2eCommand> = FlowCommandParser(strict = false).steps(steps)

    /**
     * [steps] with each top-level step replaced by what [transform] makes of it: an equal command keeps
     * its text as written, another command is written in its place, null removes it (its line stays).
     * Text outside the steps (indentation, comments, lines that do not parse) is kept.
     */
    fun mapCommands(steps: String, transform: (E2eCommand) -> E2eCommand?): String {
        val text = StringBuilder(steps)
        // Back to front, so the spans of the steps not yet visited still hold.
        for (command in parseCommands(steps).asReversed()) {
            val mapped = transform(command)
            // An equal command is skipped, so its text keeps its original spacing and inner
            // comments.
            if (mapped == command) continue
            // Null writes an empty string over the step's span, so the surrounding text and line
            // breaks stay.
            text.replace(command.location.start, command.location.end, mapped?.let(CommandTools::render).orEmpty())
        }
        return text.toString()
    }
}
