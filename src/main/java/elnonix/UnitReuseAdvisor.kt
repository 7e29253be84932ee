/*
 * For each unit of a scenario, suggests at most one flow outside the scenario whose selectors
 * nearly match. suggestReuse builds signatures through the project's shared cache and indexes
 * candidates by selector. It scores only candidates that share a selector through matchUnits, and
 * ranks matches in shared squads first, then by score. describeMatch turns each winner into a
 * readable message.
 */
package elnonix

import kotlin.math.roundToInt

object UnitReuseAdvisor {
    private data class Match(
        val other: UnitSelectors,
        val score: Double,
        val inShared: Boolean,
    )

    /**
     * Sorts true before false, so a match in a shared squad outranks a higher-scoring match
     * elsewhere.
     */
    private val preferShared = compareByDescending<Match> { it.inShared }

    private fun matchUnits(
        current: UnitSelectors,
        candidate: UnitSelectors,
        project: ReviewProject,
    ): Match? {
        val cur = current.selectorSet
        val other = candidate.selectorSet
        // Example: {a,b,c} against {b,c,d} shares 2 of 4, giving 0.5. The union is never empty,
        // because both sets reaching here hold at least two selectors.
        val jaccard = cur.intersect(other).size.toDouble() / cur.union(other).size
        // first() and last() need non-empty lists, which the two-selector filters in suggestReuse
        // ensure.
        val sameEnds = current.selectors.first() == candidate.selectors.first() &&
            current.selectors.last() == candidate.selectors.last()

        // A pair passes with a Jaccard score of at least 0.6, or with matching first and last
        // selectors. The 0.5 example passes only if its ends match.
        if (jaccard < 0.6 && !sameEnds) return null

        val candidateSquad = project.findSquadTitle(candidate.descriptor.squadId)
        val inShared = candidateSquad?.let { SharedPathFilter.isShared(it) } == true

        return Match(candidate, jaccard, inShared)
    }

    fun suggestReuse(
        units: List<ReviewUnit>,
        spec: ScenarioSpec,
        project: ReviewProject,
    ): List<String> {
        val excluded = spec.flowIds.toSet()
        val candidates = project.flows
            .filter { it.id !in excluded }
            .map { project.shapes.signatureOf(it) }
            .filter { it.selectorSet.size >= 2 }

        // Index candidates by every selector they contain (selector → units).
        // Jaccard only scores units sharing ≥1 selector, so each current unit
        // matched against this index instead of every candidate.
        val candidateBySelector = HashMap<String, MutableList<UnitSelectors>>()
        for (candidate in candidates) {
            for (sel in candidate.selectorSet) {
                candidateBySelector.getOrPut(sel) { mutableListOf() }.add(candidate)
            }
        }

        val suggestions = mutableListOf<String>()
        for (unit in units) {
            val currentSig = project.shapes.signatureOf(unit)
            val currentSigForUnit = currentSig.takeIf { it.selectorSet.size >= 2 }
            // Units with fewer than two distinct selectors are skipped and get no suggestion.
            if (currentSigForUnit == null) continue
            val candidates = currentSigForUnit.selectorSet
                .flatMap { sel -> candidateBySelector[sel].orEmpty() }
                .distinctBy { it.descriptor.id }
            val bestMatch = candidates
                .mapNotNull { matchUnits(currentSigForUnit, it, project) }
                .sortedWith(preferShared.thenByDescending { it.score })
                .firstOrNull()
            if (bestMatch != null) {
                suggestions.add(describeMatch(currentSigForUnit, bestMatch, project))
            }
        }
        return suggestions
    }

    private fun describeMatch(
        current: UnitSelectors,
        match: Match,
        project: ReviewProject,
    ): String {
        // Mirrors the gate in matchUnits: a score below 0.6 can only reach here through matching
        // ends. A score of 0.75 reads as 75%.
        val howMatched = if (match.score >= 0.6) {
            "${(match.score * 100).roundToInt()}% of selectors shared"
        } else {
            "same first and last selectors"
        }
        return buildString {
            append("Unit \"").append(current.descriptor.name).append("\"")
            append(unitLabel(current.descriptor, project))
            append(" looks like \"").append(match.other.descriptor.name).append("\"")
            append(unitLabel(match.other.descriptor, project))
            append(" (").append(howMatched).append(", flowId ")
            append(match.other.descriptor.id).append("): reuse that unit in the scenario ")
            append("instead of keeping a copy.")
        }
    }

    private fun unitLabel(flow: E2eFlow, project: ReviewProject): String {
        val squad = project.findSquadTitle(flow.squadId)
        return when {
            squad != null -> " in $squad"
            ScenarioRules.isDirectSource(flow.id) -> " (inline)"
            else -> ""
        }
    }
}
