package ge.devtool.app.model

/**
 * The mocks a scenario or chain selects: one set that holds mock group ids as they are and single
 * rule ids with the `rule:` prefix. Files keep the two kinds as two lists.
 */
object MockSelection {
    /**
     * This prefix alone tells the two kinds apart in one set. Example: merge(listOf("a"),
     * listOf("b")) gives {"a", "rule:b"}, and groups and rules split on it again.
     */
    private const val RULE_PREFIX = "rule:"

    /** Joins the two lists of a file into one selection. */
    fun merge(groups: List<String>, rules: List<String>): Set<String> =
        groups.toSet() + rules.map { "$RULE_PREFIX$it" }

    /** The mock group ids of [ids]. */
    fun groups(ids: Set<String>): List<String> = ids.filterNot { it.startsWith(RULE_PREFIX) }

    /** The single rule ids of [ids], without their prefix. */
    fun rules(ids: Set<String>): List<String> =
        ids.filter { it.startsWith(RULE_PREFIX) }.map { it.removePrefix(RULE_PREFIX) }
}
