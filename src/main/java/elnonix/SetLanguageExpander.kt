package elnonix

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Rewrites `@Prefix.Key` translation references in a scenario to their value in the language that a
 * `setLanguage(...)` call selects, and rewrites that call with the resolved app and language.
 */
object SetLanguageExpander {

    /**
     * The languages a switch to [language] installs; empty when no language is given.
     */
    fun translate(translations: Translations?, app: String?, language: String?): Result<VariableMap> {
        if (language.isNullOrBlank()) return Result.success(VariableMap())
        return resolveSwitch(translations, app, language).map { VariableMap(it.languages) }
    }

    /**
     * The app name (null when every app with the language is switched) and the language a setLanguage
     * targets. Fails when the app or language can't be resolved.
     */
    fun resolveAppAndLanguage(translations: Translations?, app: String?, language: String): Result<Pair<String?, String>> {
        // A blank app is the same as no app: every app with the language is switched.
        val appName = app?.takeIf { it.isNotBlank() }
        return resolveSwitch(translations, appName, language).map { it.app to it.language }
    }

    /**
     * Rewrites the translation references in each flow's source; fails on the first flow that can't be rewritten.
     */
    fun translateEntries(list: List<E2eFlow>, translations: Translations?, variables: VariableMap): Result<List<E2eFlow>> =
        runCatching {
            list.map { it.copy(source = translateScript(it.source, translations, variables, it.name).getOrThrow()) }
        }

    /**
     * Rewrite translation references for the languages in [variables].
     *
     * When [variables] is empty and the script has no setLanguage, the text is returned unchanged. Otherwise each
     * line is returned with its references rewritten, except a setLanguage block, which becomes its applied form
     * in place. Lines are checked against [RawStringChecker]'s raw-string spans so a `//` inside a raw string is
     * not read as a line comment.
     *
     * Failures name the scenario and the 1-based line.
     */
    fun translateScript(text: String, translations: Translations?, variables: VariableMap, scenarioName: String? = null): Result<String> {
        // A script with a setLanguage call is walked even when no language is set yet, since the
        // call itself installs one.
        if (variables.values.isNotEmpty() || text.contains("setLanguage")) {
            val lines = text.split('\n').toMutableList()
            val spans = RawStringChecker.splitLineSpans(text)
            var i = 0
            while (i < lines.size) {
                val step = translateLine(lines, spans, i, translations, variables)
                val failure = step.exceptionOrNull()
                if (failure != null) {
                    val lineNumber = i + 1
                    val where = scenarioName?.let { " of '$it'" }.orEmpty()
                    // lineNumber is 1-based: a failure at index 0 reports "Line 1", followed by "
                    // of 'name'" when a scenario name is given.
                    return Result.failure(IllegalStateException("Line $lineNumber$where: ${failure.message}"))
                }
                // The step returns the last line it handled, so a multi-line setLanguage block is
                // skipped as a whole rather than re-read line by line.
                i = step.getOrThrow() + 1
            }
            return Result.success(lines.joinToString("\n"))
        }
        return Result.success(text)
    }

    /**
     * Translate one line, or its whole setLanguage block, in place. Returns the index of the last line handled,
     * or failure for an unknown language or an untranslatable reference.
     */
    private fun translateLine(lines: MutableList<String>, spans: List<LineSpans>, i: Int, translations: Translations?, variables: VariableMap): Result<Int> {
        // A line that starts inside a raw string is text, not code, so a leading // there is kept
        // and translated like any other line.
        if (!spans[i].startsInRaw && lines[i].trimStart().startsWith("//")) return Result.success(i)
        if (!spans[i].startsInRaw && SET_LANGUAGE.containsMatchIn(lines[i])) {
            val end = findBlockEnd(lines, i)
            return applySetLanguage(lines.subList(i, end + 1).joinToString("\n"), translations, variables).map { applied ->
                for (j in i..end) lines[j] = if (j == i) applied else ""
                end
            }
        }
        return translateReferences(lines[i], spans[i], translations, variables).map { translated -> lines[i] = translated; i }
    }

    /**
     * Install a setLanguage call's languages and rewrite the call with the resolved language and app.
     */
    private fun applySetLanguage(block: String, translations: Translations?, variables: VariableMap): Result<String> {
        val sw = AppRegistry.parseCommands(block).singleOrNull() as? SwitchCommand
        if (sw == null || sw.language.isBlank()) {
            return Result.failure(
                IllegalStateException("setLanguage needs a language, e.g. setLanguage(\"Spanish\")")
            )
        }
        val appName = sw.app?.takeIf { it.isNotBlank() }
        return resolveSwitch(translations, appName, sw.language).map { switch ->
            variables.values = variables.values + switch.languages
            AppRegistry.mapCommands(block) { appliedSwitch(sw, switch, it) }
        }
    }

    /**
     * The first line, at most 20 lines on from [start], at which the text from [start] parses to a command;
     * [start] when there is none.
     */
    private fun findBlockEnd(lines: List<String>, start: Int): Int {
        // The search stops 20 lines after the call; a call that still doesn't parse is treated as
        // a single line, and applySetLanguage then fails on it.
        val limit = minOf(lines.size, start + 20)
        for (j in start until limit) {
            if (AppRegistry.parseCommands(lines.subList(start, j + 1).joinToString("\n")).isNotEmpty()) return j
        }
        return start
    }

