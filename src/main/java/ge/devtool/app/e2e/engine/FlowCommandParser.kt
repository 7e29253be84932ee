package ge.devtool.app.e2e.engine

import elnonix.AssertScreenCommand
import elnonix.CommandTools
import elnonix.DismissCommand
import elnonix.SwitchCommand
import elnonix.TapCommand
import elnonix.TapOnCommand
import elnonix.ToggleCommand
import elnonix.WaitForCommand

/**
 * Parses DS text: statements `name(args) { steps }`, optionally ended by `;`, and the `fun` and
 * `scope(ns)` declarations of functions units. Newlines are plain whitespace; `//` comments to the
 * end of the line.
 *
 * [strict] fails on the first statement that does not parse with IllegalArgumentException
 * ("line N: …"); otherwise such a statement is skipped and parsing goes on at the line after its
 * first line.
 */
class FlowCommandParser(private val strict: Boolean) {

    /** The flow's steps; declarations are left out. */
    fun parse(flow: E2eFlowInput): List<E2eCommand> = steps(flow.source)

    /** The top-level steps of [source]: every statement but the `fun` and `scope` declarations. */
    internal fun steps(source: String): List<E2eCommand> =
        statements(source).filterNot { it is FunStatement || it.name == SCOPE }

    /** The top-level statements of [source], declarations included. */
    internal fun statements(source: String): List<E2eCommand> {
        val reader = Reader(source)
        val result = mutableListOf<E2eCommand>()
        // skipSpace is false only at the end of the text, so trailing whitespace and comments end
        // the loop without an error.
        while (reader.skipSpace()) {
            // Kept so that a failing statement is skipped from its first line, not from where it
            // failed.
            val start = reader.pos
            try {
                result += reader.statement(inBlockOf = null)
                reader.skipSpace()
                reader.accept(';')
            } catch (e: SyntaxError) {
                // The line is where the error was found, which can be later than the statement's
                // first line.
                if (strict) throw IllegalArgumentException("line ${reader.lineAt(e.at)}: ${e.message}")
                val next = source.indexOf('\n', start)
                reader.pos = if (next < 0) source.length else next + 1
            }
        }
        return result
    }

    /**
     * [at] is the text offset the message refers to; it becomes the reported line.
     */
    private class SyntaxError(message: String, val at: Int) : Exception(message)

    private class Reader(val text: String) {
        var pos = 0

        /** Offsets where each line starts. */
        private val lineStarts: IntArray =
            (listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }).toIntArray()

        /** The 1-based line of the character at [index]. */
        fun lineAt(index: Int): Int = lineStarts.binarySearch(index).let { if (it >= 0) it + 1 else -it - 1 }

        /** Skips whitespace and comments; false at the end of the text. */
        fun skipSpace(): Boolean {
            while (pos < text.length) {
                when {
                    // A `//` comment is skipped up to its newline, which the next turn skips as
                    // whitespace. This runs only between tokens, so `//` inside a string is never
                    // a comment.
                    text[pos].isWhitespace() -> pos++
                    text.startsWith("//", pos) -> pos = text.indexOf('\n', pos).let { if (it < 0) text.length else it }
                    else -> return true
                }
            }
            return false
        }

        fun at(c: Char): Boolean = pos < text.length && text[pos] == c

        fun accept(c: Char): Boolean = at(c).also { if (it) pos++ }

        /**
         * [at] defaults to the current offset; callers pass a statement's start to report that
         * line instead.
         */
        fun fail(message: String, at: Int = pos): Nothing = throw SyntaxError(message, at)

        /** Fails naming what was [wanted] and what stands there instead. */
        fun expected(wanted: String): Nothing =
            fail("expected $wanted, found ${if (pos < text.length) "'${text[pos]}'" else "the end"}")

