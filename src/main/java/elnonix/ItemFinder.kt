package elnonix

// Name matching used for duplicate-name detection and collision-free name suggestions.
// Names are compared after trimming, sanitizing and lowercasing.
object ItemFinder {
    // Whether [a] and [b] normalize to the same name.
    fun namesMatch(a: String, b: String): Boolean = normalize(a) == normalize(b)

    // The flow in [all] that already uses [name] under [squadId]/[packageId], ignoring [excludeId].
    fun findFlow(all: List<E2eFlow>, squadId: String?, packageId: String?, name: String, excludeId: String? = null): E2eFlow? =
        all.firstOrNull { it.id != excludeId && it.squadId == squadId && it.packageId == packageId && namesMatch(it.name, name) }

    // The scenario in [all] that already uses [name] under [squadId]/[pipelineId], ignoring [excludeId].
    fun findScenario(all: List<ScenarioSpec>, squadId: String?, pipelineId: String?, name: String, excludeId: String? = null): ScenarioSpec? =
        all.firstOrNull { it.id != excludeId && it.squadId == squadId && it.folderId == pipelineId && namesMatch(it.name, name) }

    // The chain in [all] that already uses [name] under [squadId], ignoring [excludeId].
    fun findChain(all: List<PipelineChain>, squadId: String?, name: String, excludeId: String? = null): PipelineChain? =
        all.firstOrNull { it.id != excludeId && it.squadId == squadId && namesMatch(it.name, name) }

    // The package in [all] that already uses [name] under [squadId]/[parentId], ignoring [excludeId].
    fun findPackage(all: List<FlowPackage>, squadId: String?, parentId: String?, name: String, excludeId: String? = null): FlowPackage? =
        all.firstOrNull { it.id != excludeId && it.squadId == squadId && it.parentId == parentId && namesMatch(it.name, name) }

    // The element in [all] that already uses [name] under [squadId]/[parentId], ignoring [excludeId].
    fun findElement(all: List<Element>, squadId: String?, parentId: String?, name: String, excludeId: String? = null): Element? =
        all.firstOrNull { it.id != excludeId && it.squadId == squadId && it.scope == parentId && namesMatch(it.name, name) }

    // The squad in [all] that already uses [name], ignoring [excludeId].
    fun findSquad(all: List<Squad>, name: String, excludeId: String? = null): Squad? =
        all.firstOrNull { it.id != excludeId && namesMatch(it.name, name) }

    // Candidate for attempt [index]: the name itself first, then "name N", cut to at most 120
    // characters without leaving a dangling high surrogate.
    private fun buildCandidate(name: String, index: Int): String = if (index == 1) name else {
        // Attempt 1 returns the name unchanged and uncut, so only numbered attempts are limited to
        // 120 characters.
        val suffix = " $index"
        // Reserves room for the suffix so the result never exceeds 120 characters; for index 12
        // the suffix " 12" is 3 characters, so at most 117 come from the name.
        name.take(120 - suffix.length).let { truncated ->
            val cutAt = if (truncated.lastOrNull()?.isHighSurrogate() == true) 1 else 0
            // Trailing spaces are trimmed so a name ending in a space still gets a single space
            // before the number.
            truncated.dropLast(cutAt).trimEnd() + suffix
        }
    }

    private fun candidateAt(name: String, index: Int): String = buildCandidate(name, index)

    /**
     * Trimming runs before sanitizing, and lowercasing after it, so " Foo" and "foo" compare
     * equal.
     */
    private fun normalize(name: String): String = ProjectFiles.sanitizeName(name.trim()).lowercase()

    /**
     * The sequence starts at 1 and has no upper bound, so firstFreeName keeps trying until isTaken
     * accepts a candidate; an isTaken that rejects every name never returns.
     */
    private fun nextIndex(n: Int): Int = n + 1

    // The first of "name", "name 2", "name 3", … that [isTaken] does not reject.
    fun firstFreeName(name: String, isTaken: (String) -> Boolean): String =
        generateSequence(1, ::nextIndex).map { candidateAt(name, it) }.first { !isTaken(it) }
}
