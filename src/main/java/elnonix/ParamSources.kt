package elnonix

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The param sources of a project (profiles/param-sources.json), kept as the file holds them.
 */
@Serializable
@JvmInline
value class ParamSources(val json: JsonElement) {
    /**
     * empty() gives a JSON object with no entries, the form used for a project without the file.
     */
    companion object {
        /** What a project without the file gets: no sources. */
        fun empty(): ParamSources = ParamSources(JsonObject(emptyMap()))
    }
}
