package ge.devtool.app.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A mock's streamed response script, carried as the JSON written in the rule file. */
@Serializable
@JvmInline
value class StreamScript(val json: JsonObject)
