package elnonix

/** A source of values and secrets for template keys. */
interface ValueSource : AutoCloseable {
    /** The keys whose values come from this source. */
    val secretKeys: Set<String>

    /** Whether [key] is set from a runtime Request. */
    fun isRequestKey(key: String): Boolean

    /** The value for a non-Request key of [profile]. */
    fun resolveValue(profile: Profile, key: String): String?

    /** The value of the Request key [key] for [profile], waiting for it. */
    fun waitForValue(profile: Profile, key: String): String?

    /**
     * Called with each value put in place of a token and the token's text.
     * Does nothing by default.
     */
    fun recordUse(value: String, all: String) {}

    /** Does nothing by default. */
    override fun close() {}
}
