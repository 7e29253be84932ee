package elnonix

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * A `fun` of a functions unit: [unit] is the scope it is declared in (null without one), [shortName]
 * the name of the flow that declares it.
 */
data class FunctionDeclaration(
    val unit: String?,
    val name: String,
    val params: List<String>,
    val body: List<E2eCommand>,
    val shortName: String,
) {
    /** Calls resolve by argument count, so two declarations with the same count clash. */
    val signature: String get() = "/${params.size}"

    /** How a call names it, with its parameters: "auth.login(user, password)". */
    val qualifiedName: String get() = "${unit?.let { "$it." }.orEmpty()}$name(${params.joinToString()})"
}
