package elnonix

object BundleIdFactory {
    private val UNSAFE_CHARS = Regex("[^A-Za-z0-9.-]+")

    /**
     * Example: ("s","u",3,"My Step!") gives "su__w03__My-Step"; a name with no safe characters
     * becomes "unit".
     */
    fun buildWatcherId(scenarioId: String, unitId: String, index: Int, name: String): String =
        "${scenarioId}${unitId}__w${index.toString().padStart(2, '0')}__${UNSAFE_CHARS.replace(name, "-").trim('-').ifBlank { "unit" }}"
}
