package elnonix

/**
 * Replaces tokens in a flow's text with their rendered values.
 *
 * A token that cannot be rendered fails the text when strict; otherwise the
 * token is left as it was written.
 */
object TemplateRenderer {
    val translationRegex = RangeFinder.translationRegex

    /** Any of the token patterns, each kind in its own group. */
    private val tokenRegex = Regex(
        listOf(
            RangeFinder.profileKeyRegex,
            RangeFinder.profileRegex,
            translationRegex,
            RangeFinder.keyRegex,
        ).joinToString("|") { "(${it.pattern})" },
    )

    private fun hasLineBreak(value: String): Boolean =
        value.contains('\n') || value.contains('\r')

    /**
     * True when [text] holds a token of [translationRegex] or of
     * [RangeFinder.keyRegex].
     */
    fun hasTemplate(text: String): Boolean =
        translationRegex.containsMatchIn(text) ||
            RangeFinder.keyRegex.containsMatchIn(text)

    /**
     * Renders [text] and returns the result as a [Result].
     *
     * @param sourceName names the source in a failure. Null for a text with
     * no name.
     */
    fun renderText(
        text: String,
        profiles: List<Profile> = emptyList(),
        activeProfile: Profile? = null,
        source: Translations? = null,
        sourceName: String? = null,
        strict: Boolean = true,
        scope: ScopeState = ScopeState(),
        valueSource: ValueSource? = null,
    ): Result<String> = runCatching {
        val lines = text.split('\n')
        // The early return happens only when there is neither a token nor a use line. A text with
        // only a use line still runs, so the selected profile can pass on through the scope.
        if (!hasTemplate(text) && lines.none { RangeFinder.isUseLine(it) }) return@runCatching text

        val profileByName = profiles.associateBy { it.name }

        // Every key of a profile and of the value source.
        val secretKeys = buildSet {
            // The secret keys are the union of all profile keys and the value source's keys, not
            // only those of the active profile.
            profiles.forEach { addAll(it.values.keys) }
            valueSource?.secretKeys?.let { addAll(it) }
        }
        val context = RenderContext(profileByName, secretKeys, activeProfile, source, valueSource)

        // A `use(@profile.NAME)` earlier in the text stays in effect until the
        // next one; it is seeded from the scope the caller carried in.
        var imported: ImportedProfile? = scope.scope

        // The parser finds a waitForValue call on each line; when it finds none, MatchContext
        // keeps a null range and every token is treated as outside such a call.
        val parser = WaitForValueKeyParser()
        // The spans come from the whole text because a raw string can run across lines; a line
        // that starts inside one is never taken as a comment or a use directive.
        val spans = RawStringChecker.splitLineSpans(text)

        val rendered = lines.mapIndexed { index, originalLine ->
            val reporter = ErrorReporter({ lineLabel(index, sourceName) }, strict)
            val match = parser.findWaitForValueKey(originalLine)
            val lineSpan = spans[index]
            when {
                // Commented out: never rendered, never considered for use().
                !lineSpan.startsInRaw && RangeFinder.isCommentLine(originalLine) -> originalLine
                // The directive line itself is left as written; only what it
                // selects changes.
                !lineSpan.startsInRaw && RangeFinder.isUseLine(originalLine) -> {
                    imported = ImportedProfile(
                        findProfile(originalLine, profileByName, reporter),
                        index + 1,
                        sourceName,
                    )
                    originalLine
                }
                else -> replaceTokens(originalLine, lineSpan, context,
                    MatchContext(imported, reporter, match))
            }
        }
        // The last import is written back so the next text rendered with the same scope starts
        // with it in effect. When renderAll shares one scope across flows, a use in one flow
        // carries into the flows after it.
        scope.scope = imported
        rendered.joinToString("\n")
    }

    private fun replaceTokens(
        line: String,
        lineSpan: LineSpans,
        context: RenderContext,
        matchContext: MatchContext,
    ): String {
        return tokenRegex.replace(line) { result ->
            val style = RawStringChecker.quoteStyleAt(line, lineSpan, result.range.first)
            var rendered =
                renderMatch(result, style != RawStringChecker.QuoteStyle.ALONE, context,
                    matchContext.withMatch(result))
            // A token left as written needs no quoting check, since it is already part of the
            // source as it stands.
            if (rendered != result.value) {
                // The rendered text has to fit the quoting around the token.
                val problem = RawStringChecker.rawStringProblem(rendered, style)
                if (problem != null) {
                    // In fallback mode the token is left exactly as written.
                    rendered = matchContext.reporter.fallbackOrThrow(
                        "${result.value} $problem", result.value)
                } else {
                    // Only a value that fits the surrounding quote style is converted to a
                    // literal; one that does not fit is handled above and never escaped here.
                    rendered = RawStringChecker.toLiteral(rendered, style)
                }
            }
            rendered
        }
    }

