package elnonix

import ge.devtool.app.e2e.engine.DsArg
import ge.devtool.app.e2e.engine.DsKind
import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.FunStatement
import ge.devtool.app.e2e.engine.ds.DsFunctionException

/**
 * Functions units: reads their `fun` declarations and expands calls into them. A call is `ns.f(…)`
 * into a `fun` declared under `scope(ns)`, or a bare `f(…)` into one declared without a scope.
 */
object DsEvaluator {

    /**
     * A bare call with one of these names is never expanded, even when a function of that name is
     * declared.
     */
    private val builtinNames = setOf(
        "launchApp", "setLanguage", "dismissInterruptingDialogs", "tap", "tapOn", "waitFor", "assertScreen",
        "use", "waitForValue", "repeat",
    )

    /** The DS commands that a bare call never expands into a function. */
    fun builtins(): Set<String> = builtinNames

    /**
     * MULTILINE lets ^ match each line start. A `fun` later in a line does not count.
     */
    private val funPattern = Regex("""^\s*fun\s+\w+""", RegexOption.MULTILINE)

    /** Whether [source] declares functions, i.e. has a `fun` at a line start. */
    fun hasCalls(source: String): Boolean = funPattern.containsMatchIn(source)

    /**
     * The functions that [source] declares, [owner] being its unit's name. `scope(ns)` puts the `fun`s
     * after it, or those in its `{ … }`, under ns; other statements are ignored. Throws
     * [DsFunctionException] ("'owner' line N: …") when the source does not parse.
     */
    fun declarations(source: String, owner: String): List<FunctionDeclaration> {
        val statements = try {
            // Strict parsing, unlike the lenient step parse, so a malformed declaration is
            // reported instead of dropped.
            FlowCommandParser(strict = true).statements(source)
        } catch (e: IllegalArgumentException) {
            throw DsFunctionException("'$owner' ${e.message}")
        }
        val result = mutableListOf<FunctionDeclaration>()
        // A block-less scope(ns) covers every later fun until the next scope. Funs before any
        // scope are unscoped.
        var scope: String? = null
        for (statement in statements) {
            if (statement is FunStatement) {
                result += declare(statement, scope, owner)
            } else if (statement.name == "scope") {
                // The scope must have exactly one unnamed name argument. scope("auth") and scope(x
                // = auth) throw.
                val ns = statement.args.singleOrNull()?.takeIf { it.name == null && it.kind == DsKind.NAME }?.text
                    ?: throw DsFunctionException(
                        "'$owner' line ${statement.location.line}: scope needs a name, e.g. scope(auth)",
                    )
                val block = statement.block
                // The block form leaves the running scope unchanged and takes only funs directly
                // inside the block.
                if (block == null) scope = ns else block.filterIsInstance<FunStatement>().forEach { result += declare(it, ns, owner) }
            }
        }
        return result
    }

    private fun declare(statement: FunStatement, scope: String?, owner: String) =
        FunctionDeclaration(scope, statement.fn, statement.params, statement.body, owner)

    /**
     * [step] with every call into a declared function replaced by the function's body, parameters bound,
     * on the call's line. Throws [DsFunctionException] for a scoped call that matches no function, a
     * wrong argument count, a missing value, or a function that calls itself. Returns [step] itself
     * when nothing was expanded.
     */
    fun evaluate(step: String, declarations: DeclarationIndex, callerUnit: String?): String =
        expand(step, declarations, callerUnit, emptyList(), null)

