/*
 * Holds one unit's lint warnings and an optional parse error message.
 */
package elnonix

import ge.devtool.app.e2e.engine.FlowLintWarning

data class UnitLint(
    val unitName: String,
    val warnings: List<FlowLintWarning>,
    val parseError: String?,
)
