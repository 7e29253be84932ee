package elnonix

/** Mutable map of variable values, replaced as a whole. */
class VariableMap(
    values: Map<String, String> = emptyMap(),
) {
    var values = values

    /**
     * Replaces the reference, so earlier holders of values keep seeing the old map.
     */
    fun replaceValues(values: Map<String, String>) {
        this.values = values
    }
}
