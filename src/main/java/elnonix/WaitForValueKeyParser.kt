package elnonix

import kotlin.ranges.IntRange

/**
 * Finds the key argument of a waitForValue call: the first argument, or, when
 * the arguments are named, the one named `key`.
 */
class WaitForValueKeyParser {

    private companion object {
        private val waitForValueRegex = Regex("""\bwaitForValue\(\s*([^,)]*)""")
        /**
         * The negative lookahead keeps a comparison like a == b from being taken as a named
         * argument.
         */
        private val assignmentRegex = Regex("""^\w+\s*=(?!=)""")
        private val keyArgRegex = Regex("""[(,]\s*key\s*=\s*([^,)]*)""")
    }

    /**
     * Where the key value sits on this line, or null for a blank or commented-out line,
     * a line without a waitForValue call, or named arguments without a `key`.
     */
    fun findWaitForValueKey(line: String): IntRange? {
        if (line.isBlank() || line.trimStart().startsWith("//")) return null
        val match = waitForValueRegex.find(line) ?: return null
        val firstGroup = match.groups[1] ?: return null
        // A first argument with no name= in front is taken as the key itself.
        if (!assignmentRegex.containsMatchIn(firstGroup.value)) return firstGroup.range
        // Searching from the call start skips any key= argument that sits before waitForValue on
        // the line.
        val keyArgMatch = keyArgRegex.find(line, startIndex = match.range.first) ?: return null
        return keyArgMatch.groups[1]?.range
    }
}
