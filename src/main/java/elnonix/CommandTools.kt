package elnonix

import ge.devtool.app.e2e.engine.DsArg
import ge.devtool.app.e2e.engine.DsKind
import ge.devtool.app.e2e.engine.E2eCommand

/** Reads and writes parsed commands: nested steps, selector tokens, DS text. */
object CommandTools {

    /** The steps nested in [command]'s `{ … }`; null when it has no block. */
    fun childCommands(command: E2eCommand): List<E2eCommand>? = command.block

    /** The selector tokens of [command] itself: its string, raw string and reference arguments, in order. */
    fun tokensOf(command: E2eCommand): List<DsArg> =
        command.args.filter { it.kind == DsKind.STRING || it.kind == DsKind.RAW || it.kind == DsKind.REF }

    /** The tokens of [commands] in order, each command's own ahead of its nested steps'. */
    fun tokenize(commands: List<E2eCommand>): List<DsArg> =
        commands.flatMap { tokensOf(it) + tokenize(childCommands(it).orEmpty()) }

    /** The text a value stands for: a string unquoted with its escapes read, a raw string unquoted, others as written. */
    fun tokenText(token: DsArg): String = when (token.kind) {
        // A STRING token's text holds its quotes, so the first and last character are dropped.
        DsKind.STRING -> unescape(token.text.substring(1, token.text.length - 1))
        // The triple quotes are removed only when both ends carry them. Otherwise the text stays
        // whole.
        DsKind.RAW -> token.text.removeSurrounding("\"\"\"")
        else -> token.text
    }

    private fun unescape(text: String): String = buildString {
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // \n and \t become a newline and a tab. Any other escaped character stands for itself,
            // e.g. \" gives ". A lone trailing backslash is kept.
            if (c == '\\' && i + 1 < text.length) {
                i++
                append(
                    when (text[i]) {
                        'n' -> '\n'
                        't' -> '\t'
                        else -> text[i]
                    },
                )
            } else {
                append(c)
            }
            i++
        }
    }

    /**
     * [command] as one line of DS: `name(args)`, then ` { step; step }` with a block. A launchApp writes
     * `clearState = true` when it is on and leaves it out when off; a setLanguage writes its language and app.
     */
    internal fun render(command: E2eCommand): String = when (command) {
        is SwitchCommand ->
            "${command.name}(${quote(command.language)}${command.app?.let { ", app = ${quote(it)}" }.orEmpty()})"
        is ToggleCommand -> {
            val flag = DsArg("clearState", DsKind.BOOL, "true")
            val at = command.args.indexOfFirst { it.name == flag.name }
            // An existing clearState is replaced in place, keeping the argument order. A missing
            // one is appended. When inactive it is removed.
            val args = when {
                !command.active -> command.args.filter { it.name != flag.name }
                at < 0 -> command.args + flag
                else -> command.args.toMutableList().also { it[at] = flag }
            }
            renderCall(command.name, args, command.block)
        }
        else -> renderCall(command.name, command.args, command.block)
    }

    /**
     * Named arguments render as "name = text". A block renders as ` { tapOn("y"); waitFor("z") }`,
     * and an empty one as " { }".
     */
    private fun renderCall(name: String, args: List<DsArg>, block: List<E2eCommand>?): String =
        name + args.joinToString(", ", "(", ")") { arg -> arg.name?.let { "$it = ${arg.text}" } ?: arg.text } +
            block?.let { steps -> " {" + steps.joinToString(";") { " " + render(it) } + " }" }.orEmpty()

    /**
     * toLiteral escapes the text for a quoted string before the quotes are added.
     */
    private fun quote(text: String): String =
        "\"" + RawStringChecker.toLiteral(text, RawStringChecker.QuoteStyle.STRING) + "\""
}
