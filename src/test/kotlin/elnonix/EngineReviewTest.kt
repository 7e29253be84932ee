/*
 * Exercises the flow engine through its entry points. FlowReportBuilder and ReviewFormatter turn a
 * project of units and scenarios into advice text. FunctionResolver expands calls into scoped
 * functions units. E2eCommandFilter flips or strips the clear-state launch argument, and
 * FlowCommandParser and AppRegistry parse flow source strictly or leniently. Every test builds its
 * inputs through the flow and project helpers, so the squad names, package name and translation
 * key in the expected strings come from those fixed values.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import ge.devtool.app.e2e.engine.ds.DsFunctionException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue

class EngineReviewTest {
    /**
     * Only the fields these tests vary are exposed; squadId and packageId default to null, so
     * units built without them carry neither.
     */
    private fun flow(id: String, name: String, source: String, squadId: String? = null, packageId: String? = null) =
        E2eFlow(id, squadId, name, source, packageId = packageId)

    private fun project(flows: List<E2eFlow>, scenarios: List<ScenarioSpec>) = ReviewProject(
        flows,
        listOf(Squad("s1", "payments"), Squad("s2", "common")),
        listOf(FlowPackage("p1", "s1", "Payments")),
        scenarios,
        mapOf("Shop" to listOf("checkout")),
        SignatureCache(),
    )

    /**
     * With strict = true the parser throws IllegalArgumentException with a "line N:" message on
     * the first bad statement instead of skipping it.
     */
    private fun strict(source: String) = FlowCommandParser(strict = true).parse(E2eFlowInput("f", "f", source))

    /**
     * The functions unit shared by several tests. scope(auth) puts login under the auth prefix, so
     * callers write auth.login(user, password). Its three body steps become the expansion, with
     * user and password substituted, including inside the ${password} string template.
     */
    private val auth = flow(
        "fa", "Auth",
        "scope(auth)\nfun login(user, password) {\n    tapOn(\"Email\")\n    inputText(user)\n" +
            "    inputText(\"pw: \${password}\")\n}",
    )

    // Job 1: a scenario whose units give every kind of finding.
    @Test
    fun `review reports lint, reuse, placement, reset loops and dismissal`() {
        val checkout = flow(
            "f1", "Checkout",
            "launchApp(clearState = true)\ntapOn(@Shop.chekout)\nwaitFor(3000)\ntap(\"Retry\") {\n" +
                "    tapOn(\"Log out\")\n}\ndismissInterruptingDialogs(true)",
            squadId = "s1", packageId = "p1",
        )
        // A one-step unit in squad s1 that taps Sign in; the expected placement advice calls it a
        // step many features share.
        val login = flow("f2", "Login", "tapOn(\"Sign in\")", squadId = "s1")
        // The closing parenthesis is missing, so the report lists the unit with its parse error
        // ("found the end") instead of dropping it.
        val broken = flow("f3", "Broken", "tapOn(\"x\"")
        // Same selectors as Checkout but in squad s2, giving 100% shared and a duplicate finding
        // that points at f9. Its own unknown key is not reported because it is not a step of the
        // scenario.
        val copy = flow("f9", "Pay copy", "tapOn(@Shop.chekout)\ntap(\"Retry\") { tapOn(\"Log out\") }", squadId = "s2")
        // f1 appears twice in flowIds, yet Checkout's findings appear only once in the expected
        // text.
        val scenario = ScenarioSpec("sc1", "Pay", squadId = "s1", flowIds = listOf("f1", "f2", "f3", "f1"))
        val review = FlowReportBuilder.buildReport(scenario, project(listOf(checkout, login, broken, copy), listOf(scenario)), null)
        // Sections come in a fixed order: unit warnings, duplicates, placement, reset loops,
        // dismissal.
        assertEquals(
            """
            Review of scenario 'Pay':
            Existing units with warnings (advice):
            - Checkout: line 2 [translation-key]: @Shop.chekout is not a key of translation app Shop.
            - Checkout: line 3 [fixed-wait], costs 3 s: waitFor(3000) waits the full time on every run. Wait for what should appear instead, e.g. waitFor("Home").
            - Broken: does not parse: line 1: expected ',' or ')', found the end
            Possible duplicates (advice):
            - Unit "Checkout" in payments looks like "Pay copy" in common (100% of selectors shared, flowId f9): reuse that unit in the scenario instead of keeping a copy.
            Placement (advice):
            - Folder payments/units/Payments is named after its module: the folder adds nothing. Use a folder per screen or step group (move_flow), or the module's Units.
            - Unit "Login" in payments looks like a step many features share: reuse or move it to common (move_flow).
            Reset loops (advice):
            - Unit "Checkout" line 4: retry taps Log out to reset the app. The scenario's first step already clears state, so drop the loop.
            Dialog dismissal (advice):
            - dismissInterruptingDialogs stays on to the end of the scenario (turned on in unit "Checkout" line 7). Add dismissInterruptingDialogs: false right after the steps where the pop-up can appear.
            """.trimIndent(),
            ReviewFormatter.formatScenarioReview(review),
        )
    }

    @Test
    fun `review of a clean scenario has no findings`() {
        // State is cleared at launch and dismissal is turned off in the same unit. Every section
        // is empty, so the formatter prints the one-line form.
        val unit = flow("f1", "Home", "launchApp(clearState = true)\ntapOn(\"Home\")\ndismissInterruptingDialogs(false)")
        val scenario = ScenarioSpec("sc1", "Clean", flowIds = listOf("f1"))
        val review = FlowReportBuilder.buildReport(scenario, project(listOf(unit), listOf(scenario)), null)
        assertEquals("Review of scenario 'Clean': no findings.", ReviewFormatter.formatScenarioReview(review))
    }

    @Test
    fun `placement counts the modules of the scenarios using a unit and skips inline units`() {
        val cart = flow("f5", "Cart", "tapOn(\"Cart\")", squadId = "s1")
        val inline = mapOf("inline::1" to ChainOption("Login again", "tapOn(\"Sign in\")"))
        // inline::1 takes its source from the scenario's inlineNodes map, not from a project flow.
        // Placement skips it, so only Cart is counted.
        val a = ScenarioSpec("a", "A", squadId = "s1", flowIds = listOf("f5", "inline::1"), inlineNodes = inline)
        // Scenarios a and b are in s1 and c is in s2. Two modules give no placement advice.
        val uses = listOf(a, ScenarioSpec("b", "B", squadId = "s1", flowIds = listOf("f5")), ScenarioSpec("c", "C", squadId = "s2", flowIds = listOf("f5")))
        assertEquals(emptyList(), FlowReportBuilder.buildReport(a, project(listOf(cart), uses), null).placement)
        // Adding d in s3 makes three distinct modules, and the advice now appears.
        val more = uses + ScenarioSpec("d", "D", squadId = "s3", flowIds = listOf("f5"))
        assertEquals(
            listOf("Unit \"Cart\" in payments is used by scenarios in 3 modules: reuse or move it to common (move_flow)."),
            FlowReportBuilder.buildReport(a, project(listOf(cart), more), null).placement,
        )
    }

    // Job 2: a scoped call with two arguments, one named, is replaced on its own line by the body.
    @Test
    fun `functions units expand a scoped call with its arguments bound`() {
        // The call mixes a positional user with a named password whose value holds an escaped
        // quote, and it has a trailing comment. The expansion joins the body steps with "; " on
        // the call's own line and keeps both the escape and the comment.
        val caller = flow("f1", "Checkout", "launchApp()\nauth.login(\"ann\", password = \"s3\\\"cret\") // sign in\ntapOn(\"Home\")")
        // create receives every flow. auth supplies the auth scope, and the caller is passed as
        // well.
        val resolver = FunctionResolver.create(listOf(auth, caller))
        assertEquals(
            "launchApp()\ntapOn(\"Email\"); inputText(\"ann\"); inputText(\"pw: s3\\\"cret\") // sign in\ntapOn(\"Home\")",
            resolver.evaluateAll(listOf(caller)).single().source,
        )
        // A call split over lines keeps the lines after it where they were.
        assertEquals(
            "tapOn(\"Email\"); inputText(\"a\"); inputText(\"pw: b\")\n\ntapOn(\"Home\")",
            resolver.evaluate("auth.login(\n\"a\", \"b\")\ntapOn(\"Home\")", "C"),
        )
        // Nothing to expand: the very same text comes back.
        val plain = "tapOn(\"Home\")"
        // assertSame checks identity: with no call to expand, evaluate returns the input object
        // itself.
        assertSame(plain, resolver.evaluate(plain, "C"))
    }

    // Job 3: the clear-state step flips and is stripped; every other character stays.
    @Test
    fun `clear-state step flips and strips in a unit with comments`() {
        // A leading comment line, indentation and a trailing comment surround launchApp, so any
        // edit must touch only its argument list.
        val unit = "// start clean\n  launchApp(\"com.shop\") // open\ntapOn(\"Login\")"
        assertTrue(E2eCommandFilter.hasFilterCommand(unit))
        assertFalse(E2eCommandFilter.isFilterActive(unit))
        // Turning the filter on appends clearState = true after the existing argument. Turning it
        // on again changes nothing, and turning it off restores the exact original text.
        val on = E2eCommandFilter.setFilterActive(unit, true)
        assertEquals("// start clean\n  launchApp(\"com.shop\", clearState = true) // open\ntapOn(\"Login\")", on)
        assertTrue(E2eCommandFilter.isFilterActive(on))
        assertEquals(on, E2eCommandFilter.setFilterActive(on, true))
        assertEquals(unit, E2eCommandFilter.setFilterActive(on, false))
        // Stripping removes the launchApp call but keeps its two-space indent and the space before
        // the comment, which leaves "   // open".
        assertEquals("// start clean\n   // open\ntapOn(\"Login\")", E2eCommandFilter.stripFilterCommands(on))
        // Without launchApp there is no step to flip, so setFilterActive returns the text
        // unchanged.
        val noLaunch = "tapOn(\"Login\") // x"
        assertFalse(E2eCommandFilter.hasFilterCommand(noLaunch))
        assertEquals(noLaunch, E2eCommandFilter.setFilterActive(noLaunch, true))
    }

    @Test
    fun `strict parsing fails with the line, lenient parsing skips the statement`() {
        val text = "tapOn(\"a\")\ntapOn(\"b\" \"c\")\nwaitFor(\"d\")"
        val e = assertFailsWith<IllegalArgumentException> { strict(text) }
        assertEquals("line 2: expected ',' or ')', found '\"'", e.message)
        // Lenient parsing drops only the bad statement and keeps the source line numbers 1 and 3
        // for the others.
        assertEquals(
            listOf("tapOn" to 1, "waitFor" to 3),
            AppRegistry.parseCommands(text).map { it.name to it.location.line },
        )
        // `a == b` is no named argument, and `fun` belongs at the top level.
        assertEquals("line 1: expected ',' or ')', found '='", assertFailsWith<IllegalArgumentException> { strict("waitForValue(key == 1)") }.message)
        // A fun declared inside a block is rejected; declarations must be at the top level.
        assertEquals("line 1: fun belongs at the top level", assertFailsWith<IllegalArgumentException> { strict("tap(\"x\") { fun f() { } }") }.message)
        // A plain string may not contain a newline.
        assertEquals("line 1: unterminated string", assertFailsWith<IllegalArgumentException> { strict("tapOn(\"a\n\")") }.message)
    }

    @Test
    fun `raw strings span lines, blocks nest and arguments may be named`() {
        // The source mixes several cases. A raw string spans two lines and contains // that is not
        // a comment. Two statements share a line, separated by ";". Blocks are nested, setLanguage
        // uses named arguments, and a trailing scope/fun declaration yields no command.
        val commands = strict(
            "assertScreen(\"\"\"Hello\n// World\"\"\"); tapOn(\"a\\\"b\") // note\n" +
                "repeat(2) {\n    tap(\"Retry\") { tapOn(\"Not you?\") }\n}\nsetLanguage(app = \"Shop\", language = \"Spanish\")\n" +
                "scope(x)\nfun f() { tapOn(\"z\") }",
        )
        // The nested tap lives inside repeat's block, and scope and fun produce no commands, so
        // there are four top-level commands.
        assertEquals(listOf("assertScreen", "tapOn", "repeat", "setLanguage"), commands.map { it.name })
        // tokenize reaches into nested blocks. Escapes are resolved ("a\"b" gives a"b) and
        // raw-string content is kept as written.
        assertEquals(listOf("Hello\n// World", "a\"b", "Retry", "Not you?"), CommandTools.tokenize(commands.take(3)).map(CommandTools::tokenText))
        assertEquals(listOf(1, 2, 3, 6), commands.map { it.location.line })
        // The braces after tap become the TapCommand's followUps rather than a separate block
        // command.
        val tap = assertIs<TapCommand>(commands[2].block!!.single())
        assertIs<TapOnCommand>(tap.followUps.single())
        assertEquals(4, tap.location.line)
        val sw = assertIs<SwitchCommand>(commands[3])
        // Named arguments land in their fields regardless of the order they are written in.
        assertEquals("Spanish" to "Shop", sw.language to sw.app)
        // mapCommands re-renders only the replaced command. The two-line call collapses onto one
        // line with language positional and app named, and the trailing comment stays.
        assertEquals(
            "setLanguage(\"Español\", app = \"Shop\") // x",
            AppRegistry.mapCommands("setLanguage(\n  \"es\") // x") { (it as SwitchCommand).copy(language = "Español", app = "Shop") },
        )
    }

    @Test
    fun `a broken functions unit or a function declared twice fails the calls into it`() {
        val broken = flow("fb", "Broken", "scope(pay)\nfun card(n) {\n    tapOn(n\n}")
        val resolver = FunctionResolver.create(listOf(broken, auth))
        // The failure surfaces only when a call reaches the unit that does not parse. The message
        // names the caller and the unit's own line.
        val e = assertFailsWith<DsFunctionException> { resolver.evaluate("tapOn(\"x\")\npay.card(1)", "Checkout") }
        assertEquals(
            "'Checkout' calls a function of a functions unit that doesn't read: " +
                "functions unit 'Broken' line 4: expected ',' or ')', found '}'",
            e.message,
        )
        // In a review the failure becomes the unit's parse error.
        val unit = FlowReportBuilder.parseFlow(flow("f1", "Checkout", "pay.card(1)"), resolver)
        assertEquals(e.message, unit.parseError)
        // Calls into the working unit still expand.
        assertEquals("tapOn(\"Email\"); inputText(\"a\"); inputText(\"pw: b\")", resolver.evaluate("auth.login(\"a\", \"b\")", "C"))

        // Two units declare auth.login, so every call into auth fails with the same reason, even a
        // call to a function that does not exist.
        val twice = FunctionResolver.create(
            listOf(auth, flow("fc", "Auth copy", "scope(auth)\nfun login(a, b) { tapOn(a) }")),
        )
        val reason = "auth.login(user, password) is declared in 'Auth' and 'Auth copy'"
        assertEquals(
            "'C' calls a function of a functions unit that doesn't read: $reason",
            assertFailsWith<DsFunctionException> { twice.evaluate("auth.login(\"a\", \"b\")", "C") }.message,
        )
        // For an unknown function, the ambiguity reason is added in parentheses after the "no
        // function" error.
        assertEquals(
            "'C' line 1: no function auth.logout ($reason)",
            assertFailsWith<DsFunctionException> { twice.evaluate("auth.logout()", "C") }.message,
        )
    }

    @Test
    fun `a call with the wrong number of arguments fails`() {
        val resolver = FunctionResolver.create(listOf(auth))
        // One positional argument against two parameters is rejected, and the message shows the
        // declared signature.
        assertEquals(
            "'C' line 2: auth.login takes auth.login(user, password), not 1 arguments",
            assertFailsWith<DsFunctionException> { resolver.evaluate("tapOn(\"x\")\nauth.login(\"ann\")", "C") }.message,
        )
        // The named argument nobody matches no parameter, so password stays unbound and is
        // reported as missing.
        assertEquals(
            "'C' line 1: auth.login needs a value for password",
            assertFailsWith<DsFunctionException> { resolver.evaluate("auth.login(user = \"a\", nobody = \"b\")", "C") }.message,
        )
    }
}
