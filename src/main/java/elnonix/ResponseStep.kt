package elnonix

import kotlinx.serialization.Serializable

/** A follow-up response in a rule file; its keys mirror [RuleDto]'s response keys. */
@Serializable
data class ResponseStep(
    val afterCalls: Int,
    val status: Int = 200,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val bodyFile: String? = null,
)
