package elnonix

/**
 * Copy-pasteable shell commands for running suites and presets. Arguments that do not match
 * the safe pattern are single-quoted for a POSIX shell.
 */
object ScenarioCommands {

    /**
     * The first character must be a letter or digit, so an empty string or one starting with `-`
     * or `.` is always quoted.
     */
    private val SAFE_ARG_PATTERN = Regex("[A-Za-z0-9][A-Za-z0-9._-]*")

    /** `elnonix run --suite <name>` for one suite. */
    fun suiteRunCommand(suite: String): String = "elnonix run --suite ${suite.shellQuote()}"

    /**
     * `elnonix run [--suite X] --preset <name>`. Adds `--suite X` when a suite is given, a
     * `<suite>` placeholder when [suiteCount] exceeds one, and nothing otherwise. Without a preset
     * this falls back to the `<preset>` placeholder.
     */
    fun presetRunCommand(preset: String?, suite: String? = null, suiteCount: Int = 1): String {
        val scope = when {
            suite != null -> " --suite ${suite.shellQuote()}"
            // The placeholder is left unquoted so it reads as a slot to fill in.
            suiteCount > 1 -> " --suite <suite>"
            else -> ""
        }
        val target = preset?.shellQuote() ?: "<preset>"
        return "elnonix run$scope --preset $target"
    }

    /**
     * Each `'` becomes `'\''`, which closes the quote, adds an escaped quote and reopens it. For
     * example, it's becomes 'it'\''s'.
     */
    private fun String.shellQuote(): String =
        if (SAFE_ARG_PATTERN.matches(this)) this else "'${replace("'", "'\\''")}'"
}
