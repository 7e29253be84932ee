package elnonix

/**
 * Regression-run suggestions for a suite: the scenarios and chains linked
 * to it by a shared tag, or the whole selectable set of the project.
 */
object ScenarioSuggestions {

    /**
     * Scenarios and chains that share a tag with [suite], compared on the
     * normalized tag name. Empty when none of the suite's tags normalize
     * or nothing shares one.
     */
    fun suggestionsForSuite(suite: Suite, data: ProjectData): List<RegressionRef> {
        // Normalizing suite tags once here, and each candidate tag inside anyTagMatches, makes the
        // match ignore whatever normalizeName smooths out; tags that normalize to null drop out.
        val tags = suite.tags
            .mapNotNull { SuiteNames.normalizeName(it) }
            .toSet()
        // With no usable suite tag nothing can match, so this returns before scanning the
        // pipelines and chains.
        if (tags.isEmpty()) return emptyList()
        val scenarios = data.pipelines
            .filter { anyTagMatches(it.tags, tags) }
            .map { RegressionRef(ExecutionMode.SCENARIO, it.id) }
        val chains = data.chains
            .filter { anyTagMatches(it.tags, tags) }
            .map { RegressionRef(ExecutionMode.CHAIN, it.id) }
        // Scenarios come before chains; a scenario and a chain with the same id stay distinct
        // because the mode differs.
        return scenarios + chains
    }

    /** Every scenario and chain in [data]. */
    fun featureSuggestions(data: ProjectData): List<RegressionRef> {
        val scenarios = data.pipelines.map { RegressionRef(ExecutionMode.SCENARIO, it.id) }
        val chains = data.chains.map { RegressionRef(ExecutionMode.CHAIN, it.id) }
        return scenarios + chains
    }

    /** Scenarios and chains that no suite is linked to by a shared tag. */
    fun suggestionsNotInUse(data: ProjectData): List<RegressionRef> {
        // The result is hashed so that the filter below tests membership in constant time for each
        // candidate.
        val used = data.suites
            .flatMapTo(HashSet()) { suggestionsForSuite(it, data) }
        // The order of featureSuggestions is kept, and a ref reached through any suite's tag is
        // dropped.
        return featureSuggestions(data).filter { it !in used }
    }

    /** Find a suite by name (trimmed, case-insensitive); null if absent. */
    fun findSuite(data: ProjectData, name: String): Suite? =
        data.suites.firstOrNull { it.name.trim().equals(name.trim(), ignoreCase = true) }

    /** True when any of [tags] normalizes to a name in [normalized]. */
    fun anyTagMatches(tags: List<String>, normalized: Set<String>): Boolean =
        tags.any { SuiteNames.normalizeName(it) in normalized }
}
