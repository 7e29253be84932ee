/*
 * Describes a bundled scenario as ordered, configured steps plus optional watchers.
 */
package elnonix

data class BundleScenario(
    val id: String,
    val name: String,
    val restart: Boolean = false,
    val steps: List<BundleStep>,
    val watchers: List<BundleWatcher> = emptyList(),
    val externalKey: String? = null,
    val moduleName: String? = null
) {
    /**
     * Rebuilt on each read, in step order.
     */
    val units: List<BundleUnit>
        get() = steps.map { it.unit }
}
