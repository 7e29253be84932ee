package elnonix

/** Suites file (de)serializer. Empty list ⇒ `null`. */
internal object SuitesCodec {
    /** @return the file JSON, or null if there are no suites. */
    fun encode(list: List<Suite>): String? {
        // No suites gives null rather than an empty suites object.
        if (list.isEmpty()) return null
        val file = SuitesFile(suites = list.map { SuiteEntry(it.name, it.tags) })
        return ProjectJson.encode(SuitesFile.serializer(), file)
    }

    /**
     * Decodes the file. Each suite's tags are normalized; tags that do not
     * normalize are dropped and duplicates removed, preserving order.
     */
    fun decode(s: String): List<Suite> {
        val file = ProjectJson.decode(SuitesFile.serializer(), s)
        return file.suites.map { e ->
            val tags = e.tags.mapNotNull { SuiteNames.normalizeName(it) }.distinct()
            // Only tags are normalized; the suite name is kept exactly as stored.
            Suite(e.name, tags)
        }
    }
}
