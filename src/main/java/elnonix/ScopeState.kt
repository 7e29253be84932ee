package elnonix

/**
 * Mutable run state: the current scope and the variables.
 */
class ScopeState {
    var scope: ImportedProfile? = null
    val variables: VariableMap = VariableMap()

    fun copy(): ScopeState =
        ScopeState().also {
            it.scope = this@ScopeState.scope
            // The map reference is shared, not copied; this is sound only while maps are replaced
            // as a whole rather than mutated.
            it.variables.replaceValues(variables.values)
        }

    fun copyFrom(other: ScopeState) {
        scope = other.scope
        // Shares other's map reference, which is fine for the same reason as in copy.
        variables.replaceValues(other.variables.values)
    }
}