    /** The message prefix used to say where in the file a failure happened. */
    private fun lineLabel(index: Int, sourceName: String?): String {
        val from = if (sourceName != null) " of '$sourceName'" else ""
        // The label counts lines from one. For example, index 4 of source "login" gives "Line 5 of
        // 'login'".
        return "Line ${index + 1}$from"
    }

    /**
     * The rendered value, or [MatchResult.getValue] itself to leave the token
     * written as it was.
     */
    private fun renderMatch(
        result: MatchResult,
        inString: Boolean,
        context: RenderContext,
        matchContext: MatchContext,
    ): String {
        val groups = result.groups
        val reporter = matchContext.reporter
        return when {
            // A profile name and a key.
            groups[1] != null ->
                renderKeyedValue(groups[2]!!.value, groups[3]!!.value, result.value,
                    context, matchContext)

            // A profile with no key.
            groups[4] != null ->
                reporter.fallbackOrThrow(
                    "${result.value} needs a key, e.g. ${result.value}.username",
                    result.value)

            // An app and a line looked up in the translation settings.
            groups[6] != null ->
                context.source?.let { lookupLine(groups[7]!!.value, groups[8]!!.value, it) }
                    ?.let {
                        // A translation that is missing or empty is left as the token, even when
                        // strict; only one with a line break can fail.
                        if (hasLineBreak(it)) {
                        // A value has to stay on one line.
                        reporter.fallbackOrThrow(
                            "${result.value} has a line break in it. " +
                                "Set it again as one line.",
                            result.value)
                    } else {
                        it
                    }
                    }
                    ?: result.value

            else -> {
                val key = groups[10]!!.value
                // Some keys stay as written, for example a secret inside a string, depending on
                // RangeFinder's rule for the key, whether the token is quoted, and the secret
                // keys.
                if (RangeFinder.shouldKeepToken(key, inString, context.secretKeys)) {
                    result.value
                } else {
                    resolveImported(key, result.value, context, matchContext)
                }
            }
        }
    }

    private fun findProfile(
        line: String,
        profiles: Map<String, Profile>,
        reporter: ErrorReporter,
    ): Profile? {
        val name = RangeFinder.useProfileName(line)
        if (name == null) {
            reporter.report(
                "use needs a param profile, e.g. use(@profile.staging)")
            // When not strict, a use with no profile name still replaces an earlier import with a
            // null profile, so keys are not looked up in the earlier profile.
            return null
        }
        val profile = profiles[name]
        if (profile == null) {
            reporter.report("No param profile \"$name\".")
        }
        return profile
    }

    private fun renderKeyedValue(
        profile: String,
        key: String,
        all: String,
        context: RenderContext,
        matchContext: MatchContext,
    ): String {
        val reporter = matchContext.reporter
        val resolved = context.profiles[profile]
            ?: return reporter.fallbackOrThrow(
                "No param profile \"$profile\" ($all).", all)

        return context.resolveValue(resolved, key, all, matchContext)
            ?: reporter.fallbackOrThrow(
                "Param profile \"$profile\" has no key \"$key\".", all)
    }

    private fun lookupLine(app: String, name: String, source: Translations): String? {
        val settings = source.findApp(app) ?: return null
        return settings.entries
            .firstOrNull { it.key == name }
            ?.translations
            ?.get(settings.locale)
            ?.takeIf { it.isNotEmpty() }
    }

    private fun resolveImported(
        key: String,
        all: String,
        context: RenderContext,
        matchContext: MatchContext,
    ): String {
        val importedProfile = matchContext.imported
        val active = context.activeProfile

        // An import on an earlier line takes precedence over the active profile. A key missing
        // from the imported profile fails with no fallback to the active one.
        if (importedProfile != null) {
            // When the use line named an unknown profile, the profile is null, so every key
            // resolved under that import fails or is left as written.
            importedProfile.profile?.let { resolved ->
                context.resolveValue(resolved, key, all, matchContext)?.let { return it }
            }
            return matchContext.reporter.fallbackOrThrow(
                "Param profile \"${importedProfile.profile?.name}\" " +
                    "(imported on ${importedProfile.describeLocation()}) has no key \"$key\".",
                all)
        }

        if (active != null) {
            context.resolveValue(active, key, all, matchContext)?.let { return it }
        }

        return if (active == null) {
            matchContext.reporter.fallbackOrThrow(
                "@$key has no value: use a param profile that has it " +
                    "(use(@profile.<profile>)).", all)
        } else {
            matchContext.reporter.fallbackOrThrow(
                "@$key has no value: the active param profile \"${active.name}\" " +
                    "has no key \"$key\". Add it, or use a profile that has it " +
                    "(use(@profile.<profile>)).", all)
        }
    }

