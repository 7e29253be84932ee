/*
 * Exercises four template jobs through exact-result assertions: TemplateRenderer replacing @key,
 * @profile.<name>.<key> and @<prefix>.<key> tokens with values quoted for their position,
 * SetLanguageExpander rewriting setLanguage lines and the translation references after them,
 * TagIndexBuilder grouping references by argument tag, and ProfileMapper planning scenario runs
 * that apply both. The profiles, apps and Translations fields are shared fixtures that the tests
 * only read. Each test builds its own ScopeState, VariableMap or Secrets, so any state a test
 * checks comes from that test alone. Failures are compared by full message text, so message
 * wording is pinned here too.
 */
package elnonix

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TemplatesTest {
    private val staging = Profile("p1", "staging", mapOf("user" to "bob", "pass" to "pw"))
    private val prod = Profile("p2", "prod", mapOf("user" to "alice"))
    private val quirks = Profile(
        "p3", "q",
        mapOf("quote" to "say \"hi\"", "dollar" to "a\$b", "num" to "-2.5", "nl" to "a\nb", "path" to "C:\\x"),
    )
    private val profiles = listOf(staging, prod, quirks)

    /**
     * Shop has prefix S and locale English. "bye" has no English value, "mail" holds an @ and
     * "multi" holds a line break, and the failure tests rely on each of these.
     */
    private val shop = TranslationApp(
        "a1", "Shop", "S",
        listOf(AppLanguage("Spanish", "es"), AppLanguage("English", "en")),
        listOf(
            TranslationEntry("hello", mapOf("Spanish" to "Hola", "English" to "Hello")),
            TranslationEntry("bye", mapOf("Spanish" to "Adiós")),
            TranslationEntry("mail", mapOf("Spanish" to "escribe a @soporte")),
            TranslationEntry("multi", mapOf("Spanish" to "a\nb")),
        ),
        locale = "English",
    )
    /**
     * Blog's only language has no code, which is why language listings show "Spanish ()" and why
     * translating by "es" touches only Shop.
     */
    private val blog = TranslationApp("a2", "Blog", "B", listOf(AppLanguage("Spanish")))
    private val translations = Translations(listOf(shop, blog))

    /** Secret `token`, Request key `otp`; records every value it is told about. */
    private class Secrets : ValueSource {
        // Holds (value, token text) pairs in order. The first test shows which substitutions are
        // recorded and which are not.
        val used = mutableListOf<Pair<String, String>>()
        override val secretKeys = setOf("otp", "token")
        override fun isRequestKey(key: String) = key == "otp"
        // The key is ignored, so @token under staging yields "tok-staging".
        override fun resolveValue(profile: Profile, key: String) = "tok-${profile.name}"
        // The result carries the profile name, so "OTP-prod" proves that the Request key was
        // answered for the imported profile rather than the active one.
        override fun waitForValue(profile: Profile, key: String) = "OTP-${profile.name}"
        override fun recordUse(value: String, all: String) {
            used += value to all
        }
    }

    /**
     * The flow name "login" is what appears as "of 'login'" in messages. No scope or value source
     * is passed here.
     */
    private fun render(text: String, strict: Boolean = true, active: Profile? = staging, name: String? = "login") =
        TemplateRenderer.renderText(text, profiles, active, translations, name, strict)

    /**
     * Returns null on success, so a message assertion also fails when rendering unexpectedly
     * succeeds.
     */
    private fun failure(result: Result<*>): String? = result.exceptionOrNull()?.message

    // Job 1: every token kind, a use line, the value source, and a scope carried on by renderAll.
    @Test
    fun `renderText renders each token kind and a use line`() {
        val secrets = Secrets()
        val scope = ScopeState()
        val text = listOf(
            "inputText(@user)", "inputText(@profile.prod.user)", "assertScreen(@S.hello)", "inputText(@token)",
            "use(@profile.prod)", "inputText(@user)", "waitForValue(key = @otp)", "// inputText(@user)",
        ).joinToString("\n")
        // Strict rendering with both a scope and a value source. The use line is kept as written,
        // and the commented line is left untouched.
        val out = TemplateRenderer.renderText(text, profiles, staging, translations, "login", true, scope, secrets)
        assertEquals(
            listOf(
                "inputText(\"bob\")", "inputText(\"alice\")", "assertScreen(\"Hello\")", "inputText(\"tok-staging\")",
                "use(@profile.prod)", "inputText(\"alice\")", "waitForValue(key = \"OTP-prod\")", "// inputText(@user)",
            ).joinToString("\n"),
            out.getOrThrow(),
        )
        assertEquals(ImportedProfile(prod, 5, "login"), scope.scope)
        // Neither the waitForValue answer "OTP-prod" nor anything from the use line or the comment
        // line is recorded. Only the four substituted values are.
        assertEquals(
            listOf("bob" to "@user", "alice" to "@profile.prod.user", "tok-staging" to "@token", "alice" to "@user"),
            secrets.used,
        )

        val flows = listOf(E2eFlow("f1", null, "pick", "use(@profile.prod)"), E2eFlow("f2", null, "type", "inputText(@user)"))
        // A fresh ScopeState is shared across both flows, so f1's use line carries into f2 and
        // @user there renders "alice" even though staging is active.
        val rendered = TemplateRenderer.renderAll(flows, profiles, staging, translations, ScopeState(), null)
        assertEquals("inputText(\"alice\")", rendered[1].source)
    }

    @Test
    fun `values are quoted to fit where they stand`() {
        // The number stays unquoted, a quote and a dollar get backslash escapes inside a normal
        // string, and a backslash is kept as is inside a raw string. The "//" line sits inside a
        // raw-string block, so it is treated as string content and still substituted.
        val text = listOf(
            "tapOn(@profile.q.num)", "inputText(\"x @profile.q.quote\")", "inputText(\"@profile.q.dollar\")",
            "inputText(\"\"\"x @profile.q.path\"\"\")", "\"\"\"", "// @profile.q.path", "\"\"\"",
        ).joinToString("\n")
        assertEquals(
            listOf(
                "tapOn(-2.5)", "inputText(\"x say \\\"hi\\\"\")", "inputText(\"a\\\$b\")",
                "inputText(\"\"\"x C:\\x\"\"\")", "\"\"\"", "// C:\\x", "\"\"\"",
            ).joinToString("\n"),
            render(text).getOrThrow(),
        )
    }

    @Test
    fun `raw strings and line breaks refuse values, strict fails and lenient keeps the token`() {
        val cases = mapOf(
            "inputText(\"\"\"@profile.q.dollar\"\"\")" to
                "@profile.q.dollar holds a \$ that a raw string reads as a variable. Use a normal string.",
            "inputText(\"\"\"@profile.q.quote\"\"\")" to
                "@profile.q.quote holds a \" that would end the raw string around it. Use a normal string.",
            "inputText(@profile.q.nl)" to "@nl of profile \"q\" has a line break in it. Set it again as one line.",
            "tapOn(@profile.prod)" to "@profile.prod needs a key, e.g. @profile.prod.username",
            "tapOn(@profile.nope.user)" to "No param profile \"nope\" (@profile.nope.user).",
            "tapOn(@missing)" to "@missing has no value: the active param profile \"staging\" has no key \"missing\". " +
                "Add it, or use a profile that has it (use(@profile.<profile>)).",
        )
        for ((line, message) in cases) {
            val text = "launchApp()\n$line"
            assertEquals("Line 2 of 'login': $message", failure(render(text)), line)
            assertEquals(text, render(text, strict = false).getOrThrow(), line)
        }
        assertEquals(
            "Line 1: @missing has no value: use a param profile that has it (use(@profile.<profile>)).",
            failure(render("tapOn(@missing)", active = null, name = null)),
        )
    }

    @Test
    fun `a use line selects a profile with no fallback to the active one`() {
        // An unknown profile in a use line fails on that line. After use(@profile.prod), @pass
        // fails even though staging has it, so there is no fallback.
        assertEquals("Line 1 of 'login': No param profile \"nope\".", failure(render("use(@profile.nope)\ninputText(@user)")))
        assertEquals("use(@profile.nope)\ninputText(@user)", render("use(@profile.nope)\ninputText(@user)", strict = false).getOrThrow())
        assertEquals(
            "Line 2 of 'login': Param profile \"prod\" (imported on line 1 of 'login') has no key \"pass\".",
            failure(render("use(@profile.prod)\ninputText(@pass)")),
        )
        assertEquals("Line 1 of 'login': use needs a param profile, e.g. use(@profile.staging)", failure(render("use()")))
    }

    @Test
    fun `a known key inside a string stays as written`() {
        // @user as the whole string content is kept, while the same token outside quotes renders
        // "bob". An unknown key inside a string still fails.
        assertEquals("inputText(\"@user\")\ninputText(\"bob\")", render("inputText(\"@user\")\ninputText(@user)").getOrThrow())
        assertTrue(failure(render("inputText(\"@nobody\")"))!!.startsWith("Line 1 of 'login': @nobody has no value"))
        // Inside waitForValue only a Request key has a value.
        assertEquals(
            "Line 1 of 'login': waitForValue needs a Request key; @user is a value",
            failure(TemplateRenderer.renderText("waitForValue(@user)", profiles, staging, translations, "login", true, ScopeState(), Secrets())),
        )
    }

    // Job 2: a setLanguage line installs the language; later references become its values.
    @Test
    fun `translateScript switches language and rewrites references`() {
        val variables = VariableMap()
        val text = "setLanguage(\"es\")\nassertScreen(@S.hello)\n// tapOn(@S.bye)\ntapOn(\"Say @S.bye\")\ntapOn(@S.mail)"
        // setLanguage("es") is rewritten to the full name "Spanish". The "//" line is kept, @S.bye
        // is substituted inside the string, and the @ in "mail"'s value is escaped as \@.
        assertEquals(
            "setLanguage(\"Spanish\")\nassertScreen(\"Hola\")\n// tapOn(@S.bye)\ntapOn(\"Say Adiós\")\ntapOn(\"escribe a \\@soporte\")",
            SetLanguageExpander.translateScript(text, translations, variables, "login").getOrThrow(),
        )
        // The map is keyed by app id and holds the language name.
        assertEquals(mapOf("a1" to "Spanish"), variables.values)

        // One map across flows: the language set in the first carries into the second.
        val shared = VariableMap()
        val flows = listOf(
            E2eFlow("f1", null, "one", "setLanguage(\"Spanish\", app = \"shop\")"),
            E2eFlow("f2", null, "two", "assertScreen(@S.hello)"),
        )
        // "shop" matches Shop regardless of case and is rewritten to the app's name, and the
        // shared VariableMap carries Spanish into f2.
        val out = SetLanguageExpander.translateEntries(flows, translations, shared).getOrThrow()
        assertEquals("setLanguage(\"Spanish\", app = \"Shop\")", out[0].source)
        assertEquals("assertScreen(\"Hola\")", out[1].source)
    }

    @Test
    fun `app and language resolve by name, id, prefix or code`() {
        assertEquals("Shop" to "Spanish", SetLanguageExpander.resolveAppAndLanguage(translations, "s", "ES").getOrThrow())
        assertEquals(null to "Spanish", SetLanguageExpander.resolveAppAndLanguage(translations, " ", "spanish").getOrThrow())
        // With no app, every app that has the language is set. By code "es" only Shop qualifies,
        // and a null language sets nothing.
        assertEquals(mapOf("a1" to "Spanish", "a2" to "Spanish"), SetLanguageExpander.translate(translations, null, "Spanish").getOrThrow().values)
        assertEquals(mapOf("a1" to "Spanish"), SetLanguageExpander.translate(translations, null, "es").getOrThrow().values)
        assertEquals(mapOf("a1" to "English"), SetLanguageExpander.translate(translations, "a1", "en").getOrThrow().values)
        assertEquals(emptyMap(), SetLanguageExpander.translate(translations, "a1", null).getOrThrow().values)
    }

    @Test
    fun `unknown apps, languages and missing values fail naming the line`() {
        // Each call gets a fresh VariableMap, so no language leaks between cases.
        fun fail(text: String) = failure(SetLanguageExpander.translateScript(text, translations, VariableMap(), "login"))
        assertEquals(
            "Line 1 of 'login': No translation app 'Nope'. Apps: Shop (prefix S), Blog (prefix B)",
            fail("setLanguage(\"es\", app = \"Nope\")"),
        )
        assertEquals(
            "Line 1 of 'login': Translation app Shop has no language 'fr'. Its languages: Spanish (es), English (en)",
            fail("setLanguage(\"fr\", app = \"Shop\")"),
        )
        assertEquals(
            "Line 1 of 'login': No translation app has the language 'fr'. Languages: Spanish (es), English (en), Spanish ()",
            fail("setLanguage(\"fr\")"),
        )
        assertEquals("Line 1 of 'login': setLanguage needs a language, e.g. setLanguage(\"Spanish\")", fail("setLanguage()"))
        assertEquals(
            "Line 2 of 'login': @S.bye has no English value (translation app Shop). Add it in Translations or switch language.",
            fail("setLanguage(\"en\")\ntapOn(@S.bye)"),
        )
        assertEquals("Line 2 of 'login': @S.multi has a line break in it. Set it again as one line.", fail("setLanguage(\"es\")\ntapOn(@S.multi)"))
        assertEquals(
            "Line 2 of 'login': @S.mail holds an @ that a raw string reads as a reference. Use a normal string.",
            fail("setLanguage(\"es\")\ntapOn(\"\"\"@S.mail\"\"\")"),
        )
        assertEquals(
            "Line 1: setLanguage needs translations, and this project has no translation apps.",
            failure(SetLanguageExpander.translateScript("setLanguage(\"es\")", null, VariableMap())),
        )
        // An app nobody switched, or no app at all, stays as written.
        assertEquals(
            "tapOn(@X.hello)\ntapOn(@B.hello)",
            SetLanguageExpander.translateScript("tapOn(@X.hello)\ntapOn(@B.hello)", translations, VariableMap(mapOf("a1" to "Spanish"))).getOrThrow(),
        )
    }

    // Job 3
    @Test
    fun `indexByTag maps each tag to the references that use it`() {
        // Tag values are trimmed (" user " counts as user), one entry listing user twice gives one
        // reference, and the blank key and the unnamed app are skipped. Values such as "12",
        // "@ref" and "ab" yield no tag, and references use the app name rather than its prefix.
        val apps = listOf(
            TranslationApp(
                "a1", "Shop", "S",
                entries = listOf(
                    TranslationEntry("greet", args = mapOf("name" to " user ", "n" to "12", "r" to "@ref")),
                    TranslationEntry("bye", args = mapOf("x" to "user", "y" to "user")),
                    TranslationEntry(" ", args = mapOf("x" to "skipped")),
                ),
            ),
            TranslationApp("a2", "Blog", "B", entries = listOf(TranslationEntry("title", args = mapOf("a" to "ab", "b" to "user", "c" to "post")))),
            TranslationApp("a3", "", "N", entries = listOf(TranslationEntry("k", args = mapOf("a" to "hidden")))),
        )
        assertEquals(
            mapOf("user" to listOf("@Shop.greet", "@Shop.bye", "@Blog.title"), "post" to listOf("@Blog.title")),
            TagIndexBuilder.indexByTag(apps),
        )
    }

    // Job 4: one planned run per scenario ref; functions, setLanguage and profiles applied per flow.
    @Test
    fun `buildFlows plans scenarios with test data`() {
        val flows = listOf(
            E2eFlow("f1", null, "login", "use(@profile.prod)\nsetLanguage(\"es\")\ninputText(@user)"),
            E2eFlow("f2", null, "home", "assertScreen(@S.hello)\ninputText(@user)"),
        )
        // sc1 runs f1 then f2, and sc2 runs f2 alone with a language "en" and a blank app.
        val data = ProjectData(
            flows = flows,
            pipelines = listOf(
                ScenarioSpec(id = "sc1", name = "Login", flowIds = listOf("f1", "f2")),
                ScenarioSpec(id = "sc2", name = "Home", flowIds = listOf("f2"), translationApp = "", translationLanguage = "en"),
            ),
        )
        // The unknown scenario id produces no run, and the remaining runs keep the order of refs.
        val refs = listOf(
            RegressionRef(ExecutionMode.SCENARIO, "sc1"),
            RegressionRef(ExecutionMode.SCENARIO, "unknown"),
            RegressionRef(ExecutionMode.SCENARIO, "sc2"),
        )
        // "p1" selects staging as the active profile.
        val runs = ProfileMapper.buildFlows(data, refs, ProfileMapper.TestData(profiles, "p1", translations))
        assertEquals(listOf("sc1", "sc2"), runs.map { it.entrypointId })
        // Within sc1, f1's use line and Spanish carry into f2, which gives "Hola" and "alice".
        assertEquals(
            listOf("use(@profile.prod)\nsetLanguage(\"Spanish\")\ninputText(\"alice\")", "assertScreen(\"Hola\")\ninputText(\"alice\")"),
            runs[0].scenario!!.units.map { it.source },
        )
        // A blank translationApp is passed on as it is: without a value source the language is dropped,
        // and the renderer falls back to the app's locale; the active profile renders @user.
        assertEquals(listOf("assertScreen(\"Hello\")\ninputText(\"bob\")"), runs[1].scenario!!.units.map { it.source })
    }

    @Test
    fun `test data loads the scenario language and gives watchers their own variables`() {
        val testData = ProfileMapper.TestData(profiles, "p1", translations, Secrets())
        // "S" resolves Shop by prefix and "es" by code. No use line has run, so the scope stays
        // null.
        val vars = testData.loadVariables("S", "es")
        assertEquals(mapOf("a1" to "Spanish"), vars.variables.values)
        assertNull(vars.scope)

        val spec = ScenarioSpec(id = "sc", name = "S", translationApp = "Shop", translationLanguage = "es")
        val transformer = testData.forScenario(spec, emptyList())
        // The watcher's setLanguage("en") is rewritten to "English" using the transformer's
        // translations.
        val watched = transformer.combine(emptyList(), listOf(E2eFlow("w", null, "watch", "use(@profile.prod)\nsetLanguage(\"en\")")))
        assertEquals("use(@profile.prod)\nsetLanguage(\"English\")", watched.single().source)
        // Nothing the watcher did reaches the shared state.
        val main = transformer.transform(listOf(E2eFlow("m", null, "main", "tapOn(@S.hello)\ninputText(@user)")))
        // The main flow still renders Spanish from the scenario spec and staging's "bob". Neither
        // the watcher's prod import nor its English switch has any effect here.
        assertEquals("tapOn(\"Hola\")\ninputText(\"bob\")", main.single().source)
        // With a value source every failure is rethrown.
        assertEquals(
            "No translation app 'Nope'. Apps: Shop (prefix S), Blog (prefix B)",
            runCatching { testData.loadVariables("Nope", "es") }.exceptionOrNull()?.message,
        )
    }
}
