package ge.devtool.app.e2e.engine

/** A flow as the parser reads it: only [source] is parsed. */
data class E2eFlowInput(val id: String, val name: String, val source: String)
