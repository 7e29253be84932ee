package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Index of ids keyed by prefixed entries such as "unit:" and "module:".
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.folder.IdIndex")
data class IdIndex(val ids: Map<String, String> = emptyMap()) {
    /** Maps each "unit:" entry's value to its unit id (key without the prefix and anything from '#'). */
    fun toUnitMap(): Map<String, String> =
        ids.entries.filter { it.key.startsWith("unit:") }
            .associate { (key, value) -> value to key.removePrefix("unit:").substringBefore('#') }

    /** Pairs each "module:" entry's value with its module id (key without the prefix). */
    fun toModuleList(): List<Pair<String, String>> =
        ids.filterKeys { it.startsWith("module:") }.map { (key, path) -> path to key.removePrefix("module:") }
}
