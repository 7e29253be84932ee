/*
 * Builds watcher ids from double-underscore-joined parts, with the flow id cleaned of unsafe
 * characters.
 */
package elnonix

object BundleIdFactory {
    private val UNSAFE_CHARS = Regex("[^A-Za-z0-9.-]+")

    /**
     * Example: index 3 and flow id "a b!" give "__w03__a-b" after the scenario id; a flow id that
     * is blank after cleaning becomes "unit".
     */
    fun buildWatcherId(prefix: String, scenarioId: String, index: Int, flowId: String): String =
        "${prefix}${scenarioId}__w${index.toString().padStart(2, '0')}__${UNSAFE_CHARS.replace(flowId, "-").trim('-').ifBlank { "unit" }}"
}
