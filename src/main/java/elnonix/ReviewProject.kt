/*
 * Holds the project data a review uses; squads stay private and are reached only by id lookup or
 * the shared-name check.
 */
package elnonix

data class ReviewProject(
    val flows: List<E2eFlow>,
    private val squads: List<Squad>,
    val packages: List<FlowPackage>,
    val scenarios: List<ScenarioSpec>,
    val translations: Map<String, List<String>>,
    val shapes: SignatureCache
) {
    fun findSquadTitle(squadId: String?): String? = squads.find { it.id == squadId }?.name
    fun findSharedSquad(): Squad? = squads.find { SharedPathFilter.isShared(it.name) }
}
