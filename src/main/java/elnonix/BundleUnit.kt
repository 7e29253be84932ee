/*
 * Describes one bundled unit; the scenario name and source flow id are optional.
 */
package elnonix

data class BundleUnit(
    val id: String,
    val name: String,
    val source: String,
    val scenarioName: String? = null,
    val sourceFlowId: String? = null
)
