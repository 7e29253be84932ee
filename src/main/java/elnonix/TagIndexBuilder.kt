package elnonix

object TagIndexBuilder {

    /**
     * Index every tag name used by [apps], mapping `tagName → [distinct @app.key messages that use
     * it]`. Tags are read from the trimmed parameter values of each entry.
     */
    fun indexByTag(apps: List<TranslationApp>): Map<String, List<String>> {
        // Each pair is (tag, @app.key); apps with blank names and entries with blank keys
        // contribute nothing.
        val usages: List<Pair<String, String>> = apps
            .filter { it.name.isNotBlank() }
            .flatMap { app ->
                app.entries
                    .filter { it.key.isNotBlank() }
                    .map { entry ->
                        val icuKey = "@${app.name}.${entry.key}"
                        val values = entry.args.values
                        icuKey to values
                    }
            }
            .flatMap { (icuKey, values) ->
                values.map { it.trim() }.filter(::isTagName).map { tag -> tag to icuKey }
            }

        // A tag repeated within one entry or across entries of the same key yields that key once;
        // keys keep first-seen order.
        return usages.groupBy({ it.first }, { it.second }).mapValues { (_, keys) -> keys.distinct() }
    }

    /** Tag-like: at least three characters, no leading `@`, contains a letter. */
    private fun isTagName(value: String): Boolean =
        value.length >= 3 && !value.startsWith("@") && value.any(Char::isLetter)
}
