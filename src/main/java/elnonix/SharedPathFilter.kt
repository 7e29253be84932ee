package elnonix

/** Recognises paths under a shared surface (`common*`/`shared*`). */
object SharedPathFilter {

    private val sharedPrefixes = listOf("common", "shared")

    /** True when [path], trimmed and lower-cased, starts with one of the shared prefixes. */
    fun isShared(path: String): Boolean {
        // "  Shared/x" normalizes to "shared/x" and matches; matching is a plain prefix test, so
        // "commonplace" matches too.
        val normalized = path.trim().lowercase()
        return sharedPrefixes.any(normalized::startsWith)
    }
}
