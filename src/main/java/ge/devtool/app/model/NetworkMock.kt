package ge.devtool.app.model

/**
 * One network mock rule: which requests it matches and the response it gives.
 *
 * Decoded rules take their disk name (path under `mocks/rules/` without `.mock.json`) as [id] and [name].
 */
data class NetworkMock(
    val id: String,
    val name: String,
    /** Last segment of the disk name. */
    val jsonName: String,
    val method: String,
    val urlPattern: String,
    /** Matches only requests whose body contains this text; empty matches every body. */
    val requestBodyContains: String,
    val kind: String,
    val status: Int,
    val headersText: Map<String, String>,
    val body: String,
    val tags: List<String>,
    /** Responses that take over after a number of calls. */
    val followUps: List<MockResponseStep>,
    val stream: StreamScript?,
    val rewrite: RequestRewrite?,
) {
    /** A rewrite rule changes the request instead of answering it. */
    val isRewrite: Boolean get() = kind == "rewrite"

    /** A copy without the response fields (status back to the default 200). */
    fun withoutResponse(): NetworkMock = copy(status = 200, headersText = emptyMap(), body = "", followUps = emptyList())

    /**
     * isRewrite tests only for "rewrite", so a rule of any other kind, such as "http", answers the
     * request itself.
     */
    companion object {
        /** The kinds a rule file may name. */
        val KINDS = listOf("http", "rewrite")
    }
}
