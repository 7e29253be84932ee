package ge.devtool.app.e2e.engine

/**
 * One parsed DS statement `name(args) { block }`. [block] is null when the call has no braces;
 * [location] gives its first line and its character span in the parsed text.
 */
open class E2eCommand(
    val name: String,
    val args: List<DsArg>,
    val block: List<E2eCommand>?,
    val location: CommandLocation,
)

/** The 1-based [line] of a statement and its span [start] until [end] in the parsed text. */
data class CommandLocation(val line: Int?, val start: Int, val end: Int)

/** One argument, `name = text` or `text`, with [text] as written. */
data class DsArg(val name: String?, val kind: DsKind, val text: String)

/**
 * How an argument was written: STRING a one-line quoted string, RAW a triple-quoted one, NUMBER
 * digits with optional minus and fraction, BOOL true or false, REF an `@` path, NAME any other
 * word.
 */
enum class DsKind { STRING, RAW, NUMBER, BOOL, REF, NAME }

/** A `fun fn(params) { body }` declaration of a functions unit: never a step. */
internal class FunStatement(
    val fn: String,
    val params: List<String>,
    val body: List<E2eCommand>,
    location: CommandLocation,
) : E2eCommand("fun", params.map { DsArg(null, DsKind.NAME, it) }, body, location)
