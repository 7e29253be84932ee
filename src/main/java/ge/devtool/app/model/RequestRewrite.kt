package ge.devtool.app.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A rewrite rule's request changes, carried as the JSON written in the rule file. */
@Serializable
@JvmInline
value class RequestRewrite(val json: JsonObject)