    /** The flow with its source rendered, or a [Result] failure. */
    fun renderItem(
        item: E2eFlow,
        profiles: List<Profile>,
        activeProfile: Profile?,
        source: Translations?,
        scope: ScopeState,
        valueSource: ValueSource?,
    ): Result<E2eFlow> =
        renderText(
            item.source, profiles, activeProfile, source, item.name,
            scope = scope, valueSource = valueSource,
        ).map { item.copy(source = it) }

    /** Renders every flow and throws on the first failure. */
    fun renderAll(
        items: List<E2eFlow>,
        profiles: List<Profile>,
        activeProfile: Profile?,
        source: Translations?,
        scope: ScopeState,
        valueSource: ValueSource?,
    ): List<E2eFlow> {
        // getOrThrow stops at the first flow that fails, so no later flow is rendered. Flows
        // before it have already updated the shared scope.
        return items.map { renderItem(it, profiles, activeProfile, source, scope, valueSource).getOrThrow() }
    }

    private class MatchContext(
        val imported: ImportedProfile?,
        val reporter: ErrorReporter,
        private val range: IntRange?,
        val isInRange: Boolean = false,
    ) {
        /**
         * Each token is checked against the range of the waitForValue call, based on where the
         * match starts.
         */
        fun withMatch(result: MatchResult): MatchContext =
            if (range == null) this
            else MatchContext(
                imported, reporter, range,
                result.range.first in range)
    }

    private class ErrorReporter(
        val prefixSupplier: () -> String,
        private val strict: Boolean,
    ) {
        fun report(message: String) {
            if (strict) {
                // When not strict, nothing happens, and the caller goes on with its fallback.
                error("${prefixSupplier()}: $message")
            }
        }

        fun fallbackOrThrow(message: String, fallback: String): String {
            if (strict) {
                error("${prefixSupplier()}: $message")
            }
            return fallback
        }
    }

    private class RenderContext(
        val profiles: Map<String, Profile>,
        val secretKeys: Set<String>,
        val activeProfile: Profile?,
        val source: Translations?,
        private val valueSource: ValueSource?,
    ) {
        /** Returns the value of [key] in [profile], or null if it has none. */
        fun resolveValue(profile: Profile, key: String, all: String, matchContext: MatchContext): String? {
            val value = when {
                // Inside a waitForValue call only a Request key resolves; the secret and
                // plain-value branches below are never reached for such a token.
                matchContext.isInRange -> return waitForValue(profile, key, all, matchContext)

                valueSource != null && valueSource.secretKeys.contains(key) -> {
                    val reporter = matchContext.reporter
                    try {
                        valueSource.resolveValue(profile, key)
                    } catch (e: IllegalStateException) {
                        // An IllegalStateException from the value source is rethrown with the line
                        // label, even when not strict; a secret that fails to resolve is never
                        // left as written.
                        error("${reporter.prefixSupplier()}: ${e.message}")
                    }
                }

                else -> profile.values[key]
            }
            if (value != null && hasLineBreak(value)) {
                // A value has to stay on one line.
                return matchContext.reporter.fallbackOrThrow(
                    "@$key of profile \"${profile.name}\" has a line break in it. " +
                        "Set it again as one line.",
                    all)
            }
            // Only a value that is actually returned is reported to the value source, so a token
            // left as written or failing on a line break is never recorded.
            value?.let { valueSource?.recordUse(it, all) }
            return value
        }

        /**
         * Resolves [key] inside a waitForValue call: only a Request key of the
         * value source has a value there.
         */
        private fun waitForValue(profile: Profile, key: String, all: String, matchContext: MatchContext): String? {
            if (valueSource != null && valueSource.isRequestKey(key)) {
                val reporter = matchContext.reporter
                return try {
                    valueSource.waitForValue(profile, key)
                } catch (e: IllegalStateException) {
                    error("${reporter.prefixSupplier()}: ${e.message}")
                }
            }
            val what = when {
                valueSource != null && valueSource.secretKeys.contains(key) -> "secret"
                profile.values.containsKey(key) -> "value"
                else -> return null
            }
            return matchContext.reporter.fallbackOrThrow(
                "waitForValue needs a Request key; @$key is a $what", all)
        }
    }
}
