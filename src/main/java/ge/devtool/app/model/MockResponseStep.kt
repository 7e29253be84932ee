package ge.devtool.app.model

/** A follow-up response of a [NetworkMock], used after [afterCalls] calls. */
data class MockResponseStep(
    val afterCalls: Int,
    val status: Int,
    val headersText: Map<String, String>,
    val body: String,
)