        /**
         * A name starts with a letter or `_` and goes on with letters, digits and `_`. It is null,
         * with [pos] unchanged, when no name starts here.
         */
        fun name(): String? {
            if (pos >= text.length || !(text[pos].isLetter() || text[pos] == '_')) return null
            val start = pos
            while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] == '_')) pos++
            return text.substring(start, pos)
        }

        /**
         * One statement. `fun` is declared at the top level or in a scope block, `scope` at the top
         * level only; [inBlockOf] names the statement whose block is read, null at the top level.
         */
        fun statement(inBlockOf: String?): E2eCommand {
            val start = pos
            var name = name() ?: expected("a command")
            // `fun` is a declaration at the top level or directly in a block whose owner is named
            // exactly `scope`.
            if (name == FUN && (inBlockOf == null || inBlockOf == SCOPE)) return function(start)
            // The error points at the statement's start, not at where reading stopped.
            if (name == FUN || (name == SCOPE && inBlockOf != null)) fail("$name belongs at the top level", start)
            // Joins dotted names such as `auth.login`, with whitespace allowed around each dot.
            while (true) {
                val save = pos
                skipSpace()
                if (!accept('.')) {
                    // No dot follows, so the spaces read while looking are given back.
                    pos = save
                    break
                }
                skipSpace()
                name += "." + (name() ?: expected("a name after '.'"))
            }
            skipSpace()
            if (!accept('(')) expected("'('")
            val args = arguments()
            // With no block, the span ends at `)`, and the whitespace and comments skipped while
            // looking for `{` are given back.
            val end = pos
            skipSpace()
            val block = if (at('{')) block(name) else null
            if (block == null) pos = end
            return typed(E2eCommand(name, args, block, CommandLocation(lineAt(start), start, pos)))
        }

        /** `fun name(p, …) { body }`, after the `fun`. */
        private fun function(start: Int): E2eCommand {
            skipSpace()
            val fn = name() ?: expected("a function name")
            skipSpace()
            if (!accept('(')) expected("'('")
            val params = mutableListOf<String>()
            skipSpace()
            // `fun f()` has no parameters. Otherwise parameters are names separated by commas, and
            // a comma before `)` fails with "expected a parameter name".
            if (!accept(')')) {
                while (true) {
                    skipSpace()
                    params += name() ?: expected("a parameter name")
                    skipSpace()
                    if (accept(')')) break
                    if (!accept(',')) expected("',' or ')'")
                }
            }
            skipSpace()
            if (!at('{')) expected("'{'")
            val body = block(FUN)
            return FunStatement(fn, params, body, CommandLocation(lineAt(start), start, pos))
        }

        /** `{ statement … }` of the statement named [owner]. */
        private fun block(owner: String): List<E2eCommand> {
            pos++
            val steps = mutableListOf<E2eCommand>()
            while (true) {
                // The text ends before the block's `}`.
                if (!skipSpace()) expected("'}'")
                if (accept('}')) return steps
                steps += statement(inBlockOf = owner)
                skipSpace()
                accept(';')
            }
        }

        /** The arguments after `(`, up to and including `)`. */
        private fun arguments(): List<DsArg> {
            val args = mutableListOf<DsArg>()
            skipSpace()
            // `()` gives an empty list. A comma before `)` fails with "expected a value".
            if (accept(')')) return args
            while (true) {
                skipSpace()
                args += argument()
                skipSpace()
                if (accept(')')) return args
                if (!accept(',')) expected("',' or ')'")
            }
        }

        /** `name = value` or `value`; `a == b` is not a named argument. */
        private fun argument(): DsArg {
            val save = pos
            val label = name()
            if (label != null) {
                skipSpace()
                // In `key == 1` the word is read again as a value, and then `=` fails with
                // "expected ',' or ')'".
                if (at('=') && !text.startsWith("==", pos)) {
                    pos++
                    skipSpace()
                    // The label goes to [DsArg.name], while [DsArg.text] keeps only the value.
                    return value().copy(name = label)
                }
                pos = save
            }
            return value()
        }

        private fun value(): DsArg {
            // The argument's text is the raw slice, with its quotes, `"""` or `@` included.
            val start = pos
            val kind = when {
                // This is tested before the one-quote case, since `"""` also starts with `"`. A
                // raw string has no escapes, may span lines and ends at the first `"""` after it
                // opens.
                text.startsWith(RAW_QUOTE, pos) -> {
                    val close = text.indexOf(RAW_QUOTE, pos + RAW_QUOTE.length)
                    if (close < 0) fail("unterminated raw string")
                    pos = close + RAW_QUOTE.length
                    DsKind.RAW
                }
                at('"') -> {
                    string()
                    DsKind.STRING
                }
                accept('@') -> {
                    // In `@a.b.c` no whitespace is allowed around the dots.
                    do {
                        name() ?: expected("a name")
                    } while (accept('.'))
                    DsKind.REF
                }
                else -> {
                    // A number stops at the first character outside the pattern, so `1.` reads `1`
                    // and leaves the `.` to fail the argument list.
                    val number = NUMBER.matchAt(text, pos)
                    if (number != null) {
                        pos = number.range.last + 1
                        DsKind.NUMBER
                    } else {
                        val word = name() ?: expected("a value")
                        // Only lowercase true and false are BOOL; any other word is NAME.
                        if (word == "true" || word == "false") DsKind.BOOL else DsKind.NAME
                    }
                }
            }
            return DsArg(null, kind, text.substring(start, pos))
        }

        /** A `"…"` string on one line; a backslash escapes the next character. */
        private fun string() {
            // Errors point at the opening quote, so the reported line is the string's first line.
            val start = pos
            var i = pos + 1
            while (true) {
                // A string may not cross a line. A backslash before a newline does not carry it
                // over.
                if (i >= text.length || text[i] == '\n') fail("unterminated string", start)
                when (text[i]) {
                    '\\' -> i += if (i + 1 < text.length && text[i + 1] != '\n') 2 else 1
                    '"' -> break
                    else -> i++
                }
            }
            pos = i + 1
        }
    }

    private companion object {
        const val FUN = "fun"
        const val SCOPE = "scope"
        const val RAW_QUOTE = "\"\"\""
        /**
         * `3000`, `-2` and `1.5` match; `.5` and `1e3` do not.
         */
        val NUMBER = Regex("""-?\d+(\.\d+)?""")

        /** The command classes of the DS calls that callers look for; any other call stays generic. */
        fun typed(c: E2eCommand): E2eCommand = when (c.name) {
            "launchApp" -> ToggleCommand(c.args.any { it.name == "clearState" && it.text == "true" }, c)
            "setLanguage" -> {
                // Named arguments win, and unnamed ones fill language and then app in their order.
                // Example: `setLanguage(app = "Shop", "es")` gives language "es" and app "Shop".
                val positional = c.args.filter { it.name == null }
                val language = c.args.firstOrNull { it.name == "language" } ?: positional.getOrNull(0)
                val app = c.args.firstOrNull { it.name == "app" } ?: positional.getOrNull(1)
                // A missing language becomes an empty string, while a missing app stays null.
                SwitchCommand(language?.let(CommandTools::tokenText).orEmpty(), app?.let(CommandTools::tokenText), c)
            }
            "dismissInterruptingDialogs" -> DismissCommand(c.args.firstOrNull()?.text != "false", c)
            "tap" -> TapCommand(c)
            "tapOn" -> TapOnCommand(c)
            "waitFor" -> WaitForCommand(c)
            "assertScreen" -> AssertScreenCommand(c)
            else -> c
        }
    }
}