    /** With [app], picks one app by name, id or prefix; without, switches every app that has the language. The language matches by name or code. */
    private fun resolveSwitch(translations: Translations?, app: String?, language: String): Result<Switch> = runCatching {
        val list = translations?.apps ?: emptyList()
        // An absent translations object and one with no apps both fail with the same message.
        require(list.isNotEmpty()) { "setLanguage needs translations, and this project has no translation apps." }
        if (app != null) {
            // An app matches by name or prefix ignoring case, or by exact id; the first match in
            // list order wins.
            val match = list.firstOrNull { it.name.equals(app, true) || it.id == app || it.prefix.equals(app, true) }
                ?: throw IllegalArgumentException("No translation app '$app'. Apps: ${list.joinToString(transform = ::describeApp)}")
            val normalised = findLanguageName(match, language)
                ?: throw IllegalArgumentException(
                    "Translation app ${match.name} has no language '$language'. Its languages: ${match.languages.joinToString(transform = ::describeLanguage)}"
                )
            Switch(mapOf(match.id to normalised), match.name, normalised)
        } else {
            val matches = list.mapNotNull { candidate -> findLanguageName(candidate, language)?.let { candidate to it } }
            if (matches.isEmpty()) {
                throw IllegalArgumentException(
                    "No translation app has the language '$language'. Languages: ${
                        list.flatMap { it.languages.map(::describeLanguage) }.distinct().joinToString()
                    }"
                )
            }
            // With no app named, every app that has the language is switched, and the reported
            // language is the first match's name, so apps spelling it differently all switch but
            // only the first spelling is written back.
            Switch(matches.associate { (matched, name) -> matched.id to name }, null, matches.first().second)
        }
    }

    /**
     * The name of the language in [app] that [requested] names, by name or else by a non-blank code (both
     * ignoring case); null when none does.
     */
    private fun findLanguageName(app: TranslationApp, requested: String): String? {
        val byName = app.languages.firstOrNull { it.name.equals(requested, true) }
        if (byName != null) return byName.name
        // A blank code never matches, so a language without a code can be picked only by name; a
        // name match is preferred over a code match.
        val byCode = app.languages.firstOrNull { it.code.isNotBlank() && it.code.equals(requested, true) }
        if (byCode != null) return byCode.name
        return null
    }

    /**
     * Replace every @Prefix.Key reference in [line] with its value in the selected language, quoted to fit
     * where it stands. Fails with the first reference that can't be replaced.
     */
    private fun translateReferences(line: String, spans: LineSpans, translations: Translations?, variables: VariableMap): Result<String> {
        // Without a selected language, translations, or an @ there is nothing to rewrite, so the
        // line is returned as is.
        if (variables.values.isEmpty() || translations == null || '@' !in line) return Result.success(line)
        var failure: String? = null
        // The regex is applied to the whole line; only the first failure is kept, and failing
        // references stay unchanged in the result, which is discarded when any failure was seen.
        val result = TemplateRenderer.translationRegex.replace(line) { m ->
            replaceReference(translations, variables, line, spans, { if (failure == null) failure = it }, m)
        }
        failure?.let { return Result.failure(IllegalStateException(it)) }
        return Result.success(result)
    }

    /**
     * The value of [key] in [app] for [language] as a literal in [quoteStyle]. Fails when there is no non-empty
     * value or it can't be written in that form.
     *
     * @param quoteStyle the quote form at the reference to rewrite.
     */
    private fun lookupTranslation(app: TranslationApp, key: String, language: String, quoteStyle: RawStringChecker.QuoteStyle): Result<String> {
        // The first entry with the key wins; an empty value counts as missing, so the reference
        // fails instead of becoming an empty literal.
        val s = app.entries.firstOrNull { it.key == key }?.translations?.get(language)?.takeIf { it.isNotEmpty() }
        if (s != null) {
            // The value is checked for line breaks, raw-string trouble and @ signs in that order,
            // and the first problem found is the one reported.
            RawStringChecker.lineBreakProblem(s)?.let { return Result.failure(IllegalStateException(it)) }
            RawStringChecker.rawStringProblem(s, quoteStyle)?.let { return Result.failure(IllegalStateException(it)) }
            RawStringChecker.atSignProblem(s, quoteStyle)?.let { return Result.failure(IllegalStateException(it)) }
            return Result.success(RawStringChecker.toLiteral(s, quoteStyle, true))
        }
        return Result.failure(
            IllegalStateException("has no $language value (translation app ${app.name}). Add it in Translations or switch language.")
        )
    }

    private fun appliedSwitch(sw: SwitchCommand, switch: Switch, command: E2eCommand) =
        sw.copy(language = switch.language, app = switch.app)

    /**
     * A resolved language switch.
     */
    private data class Switch(val languages: Map<String, String>, val app: String?, val language: String)

    /**
     * Replace one @app.key reference with its value in the selected language, leaving it as-is when the app is
     * unknown or has no selected language. A failure is passed to [onError] and the reference stays.
     */
    private fun replaceReference(
        translations: Translations, variables: VariableMap, line: String, lineSpans: LineSpans,
        onError: (String) -> Unit, m: MatchResult,
    ): CharSequence {
        val app = translations.findApp(m.groupValues[1]) ?: return m.value
        // A reference to an app with no selected language stays as written rather than failing.
        val language = variables.values[app.id] ?: return m.value
        val quoteStyle = RawStringChecker.quoteStyleAt(line, lineSpans, m.range.first)
        return lookupTranslation(app, m.groupValues[2], language, quoteStyle).getOrElse { e ->
            onError("${m.value} ${e.message}")
            m.value
        }
    }

    private val SET_LANGUAGE: Regex = Regex("^\\s*setLanguage\\s*\\(")

    private fun describeApp(app: TranslationApp): String {
        return "${app.name} (prefix ${app.prefix})"
    }

    private fun describeLanguage(language: AppLanguage): String {
        return "${language.name} (${language.code})"
    }

}
