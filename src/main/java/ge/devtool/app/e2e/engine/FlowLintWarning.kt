package ge.devtool.app.e2e.engine

/** One lint finding: the [rule] it breaks, its [line], and what it [costs] each run in ms, when known. */
data class FlowLintWarning(val line: Int?, val rule: String, val costs: Long?, val message: String)
