package elnonix

/** The declared functions, looked up by scope and name. */
class DeclarationIndex(declarations: List<FunctionDeclaration>) {
    /**
     * The key is scope and name together, so the same name in two scopes, or in none, stays
     * separate.
     */
    private val byName = declarations.groupBy { it.unit to it.name }

    /** The declarations of [name] in scope [unit] (null: no scope), one per parameter count. */
    fun find(unit: String?, name: String): List<FunctionDeclaration> = byName[unit to name].orEmpty()
}
