/*
 * Tests reading a project folder from disk, recording broken files and missing references as
 * problem texts, and writing a project out and reading it back. It also tests the normalising
 * codecs for suites, presets and tags, and the `SuiteNames` tag helpers. Smaller tests cover
 * scenario suggestions, shell-quoted run commands and the name matching and free-name logic of
 * `ItemFinder`. Each test writes its files under a fresh temporary folder through `write` and then
 * calls `ProjectLoader.loadProject` or the codec under test. The round-trip test goes through
 * `ProjectFiles.encode` and `decode` entirely in memory, using the id index the encode step
 * returns.
 */
package elnonix

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProjectFormatTest {

    /**
     * JUnit supplies a new empty folder for each test, so files written by one test never show up
     * in another.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Parent folders are created first, so nested paths like "core/units/ui/login.ds" can be
     * written in one call.
     */
    private fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    @Test
    fun `loadProject reads a project folder with its side files`() {
        // Each module becomes a squad, and the module name is used as the squad name.
        write("elnonix-project.json", """{"format":1,"modules":[{"id":"core","name":"Core App"}]}""")
        // A unit file becomes a flow named after the file without its extension. The "ui"
        // subfolder becomes a package that the flow refers to.
        write("core/units/ui/login.ds", "launchApp()\ntapOn(\"Login\")")
        write("core/units/watch.ds", "tapOn(\"Allow\")")
        write(
            "core/scenarios/login.scenario.json",
            """{"name":"Login","tags":["#smoke"],"mocks":["auth"],"mockRules":["login"],
               "steps":[{"unit":"core/units/ui/login.ds"}],"watchers":[{"unit":"core/units/watch.ds"}]}""",
        )
        write("core/chains/nightly.chain.json", """{"name":"Nightly","slots":[{"scenario":"core/scenarios/login.scenario.json"}]}""")
        write("regression.json", """{"runs":[{"chain":"core/chains/nightly.chain.json"}]}""")
        write("profiles/params.json", """[{"id":"p1","name":"Staging","values":{"host":"stage"}}]""")
        write("translations.json", """{"apps":[{"id":"a1","name":"Shop","prefix":"Shop"}]}""")
        write("mocks/rules/login.mock.json", """{"url":"/api/login","method":"POST"}""")
        write("mocks/groups/auth.group.json", """{"mockIds":["login"]}""")
        // This unit under ".git" must not be loaded, since the data holds only two flows.
        write(".git/units/x.ds", "launchApp()")

        val project = ProjectLoader.loadProject(dir)

        assertEquals(emptyList(), project.problems)
        val data = project.data
        assertEquals(listOf("Core App"), data.squads.map { it.name })
        val (login, watch) = data.flows
        assertEquals(listOf("login", "watch"), data.flows.map { it.name })
        assertEquals(data.packages.single().id, login.packageId)
        val scenario = data.pipelines.single()
        assertEquals(listOf(login.id), scenario.flowIds)
        // The tag "#smoke" is read as "SMOKE".
        assertEquals(listOf("SMOKE"), scenario.tags)
        // Entries from "mockRules" join the scenario's mock groups with a "rule:" prefix, next to
        // the plain group "auth".
        assertEquals(setOf("auth", "rule:login"), scenario.mockGroupIds)
        // A watcher written without a run limit gets 5.
        assertEquals(listOf(WatcherRef(watch.id, 5)), scenario.watchBindings)
        val chain = data.chains.single()
        assertEquals(listOf(scenario.id), chain.pipelineIds)
        assertEquals(listOf(RegressionRef(ExecutionMode.CHAIN, chain.id)), data.regression)
        assertEquals(listOf(Profile("p1", "Staging", mapOf("host" to "stage"))), project.paramProfiles)
        assertEquals("Shop", project.translations?.findApp("Shop")?.name)
        assertEquals(listOf("login"), project.networkMocks.map { it.id })
        assertEquals(listOf(listOf("login")), project.mockGroups.map { it.mockIds })
        // Unit paths stay relative to the project folder and are keyed by the generated flow ids.
        assertEquals(mapOf(login.id to "core/units/ui/login.ds", watch.id to "core/units/watch.ds"), project.unitPaths)
    }

    @Test
    fun `a broken file is a problem, a missing reference a note, and the rest still loads`() {
        // A module without a name still loads. This test checks no squad names.
        write("elnonix-project.json", """{"modules":[{"id":"core"}]}""")
        write("core/units/login.ds", "launchApp()")
        // Truncated JSON, so this file must show up as a problem while the other files still load.
        write("core/scenarios/bad.scenario.json", """{"name": """)
        write(
            "core/scenarios/good.scenario.json",
            """{"name":"Good","steps":[{"unit":"core/units/missing.ds"},{"unit":"core/units/login.ds","retries":1}],
               "watchers":[{"unit":"core/units/gone.ds"}]}""",
        )
        write("core/chains/c.chain.json", """{"name":"C","slots":[{"scenario":"core/scenarios/bad.scenario.json"},{"chain":"core/chains/x.chain.json"}]}""")
        write("regression.json", """{"runs":[{"scenario":"core/scenarios/nope.scenario.json"},{"scenario":"core/scenarios/good.scenario.json"}]}""")
        write("tags.json", "[")

        val project = ProjectLoader.loadProject(dir)

        val problems = project.problems
        // Unreadable files are reported as "<path>: " followed by a message, so only the prefix is
        // checked.
        assertTrue(listOf("core/scenarios/bad.scenario.json: ", "tags.json: ").all { p -> problems.any { it.startsWith(p) } })
        // Builds the expected text for a reference that could not be found and whose step was
        // dropped.
        fun skipped(ref: String, kind: String, target: String) = "$ref: $kind \"$target\" not found; that step is skipped"
        val expectedNotes = listOf(
            skipped("core/scenarios/good.scenario.json", "unit", "core/units/missing.ds"),
            "core/scenarios/good.scenario.json: watcher unit \"core/units/gone.ds\" not found; that watcher is left out",
            skipped("core/chains/c.chain.json", "scenario", "core/scenarios/bad.scenario.json"),
            skipped("core/chains/c.chain.json", "chain", "core/chains/x.chain.json"),
            skipped("regression.json", "scenario", "core/scenarios/nope.scenario.json"),
        )
        // `containsAll` allows other entries, such as the parse errors checked above.
        assertTrue(problems.containsAll(expectedNotes), "$problems")
        val good = project.data.pipelines.single()
        val login = project.data.flows.single()
        // The step pointing at the missing unit is dropped, leaving only the login step.
        assertEquals(listOf(login.id), good.flowIds)
        // The kept step is re-indexed.
        assertEquals(PipelineStepConfig(retries = 1), good.stepConfig(0, login.id))
        // Both chain slots point at something that did not load, so the chain keeps no slots.
        assertEquals(emptyList(), project.data.chains.single().pipelineIds)
        // Only the regression entry whose scenario exists is kept.
        assertEquals(listOf(RegressionRef(ExecutionMode.SCENARIO, good.id)), project.data.regression)
    }

    @Test
    fun `only a folder with a project file is a project, the legacy name included`() {
        write("core/units/a.ds", "launchApp()")
        // Without a project file the folder is refused, even though it contains a unit. The
        // message includes the absolute path.
        val error = assertFailsWith<IllegalArgumentException> { ProjectLoader.loadProject(dir) }
        assertEquals("Not a Dev Scenario project (no elnonix-project.json): ${dir.absolutePath}", error.message)

        write("crux-project.json", """{"modules":[{"id":"core","name":"Legacy"}]}""")
        // The legacy file name is accepted when the current one is absent.
        assertEquals("crux-project.json", ProjectFiles.fileNameFor(dir))
        val project = ProjectLoader.loadProject(dir)
        assertEquals(listOf("Legacy"), project.data.squads.map { it.name })
        // Once a project file exists, the unit written earlier loads as flow "a".
        assertEquals(listOf("a"), project.data.flows.map { it.name })
    }

    @Test
    fun `an exported project reads back equal with the export's id index`() {
        val core = Squad("sq-core", "core")
        // Names containing ":" and "/" are used on purpose, so the export has to map them onto
        // files and back without loss.
        val admin = Squad("sq-admin", "Admin: Panel")
        val ui = FlowPackage("pk-ui", core.id, "ui")
        val signup = FlowPackage("pk-signup", core.id, "Sign/up", parentId = ui.id, order = 1)
        val renamed = E2eFlow("f-login", core.id, "Log:in", "launchApp()\ntapOn(\"Login\")")
        val form = E2eFlow("f-form", core.id, "form", "tapOn(\"Send\")", packageId = signup.id)
        val watch = E2eFlow("f-watch", core.id, "watch", "tapOn(\"Allow\")")
        val adminFlow = E2eFlow("f-admin", admin.id, "open", "launchApp()")
        val smoke = Element("el-smoke", "smoke", core.id)
        val deep = Element("el-deep", "deep", core.id, scope = smoke.id, order = 2)
        val scenario = ScenarioSpec(
            id = "sc-1", name = "Login flow", squadId = core.id,
            flowIds = listOf(renamed.id, "inline::i1", form.id),
            inlineNodes = mapOf("inline::i1" to ChainOption("Check", "assertVisible(\"Home\")")),
            order = 3, externalKey = "QA-1", restart = true,
            nodeConfigs = mapOf(
                StepNames.indexedKey(1, "inline::i1") to PipelineStepConfig(runIf = RunCondition.IF_PREVIOUS_FAILED, clearState = false),
                StepNames.indexedKey(2, form.id) to PipelineStepConfig(onFailure = FailureAction.CONTINUE, startsNewSession = true, retries = 2, retryDelayMs = 500),
            ),
            folderId = deep.id, tags = listOf("SMOKE"), accessibilityReport = true, deviceProfileId = "pixel",
            translationLanguage = "German", translationApp = "Shop",
            mockGroupIds = setOf("grp-auth", "rule:login"), watchBindings = listOf(WatcherRef(watch.id, 3)),
        )
        val adminScenario = ScenarioSpec("sc-2", "Admin", admin.id, listOf(adminFlow.id))
        val inner = PipelineChain("ch-inner", "Inner", core.id, listOf(scenario.id))
        val outer = PipelineChain(
            "ch-outer", "Outer", core.id, listOf(adminScenario.id, "chain::${inner.id}", "inline::i2"),
            inlineFlows = mapOf("inline::i2" to ChainOption("Inline flow", "launchApp()")),
            deviceConfigProfileId = "tablet", accessibilityReport = true,
            slotConfigs = mapOf(StepNames.indexedKey(1, "chain::${inner.id}") to PipelineStepConfig(retries = 1)),
            translationLanguage = "French", translationApp = "Shop", activeMockGroupIds = setOf("rule:r2"),
            watchers = listOf(WatcherRef(watch.id)), tags = listOf("NIGHTLY"),
        )
        val data = ProjectData(
            squads = listOf(core, admin),
            packages = listOf(ui, signup),
            flows = listOf(renamed, form, watch, adminFlow),
            pipelines = listOf(adminScenario, scenario),
            pipelineFolders = listOf(smoke, deep),
            chains = listOf(inner, outer),
            regression = listOf(RegressionRef(ExecutionMode.CHAIN, outer.id), RegressionRef(ExecutionMode.SCENARIO, scenario.id)),
            suites = listOf(Suite("Nightly", listOf("NIGHTLY"))),
            presets = listOf(RunPreset("Two phones", SplitMode.BALANCED, retries = 1, failFast = true)),
            projectTags = listOf(ProjectTag("SMOKE", "Fast checks", locked = true)),
        )

        // Encoding gives the file contents keyed by path, plus an index that ties ids to those
        // files.
        val encoded = ProjectFiles.encode(data)
        val files = encoded.files.mapValues { ProjectFiles.SourceFile(it.value, 0L) }
        // The fallback lambda fails the test, so every id must be restored from the index rather
        // than newly made.
        val decoded = ProjectFiles.decode(files, encoded.ids) { error("every id must come from the index") }

        assertEquals(emptyMap(), decoded.unreadable)
        assertEquals(emptyList(), decoded.warnings)
        // The whole `ProjectData` must come back equal, including step configs, inline nodes,
        // folders, presets and tags.
        assertEquals(data, decoded.data)
        assertEquals(encoded.ids, decoded.ids)
    }

    @Test
    fun `suites, presets and tags files normalise what they read`() {
        // An empty suite list encodes to null rather than to an empty document.
        assertNull(SuitesCodec.encode(emptyList()))
        val suites = SuitesCodec.decode("""{"suites":[{"name":" Nightly ","tags":["#smoke","Smoke","!!!","dark mode"]}]}""")
        // The suite name is kept with its spaces. "#smoke" and "Smoke" both become "SMOKE" and are
        // kept once, "!!!" is dropped, and "dark mode" becomes "DARK-MODE".
        assertEquals(listOf(Suite(" Nightly ", listOf("SMOKE", "DARK-MODE"))), suites)

        val shared = RunPreset("CI", SplitMode.SAME, retries = 2)
        val local = RunPreset("Mine", SplitMode.MANUAL, shared = false)
        // Presets with `shared = false` are not written, so a list holding only such presets gives
        // null.
        assertNull(RunPresetsCodec.toJson(listOf(local)))
        val json = RunPresetsCodec.toJson(listOf(shared, local))!!
        assertEquals(listOf(shared), RunPresetsCodec.fromJson(json))
        // A negative retry count is read as 0.
        assertEquals(0, RunPresetsCodec.fromJson("""{"presets":[{"name":"N","split":"SAME","retries":-3}]}""").single().retries)

        assertNull(TagsCodec.encode(emptyList()))
        val tags = TagsCodec.decode(
            """{"tags":[{"name":"#smoke","description":" quick "},{"name":"SMOKE","locked":true},{"name":"??"},{"name":"ui","locked":true}]}""",
        )
        // The first "SMOKE" wins, with its description trimmed to "quick", so the second entry's
        // `locked` flag is lost. "??" is dropped, and "ui" becomes "UI" and stays locked.
        assertEquals(listOf(ProjectTag("SMOKE", "quick"), ProjectTag("UI", locked = true)), tags)
        // Encoding the normalised tags and decoding them again gives the same list.
        assertEquals(tags, TagsCodec.decode(TagsCodec.encode(tags)!!))
    }

    @Test
    fun `suite names normalise, seed and count`() {
        // Spaces are trimmed, "#" and "!" are removed, the inner space becomes "-" and the text is
        // upper-cased.
        assertEquals("BLACK-BOX", SuiteNames.normalizeName("  # Black box! "))
        // A name that is empty after normalising gives null.
        assertNull(SuiteNames.normalizeName("#"))
        // The seed list is normalised and has no duplicates, "!!" is dropped, and the extra name
        // "ui" is added at the end as "UI".
        assertEquals(listOf("SMOKE", "UI"), SuiteNames.bootstrapSuiteList(listOf("smoke", "!!", "#SMOKE"), "ui"))
        // A tag counts at most once per list, so A occurs three times but counts 2. Higher counts
        // come first, and the tie between A and B is ordered by name, not by first appearance.
        assertEquals(
            listOf(TagUse("A", 2), TagUse("B", 2), TagUse("C", 1)),
            SuiteNames.countOccurrences(listOf(listOf("B", "A", "A"), listOf("C", "A", "B"))),
        )
    }

    @Test
    fun `excludeSelected never drops locked or covered tags`() {
        val tags = listOf(ProjectTag("SMOKE"), ProjectTag("CORE", locked = true), ProjectTag("UI"), ProjectTag("API"))
        // Only "SMOKE" is removed. "CORE" is locked, "UI" is covered by a cases-only list and
        // "API" was not selected.
        val kept = SuiteNames.excludeSelected(tags, listOf("smoke", "core", "#ui"), casesOnly = listOf(listOf("ui")))
        assertEquals(listOf("CORE", "UI", "API"), kept.map { it.name })
    }

    @Test
    fun `tag uses, missing cases and suggestions`() {
        val projects = listOf(ProjectTag("SMOKE"), ProjectTag("EMPTY"))
        assertEquals(
            listOf(TagUse("SMOKE", 2), TagUse("EMPTY", 0), TagUse("UI", 1), TagUse("API", 0), TagUse("ZED", 0)),
            SuiteNames.projectTagUses(projects, listOf(listOf("smoke", "#SMOKE", "ui"), listOf("Smoke")), listOf(listOf("zed", "api", "ui"))),
        )
        assertEquals(
            listOf("SMOKE", "EMPTY", "API", "ZED"),
            SuiteNames.missingCases(projects, listOf(listOf("zed", "smoke"), listOf("api"))).map { it.name },
        )
        val vocabulary = listOf(TagUse("LOGIN-UI", 3), TagUse("UI", 2), TagUse("API", 1), TagUse("UI-KIT", 1))
        // The query " ui" is trimmed and matched against tags containing it. The exact match UI
        // comes before LOGIN-UI despite its lower count. UI-KIT is left out as excluded, and API
        // does not match.
        assertEquals(listOf("UI", "LOGIN-UI"), SuiteNames.suggestMatches(" ui", vocabulary, excluded = listOf("UI-KIT")).map { it.tag })
    }

    @Test
    fun `scenario suggestions follow suite tags and run commands are shell-quoted`() {
        val s1 = ScenarioSpec("s1", "One", tags = listOf("SMOKE"))
        val s2 = ScenarioSpec("s2", "Two", tags = listOf("UI"))
        val c1 = PipelineChain("c1", "Chain", tags = listOf("smoke"))
        val suite = Suite("Nightly", listOf("#Smoke"))
        val data = ProjectData(pipelines = listOf(s1, s2), chains = listOf(c1), suites = listOf(suite))
        val scenarioRef = RegressionRef(ExecutionMode.SCENARIO, "s1")
        val chainRef = RegressionRef(ExecutionMode.CHAIN, "c1")
        // The suite tag "#Smoke" matches the scenario tag "SMOKE" and the chain tag "smoke" alike,
        // with scenarios listed before chains.
        assertEquals(listOf(scenarioRef, chainRef), ScenarioSuggestions.suggestionsForSuite(suite, data))
        assertEquals(listOf(scenarioRef, RegressionRef(ExecutionMode.SCENARIO, "s2"), chainRef), ScenarioSuggestions.featureSuggestions(data))
        // s2 carries no tag of any suite, so it is the only entry not in use.
        assertEquals(listOf(RegressionRef(ExecutionMode.SCENARIO, "s2")), ScenarioSuggestions.suggestionsNotInUse(data))
        // Suite lookup trims the name and ignores case.
        assertEquals(suite, ScenarioSuggestions.findSuite(data, " nightly "))

        assertEquals("elnonix run --suite SMOKE", ScenarioCommands.suiteRunCommand("SMOKE"))
        // Values that need quoting go in single quotes, and an inner quote is written as '\''
        // (close the quote, an escaped quote, reopen the quote).
        assertEquals("elnonix run --suite 'it'\\''s' --preset 'Two phones'", ScenarioCommands.presetRunCommand("Two phones", "it's"))
        // A value starting with "-" is quoted too. With more than one suite the suite is left as
        // the "<suite>" placeholder.
        assertEquals("elnonix run --suite <suite> --preset '-x'", ScenarioCommands.presetRunCommand("-x", suiteCount = 2))
    }

    @Test
    fun `ItemFinder finds clashes by normalised name within the same scope`() {
        // Names match regardless of case and surrounding spaces, and ":" and "_" are treated the
        // same.
        assertTrue(ItemFinder.namesMatch(" Log:In ", "log_in"))
        val flows = listOf(E2eFlow("f1", "sq", "Login", "", packageId = "p1"))
        assertEquals("f1", ItemFinder.findFlow(flows, "sq", "p1", " login")?.id)
        // The same name in a different package is not a clash.
        assertNull(ItemFinder.findFlow(flows, "sq", null, "login"))
        val specs = listOf(ScenarioSpec("s1", "Smoke", squadId = "sq", folderId = "d1"))
        assertEquals("s1", ItemFinder.findScenario(specs, "sq", "d1", "SMOKE")?.id)
        // Scenarios clash only within the same folder, so folder "d2" finds nothing.
        assertNull(ItemFinder.findScenario(specs, "sq", "d2", "Smoke"))
        val folders = listOf(Element("e1", "Deep", "sq", scope = "e0"))
        assertEquals("e1", ItemFinder.findElement(folders, "sq", "e0", "deep")?.id)
        assertNull(ItemFinder.findElement(folders, "sq", null, "deep"))
        // Squads are matched by name alone, with the trailing space ignored.
        assertEquals("q1", ItemFinder.findSquad(listOf(Squad("q1", "Core")), "core ")?.id)
    }

    @Test
    fun `firstFreeName numbers the name and keeps it within 120 characters`() {
        val taken = setOf("Login", "Login 2")
        // Numbering starts at 2 and moves past every taken name, so "Login 2" being taken gives
        // "Login 3".
        assertEquals("Login 3", ItemFinder.firstFreeName("Login") { it in taken })
        val long = "a".repeat(117) + " bcd"
        // The name is 121 characters. The base is cut so that the base plus " 2" stays within 120,
        // and the cut-off " bcd" disappears, giving 119 characters.
        assertEquals("a".repeat(117) + " 2", ItemFinder.firstFreeName(long) { it == long })
        val surrogate = "x".repeat(117) + "\uD83D\uDE00"
        // The emoji is a surrogate pair. It is dropped whole rather than split in half, leaving
        // the 117 x's followed by " 2".
        assertEquals("x".repeat(117) + " 2", ItemFinder.firstFreeName(surrogate) { it == surrogate })
    }
}