    /** [stack]: the functions being expanded; [callLine]: the caller's line that the text came from. */
    private fun expand(
        text: String,
        index: DeclarationIndex,
        callerUnit: String?,
        stack: List<String>,
        callLine: Int?,
    ): String {
        // Lenient parse: text that does not parse yields no call and stays as written.
        val calls = functionCalls(FlowCommandParser(strict = false).statements(text), index)
        if (calls.isEmpty()) return text
        val result = StringBuilder(text)
        // Back to front, so the spans of the calls not yet replaced still hold.
        for ((call, overloads) in calls.asReversed()) {
            // Nested expansions report the outermost caller's line, since a body has no line of
            // its own in the step.
            val where = "${callerUnit?.let { "'$it' " }.orEmpty()}line ${callLine ?: call.location.line}"
            val fn = call.name
            // Only a scoped call can get here with no declarations. A bare call is collected only
            // when one exists.
            if (overloads.isEmpty()) throw DsFunctionException("$where: no function $fn")
            // Named and positional arguments both count toward the size.
            val declaration = overloads.firstOrNull { it.params.size == call.args.size }
                ?: throw DsFunctionException(
                    "$where: $fn takes ${overloads.joinToString(" or ") { it.qualifiedName }}, not ${call.args.size} arguments",
                )
            if (call.block != null) throw DsFunctionException("$where: $fn takes no { … } block")
            if (fn in stack) {
                // The shown loop starts at the first occurrence of fn: stack [a, b] calling a
                // gives "a → b → a".
                val loop = stack.dropWhile { it != fn } + fn
                throw DsFunctionException("$where: $fn calls itself (${loop.joinToString(" → ")})")
            }
            val bound = bind(declaration, call.args, where, fn)
            // The body's statements are joined by "; " onto one line, so the expansion fits the
            // call's line.
            val body = declaration.body.joinToString("; ") { CommandTools.render(substitute(it, bound)) }
            // The expanded body is searched again, with fn pushed onto the stack to catch cycles.
            val expanded = expand(body, index, callerUnit, stack + fn, callLine ?: call.location.line)
            val (start, end) = call.location.start to call.location.end
            // Line breaks inside the call are kept, so every later line keeps its number.
            result.replace(start, end, expanded + "\n".repeat(text.substring(start, end).count { it == '\n' }))
        }
        return result.toString()
    }

    /**
     * The calls into functions among [commands], with the declarations they may mean, in text order.
     * Nested steps are searched; declarations are not.
     */
    private fun functionCalls(
        commands: List<E2eCommand>,
        index: DeclarationIndex,
    ): List<Pair<E2eCommand, List<FunctionDeclaration>>> = commands.flatMap { command ->
        val name = command.name
        when {
            // Declarations and scope statements are neither calls nor searched.
            command is FunStatement || name == "scope" -> emptyList()
            '.' in name -> listOf(command to index.find(name.substringBeforeLast('.'), name.substringAfterLast('.')))
            // A bare name that no function declares is left as written: it may be a DS command.
            name !in builtinNames && index.find(null, name).isNotEmpty() -> listOf(command to index.find(null, name))
            else -> functionCalls(command.block.orEmpty(), index)
        }
    }

    /** Each parameter's value: named arguments by name, the others in order. */
    private fun bind(declaration: FunctionDeclaration, args: List<DsArg>, where: String, fn: String): Map<String, DsArg> {
        // With duplicate named arguments, the last one wins.
        val named = args.filter { it.name != null }.associateBy { it.name }
        val positional = args.filter { it.name == null }.iterator()
        // Named arguments take precedence. Positional ones fill the remaining parameters in order.
        // A name matching no parameter leaves one short, which throws.
        return declaration.params.associateWith { param ->
            named[param] ?: if (positional.hasNext()) positional.next()
            else throw DsFunctionException("$where: $fn needs a value for $param")
        }
    }

    /** `$p` or `${p}` in a string, not after a backslash. */
    private val paramRef = Regex("""(?<!\\)\$(?:\{(\w+)}|(\w+))""")

    /**
     * [command] with parameters replaced: a bare parameter name by the caller's value, `$p` in a string by
     * its text. The result is a plain command, written back as it reads.
     */
    private fun substitute(command: E2eCommand, bound: Map<String, DsArg>): E2eCommand =
        E2eCommand(
            command.name,
            command.args.map { arg ->
                when (arg.kind) {
                    // A parameter passed as an argument takes the caller's value but keeps the
                    // body's argument name, so `f(x = p)` stays `x = …`.
                    DsKind.NAME -> bound[arg.text]?.copy(name = arg.name) ?: arg
                    // Inside strings, the value's text is escaped again for the quote style it
                    // lands in.
                    DsKind.STRING -> arg.copy(text = replaceRefs(arg.text, bound, RawStringChecker.QuoteStyle.STRING))
                    DsKind.RAW -> arg.copy(text = replaceRefs(arg.text, bound, RawStringChecker.QuoteStyle.RAW))
                    else -> arg
                }
            },
            command.block?.map { substitute(it, bound) },
            command.location,
        )

    private fun replaceRefs(text: String, bound: Map<String, DsArg>, style: RawStringChecker.QuoteStyle): String =
        paramRef.replace(text) { m ->
            val value = bound[m.groupValues[1].ifEmpty { m.groupValues[2] }]
            // A reference to no parameter, e.g. `$other`, stays as written.
            value?.let { RawStringChecker.toLiteral(CommandTools.tokenText(it), style) } ?: m.value
        }
}
