package elnonix

/**
 * The token patterns of a flow's text and the line rules around them.
 *
 * A token is never taken after a backslash: `\@user` is text, as SetLanguageExpander writes it.
 */
object RangeFinder {
    /** `@profile.NAME.KEY`: the profile name and the key. */
    val profileKeyRegex = Regex("""(?<!\\)@profile\.([A-Za-z_]\w*)\.([A-Za-z_]\w*)""")

    /** `@profile.NAME` with no key: the profile name. */
    val profileRegex = Regex("""(?<!\\)@profile\.([A-Za-z_]\w*)""")

    /** `@App.Key`: the app reference and the key. */
    val translationRegex = Regex("""(?<!\\)@([A-Za-z_]\w*)\.([A-Za-z_]\w*)""")

    /** `@key`: the key without the `@`. */
    val keyRegex = Regex("""(?<!\\)@([A-Za-z_]\w*)""")

    /**
     * Only spaces may precede `use(`, so a commented-out `// use(` does not match.
     */
    private val useLineRegex = Regex("""^\s*use\s*\(""")
    private val useProfileRegex = Regex("""^\s*use\s*\(\s*@profile\.([A-Za-z_]\w*)\s*\)""")

    /** True for a line commented out with `//`. */
    fun isCommentLine(line: String): Boolean = line.trimStart().startsWith("//")

    /** True for a `use(...)` line, whether or not it names a profile. */
    fun isUseLine(line: String): Boolean = useLineRegex.containsMatchIn(line)

    /** The profile a `use(@profile.NAME)` line names, or null when it names none. */
    fun useProfileName(line: String): String? = useProfileRegex.find(line)?.groupValues?.get(1)

    /** A secret key inside a string stays as written. */
    fun shouldKeepToken(key: String, inString: Boolean, secretKeys: Set<String>): Boolean =
        inString && key in secretKeys
}
