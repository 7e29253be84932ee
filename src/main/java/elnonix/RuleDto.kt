/*
 * Holds one mock rule for kotlinx.serialization: a URL, a method and an optional body substring,
 * plus a status, headers, an inline body or body file, tags, follow-up steps, a stream script and
 * a request rewrite.
 */
package elnonix

import ge.devtool.app.model.RequestRewrite
import ge.devtool.app.model.StreamScript
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName keeps the encoded type name separate from this class's own name and package, and
 * fields missing from the input decode to their defaults, such as kind "http" and status 200.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.folder.MockRuleFile")
data class RuleDto(
    val url: String,
    val method: String,
    val bodyContains: String = "",
    val kind: String = "http",
    val status: Int = 200,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val bodyFile: String? = null,
    val tags: List<String> = emptyList(),
    val followUps: List<ResponseStep> = emptyList(),
    val stream: StreamScript? = null,
    val rewrite: RequestRewrite? = null,
) {
    // Text form uses the serialized type's short name.
    override fun toString(): String =
        "MockRuleFile(url=$url, method=$method, bodyContains=$bodyContains, kind=$kind, status=$status" +
            ", headers=$headers, body=$body, bodyFile=$bodyFile, tags=$tags, followUps=$followUps" +
            ", stream=$stream, rewrite=$rewrite)"
}
