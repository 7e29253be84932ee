package ge.devtool.app.model

/** A named set of mock rules, switched on together; [mockIds] are [NetworkMock.id]s. */
data class MockGroup(
    val id: String,
    val name: String,
    val mockIds: List<String>,
)
