/*
 * Turns a map of project-relative file texts into project data in one build call. It reads the
 * manifest, then assigns ids in fixed passes to modules, unit folders, units and scenario folders.
 * After that it decodes scenario and chain files, resolves their step and watcher references, and
 * reads the regression, suites, tags and run preset files. Every id request goes through one memo,
 * which is also returned as the id index. Per-pass maps from name to id let later passes find
 * parents and references; parse failures go into errors and dangling references into notes. The
 * companion reads a project folder from disk and adds profiles, translations and mocks.
 */
package elnonix

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockSelection
import ge.devtool.app.model.NetworkMock
import java.io.File
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Builds the project data from parsed project files.
 *
 * Ids come from the overrides in [ids] or, for keys without one, from [newId].
 * Files that fail to parse are recorded as errors; references that cannot be resolved
 * are recorded as notes and left out.
 */
class ProjectLoader(
    private val files: Map<String, ProjectFiles.SourceFile>,
    private val ids: IdIndex,
    private val newId: () -> String,
) {
    /** Name key (`module:…`, `unit:…`, …) to the generated id. */
    private val generatedIds = mutableMapOf<String, String>()

    /**
     * Memoised per key, so a key asked for twice gets the same id and newId runs at most
     * once for it. Every key used ends up in generatedIds, which is returned as the overrides
     * for the next import.
     */
    private fun resolveId(nameKey: String): String = generatedIds.getOrPut(nameKey) {
        // An override found in ids is used as stored, so a key that had an id in the given index
        // keeps it; newId is called only for keys missing there.
        ids.ids[nameKey] ?: newId()
    }

    /** File path to its parse error message. */
    private val errors = mutableMapOf<String, String>()
    /** Messages about references that were left out. */
    private val notes = mutableListOf<String>()

    /**
     * One Squad per collected module, in the order collectModules returns them.
     */
    private val modules = mutableListOf<Squad>()
    /** Elnonix module id to generated module id. */
    private val moduleIds = HashMap<String, String>()

    /**
     * Packages for unit folders; parents come before children because findEntries sorts paths by
     * depth.
     */
    private val units = mutableListOf<FlowPackage>()
    /** Unit folder key (`module/path`) to the generated package id. */
    private val unitKeyToId = HashMap<String, String>()
    /** Units read from the module unit files. */
    private val flows = mutableListOf<E2eFlow>()
    /** Unit file path to the generated unit id. */
    private val unitRefIds = HashMap<String, String>()

    /** Scenario folders of all modules. */
    private val folders = mutableListOf<Element>()

    /**
     * Scenario folder key (`module/path`) to the generated folder id; read both for nested folder
     * scopes and for a scenario's folder.
     */
    private val folderIds = HashMap<String, String>()

    /**
     * Full project path of each decoded scenario file to its id. It is filled before any scenario
     * or chain is built, so references work whatever order the files sort in.
     */
    private val scenarioIds = HashMap<String, String>()
    /**
     * Full project path of each decoded chain file to its id; resolveChainRef prefixes these with
     * `chain::` when they are used as slot names.
     */
    private val chainIds = HashMap<String, String>()

    fun build(): ProjectFiles.Decoded {
        val projectModules = collectModules(readProjectFile())
        // The passes run in order: module ids must exist before units and folders use getValue on
        // moduleIds, and unit folder ids must exist before flows look up their parent
        // folder.
        projectModules.forEach { addModule(it) }
        projectModules.forEach { addUnits(it) }
        projectModules.forEach { addFlows(it) }
        projectModules.forEach { addScenarios(it) }
        // Files that fail to decode are missing from these maps, so they get no id, and references
        // to them are reported as missing.
        val scenarioDecoded = loadJsonFiles("scenarios", ".scenario.json", ScenarioFile.serializer())
        val chainDecoded = loadJsonFiles("chains", ".chain.json", ChainFile.serializer())
        scenarioDecoded.keys.forEach { scenarioIds[it] = resolveId("scenario:$it") }
        chainDecoded.keys.forEach { chainIds[it] = resolveId("chain:$it") }
        // Scenarios need folderIds from addScenarios and unitRefIds from addFlows, which is why
        // they are built after all module passes.
        val builtScenarios = scenarioDecoded.map { (ref, file) -> buildScenario(ref, file) }
        val builtChains = chainDecoded.map { (ref, file) -> buildChain(ref, file) }
        // Regression entries look up scenarioIds and chainIds, so they must be read after those
        // maps are filled.
        val regression = readRegression()
        val suites = readSuites()
        val tags = readTags()
        val runPresets = readRunPresets()

        // The id memo is sorted by key, so the returned index has a stable order whatever order
        // the keys were requested in.
        return ProjectFiles.Decoded(
            ProjectData(
                modules,
                units,
                flows,
                builtScenarios,
                folders,
                builtChains,
                regression,
                suites,
                runPresets,
                tags,
            ),
            IdIndex(generatedIds.toSortedMap()),
            errors,
            notes,
        )
    }

    /**
     * A missing project file gives default settings with no error. An unparsable one records its
     * message, or the exception class name when the message is null, and also falls back to
     * defaults.
     */
    private fun readProjectFile(): ProjectManifest {
        val text = files[ProjectJson.FILE_NAME] ?: return ProjectManifest()
        return runCatching { ProjectJson.decode(ProjectManifest.serializer(), text.text) }.getOrElse {
            errors[ProjectJson.FILE_NAME] = it.message ?: it::class.simpleName.orEmpty()
            ProjectManifest()
        }
    }

    /** Read modules declared in the project, plus undeclared module folders found in the files. */
    private fun collectModules(config: ProjectManifest): List<ModuleInfo> {
        // Keeps the first declaration of a module id and drops later repeats.
        val seen = mutableSetOf<String>()
        val result = mutableListOf<ModuleInfo>()
        config.modules.forEach { module ->
            if (seen.add(module.id)) result.add(module)
        }
        // Any scenario path containing a slash adds its first segment as a module; for example
        // `shop/…` adds `shop` if it is not declared. The names are sorted so undeclared modules
        // come after declared ones in a fixed order.
        files.keys.filter { ProjectFiles.isScenarioPath(it) && it.contains('/') }
            .map { it.substringBefore('/') }
            .distinct()
            .sorted()
            .filter { prefix -> result.none { it.id == prefix } }
            .forEach { result.add(ModuleInfo(it)) }
        return result
    }

    private fun addModule(module: ModuleInfo) {
        // The module's display name falls back to its id when the manifest gives none.
        val generatedId = resolveId("module:${module.id}")
        moduleIds[module.id] = generatedId
        modules.add(Squad(generatedId, module.name ?: module.id))
    }

    private fun addUnits(module: ModuleInfo) {
        // A parent lookup succeeds only because findEntries returns shallower paths first; for
        // example `ui/signup` finds `ui` already in unitKeyToId. A top-level folder has no parent
        // path, so its parentId is null.
        findEntries(module, "units", module.units) { ProjectFiles.isDsFile(it) }.forEach { (path, entry) ->
            val generatedId = resolveId("package:${module.id}/$path")
            unitKeyToId["${module.id}/$path"] = generatedId
            units.add(FlowPackage(
                id = generatedId,
                squadId = moduleIds.getValue(module.id),
                name = entry?.name ?: path.substringAfterLast('/'),
                parentId = parentPath(path)?.let { unitKeyToId["${module.id}/$it"] },
                order = entry?.order ?: 0,
            ))
        }
    }

    private fun addFlows(module: ModuleInfo) {
        // Takes unit files at any depth under `module/units/` and visits them in sorted path
        // order, so newId is called in a fixed order.
        val prefix = "${module.id}/units/"
        files.filterKeys { it.startsWith(prefix) && ProjectFiles.isDsFile(it) }
            .toSortedMap()
            .forEach { (relativePath, file) ->
                val generatedId = resolveId("unit:$relativePath")
                // Keyed by the full project path, which is also the form that watcher entries must
                // use to be found.
                unitRefIds[relativePath] = generatedId
                // The folder below `units/`: `shop/units/ui/a` gives `ui`, and a file directly in
                // units gives an empty string, so its packageId stays null.
                val unitFolder = relativePath.removePrefix(prefix).substringBeforeLast('/', "")
                flows.add(E2eFlow(
                    id = generatedId,
                    squadId = moduleIds.getValue(module.id),
                    name = module.unitOverrides[relativePath.removePrefix("${module.id}/")]
                        ?: ProjectFiles.stripDsExtension(relativePath),
                    source = file.text,
                    updatedAt = file.modifiedAt,
                    createdAt = file.modifiedAt,
                    packageId = unitFolder.takeUnless { it.isEmpty() }
                        ?.let { unitKeyToId["${module.id}/$it"] },
                ))
            }
    }

    private fun addScenarios(module: ModuleInfo) {
        // Folders come from declared entries and from folders that hold `.scenario.json` files.
        // Shallow paths come first, so the scope lookup finds the parent folder.
        findEntries(module, "scenarios", module.scenarios) {
            isUnderFolder(it, "scenarios", ".scenario.json")
        }.forEach { (path, entry) ->
            val generatedId = resolveId("folder:${module.id}/$path")
            folderIds["${module.id}/$path"] = generatedId
            folders.add(Element(
                id = generatedId,
                squadId = moduleIds.getValue(module.id),
                scope = parentPath(path)?.let { folderIds["${module.id}/$it"] },
                name = entry?.name ?: path.substringAfterLast('/'),
                order = entry?.order ?: 0,
            ))
        }
    }

    /**
     * A missing file gives no runs. An entry naming a scenario is used as a scenario even if it
     * also names a chain. An entry naming neither is dropped without a note, while an unknown
     * target adds a note. Repeated refs are removed by distinct.
     */
    private fun readRegression(): List<RegressionRef> {
        val text = files["regression.json"] ?: return emptyList()
        val regression = runCatching { ProjectJson.decode(RegressionFile.serializer(), text.text) }.getOrElse {
            errors["regression.json"] = it.message ?: it::class.simpleName.orEmpty()
            // Returns from readRegression itself, which works because getOrElse is inline.
            return emptyList()
        }
        return regression.runs.mapNotNull { entry ->
            when {
                entry.scenario != null ->
                    scenarioIds[entry.scenario]?.let { RegressionRef(ExecutionMode.SCENARIO, it) }
                        ?: run {
                            reportMissing("regression.json", "scenario", entry.scenario)
                            null
                        }
                entry.chain != null ->
                    chainIds[entry.chain]?.let { RegressionRef(ExecutionMode.CHAIN, it) }
                        ?: run {
                            reportMissing("regression.json", "chain", entry.chain)
                            null
                        }
                else -> null
            }
        }.distinct()
    }

    /**
     * The suites, run preset and tags readers share one pattern: a missing file gives an empty
     * list, and a parse failure records an error under the file name and also gives an empty list.
     */
    private fun readSuites(): List<Suite> {
        val text = files["suites.json"] ?: return emptyList()
        return runCatching { SuitesCodec.decode(text.text) }.getOrElse {
            errors["suites.json"] = it.message ?: it::class.simpleName.orEmpty()
            emptyList()
        }
    }

    private fun readRunPresets(): List<RunPreset> {
        val text = files["run-presets.json"] ?: return emptyList()
        return runCatching { RunPresetsCodec.fromJson(text.text) }.getOrElse {
            errors["run-presets.json"] = it.message ?: it::class.simpleName.orEmpty()
            emptyList()
        }
    }

    private fun readTags(): List<ProjectTag> {
        val text = files["tags.json"] ?: return emptyList()
        return runCatching { TagsCodec.decode(text.text) }.getOrElse {
            errors["tags.json"] = it.message ?: it::class.simpleName.orEmpty()
            emptyList()
        }
    }

    /**
     * Keys are full project paths such as `shop/scenarios/ui/a.scenario.json`. Files are decoded
     * in sorted path order, and one that fails is recorded in errors and left out, so the other
     * files still load.
     */
    private fun <T> loadJsonFiles(subfolder: String, suffix: String, serializer: KSerializer<T>): Map<String, T> {
        val result = mutableListOf<Pair<String, T>>()
        files.filterKeys { isUnderFolder(it, subfolder, suffix) }.toSortedMap().forEach { (path, source) ->
            runCatching { path to ProjectJson.decode(serializer, source.text) }
                .onSuccess { result.add(it) }
                .onFailure { errors[path] = it.message ?: it::class.simpleName.orEmpty() }
        }
        return result.toMap()
    }

    private fun buildScenario(
        ref: String,
        file: ScenarioFile
    ): ScenarioSpec {
        // A scenario step resolves only through its unit field. A step with no inline, flow or
        // unit value gets a null name from resolveUnitRef and is dropped without a note.
        val stepGroup = buildStepGroup(ref, file.steps) { resolveUnitRef(ref, it) }
        // The module is the first path segment; the lookup is nullable, so an unknown module
        // leaves the module id null.
        val moduleKey = ref.substringBefore('/')
        // `shop/scenarios/ui/a.scenario.json` gives `ui`; a file directly under scenarios gives an
        // empty string and so no folder id.
        val folderPath = ref.substringAfter("/scenarios/").substringBeforeLast('/', "")
        return ScenarioSpec(
            scenarioIds.getValue(ref),
            file.name,
            moduleIds[moduleKey],
            stepGroup.names,
            stepGroup.inlineFlows,
            file.order,
            file.externalKey,
            file.newSession,
            stepGroup.namedSteps { index, id -> StepNames.indexedKey(index, id) },
            folderPath.takeIf { it.isNotEmpty() }?.let { folderIds["$moduleKey/$it"] },
            file.tags.mapNotNull { SuiteNames.normalizeName(it) }.distinct(),
            file.accessibilityReport,
            file.deviceProfile,
            file.language,
            file.translationApp,
            MockSelection.merge(file.mocks, file.mockRules),
            buildWatchers(ref, file.watchers),
        )
    }

    /**
     * Same steps as buildScenario, but slots resolve to scenarios or prefixed chains, and no
     * folder, order, external key or session flag is read.
     */
    private fun buildChain(ref: String, file: ChainFile): PipelineChain {
        val stepGroup = buildStepGroup(ref, file.slots) { resolveChainRef(ref, it) }
        val generatedId = chainIds.getValue(ref)
        val moduleId = moduleIds[ref.substringBefore('/')]
        val slotConfigs = stepGroup.namedSteps { index, id -> StepNames.indexedKey(index, id) }
        val selectedMocks = MockSelection.merge(file.mocks, file.mockRules)
        val tags = file.tags.mapNotNull { SuiteNames.normalizeName(it) }.distinct()
        return PipelineChain(
            generatedId,
            file.name,
            moduleId,
            stepGroup.names,
            stepGroup.inlineFlows,
            file.deviceProfile,
            file.accessibilityReport,
            slotConfigs,
            file.language,
            file.translationApp,
            selectedMocks,
            buildWatchers(ref, file.watchers),
            tags,
        )
    }

    private fun buildStepGroup(
        ref: String,
        steps: List<StepEntry>,
        resolve: (StepEntry) -> String?,
    ): StepGroup {
        // names and kept grow together, so the index of a name always points to the step it came
        // from, which namedSteps relies on.
        val names = mutableListOf<String>()
        val kept = mutableListOf<StepEntry>()
        val inlines = mutableMapOf<String, ChainOption>()
        // Counts inline steps only, starting at 1; steps [unit, inline, inline] give the keys
        // `inline:ref#1` and `inline:ref#2`.
        var inlineIndex = 0
        steps.forEach { step ->
            val name = if (step.inline != null || step.flow != null) {
                inlineIndex++
                val encoded = inlineName(ref, inlineIndex)
                // An inline step without a label is called "Inline flow"; a missing flow body
                // becomes an empty string.
                inlines[encoded] = ChainOption(step.inline ?: "Inline flow", step.flow.orEmpty())
                encoded
            } else {
                resolve(step)
            }
            // Steps that resolve to null are left out of both lists, so they get no name and no
            // overrides.
            if (name != null) {
                names.add(name)
                kept.add(step)
            }
        }
        return StepGroup(names, inlines, kept)
    }

    private fun inlineName(ref: String, index: Int): String {
        // Keyed by file and position, so moving an inline step to another position gives it the id
        // of that position.
        val nameKey = "inline:$ref#$index"
        return generatedIds.getOrPut(nameKey) {
            // Unlike resolveId, a fresh id gets the `inline::` prefix; an override is used as
            // stored.
            ids.ids[nameKey] ?: "inline::${newId()}"
        }
    }

    /**
     * Always returns null, so callers can use it as the fallback after `?:` and add a note in the
     * same expression.
     */
    private fun reportMissing(ref: String, reference: String, target: String): String? {
        notes.add("$ref: $reference \"$target\" not found; that step is skipped")
        return null
    }

    /**
     * A maxRuns value below zero becomes 5, so -1 gives 5 while 0 stays 0. A watcher whose unit
     * path is not in unitRefIds is dropped with a note.
     */
    private fun buildWatchers(ref: String, watchers: List<WatcherEntry>): List<WatcherRef> =
        watchers.mapNotNull { watcher ->
            unitRefIds[watcher.unit]?.let { WatcherRef(it, watcher.maxRuns.takeIf { runs -> runs >= 0 } ?: 5) } ?: run {
                notes.add("$ref: watcher unit \"${watcher.unit}\" not found; that watcher is left out")
                null
            }
        }

    /**
     * Returns null without a note when the step has no unit.
     */
    private fun resolveUnitRef(ref: String, entry: StepEntry): String? =
        entry.unit?.let { unitRefIds[it] ?: reportMissing(ref, "unit", it) }

    /**
     * Map a chain slot to a scenario id or a `chain::`-prefixed chain id; targets
     * that cannot be found are reported. Inline slots were handled before this call.
     */
    private fun resolveChainRef(ref: String, entry: StepEntry): String? = when {
        // A slot naming both a scenario and a chain is treated as a scenario.
        entry.scenario != null ->
            scenarioIds[entry.scenario] ?: reportMissing(ref, "scenario", entry.scenario)
        entry.chain != null ->
            chainIds[entry.chain]?.let { "chain::$it" } ?: reportMissing(ref, "chain", entry.chain)
        else -> null
    }

    /** Whether [path] has the form `module/subfolder/…` and ends with [suffix]. */
    private fun isUnderFolder(path: String, subfolder: String, suffix: String): Boolean {
        // `shop/scenarios/a.scenario.json` passes for `scenarios`, but `scenarios/a.scenario.json`
        // fails because it has only two segments.
        if (!path.endsWith(suffix)) return false
        val parts = path.split('/')
        return parts.size >= 3 && parts[1] == subfolder
    }

    /** Return the relative folder under the unit/scenario root, if present. */
    private fun parentPath(path: String): String? = path.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }

    /** Return all folder prefixes for path (`ui`, then `ui/signup`, etc.). */
    private fun pathPrefixes(path: String): List<String> {
        // `ui/signup` gives `ui`, then `ui/signup`, so each ancestor folder gets an entry.
        val parts = path.split('/')
        return parts.indices.map { parts.take(it + 1).joinToString("/") }
    }

    /** Collect declared and file-backed items as entries, with alias metadata when present. */
    private fun findEntries(
        module: ModuleInfo,
        subfolder: String,
        declared: List<FolderEntry>,
        accept: (String) -> Boolean,
    ): List<Pair<String, FolderEntry?>> {
        // When two declared entries share a path, associateBy keeps the later one.
        val byKey = declared.associateBy { it.path }
        val folder = "${module.id}/$subfolder/"
        val fileBacked = files.keys
            .filter { it.startsWith(folder) && accept(it) }
            .map { it.removePrefix(folder).substringBeforeLast('/', "") }
            .filter { it.isNotEmpty() }
        // Declared and file-backed paths are expanded to all their ancestors, so a folder with no
        // entry is still created with a null entry. They are then sorted by slash count; the sort
        // is stable, so paths at the same depth keep the order in which they were first seen.
        return (byKey.keys + fileBacked)
            .flatMap { pathPrefixes(it) }
            .distinct()
            .sortedBy { it.count { c -> c == '/' } }
            .map { it to byKey[it] }
    }

    /**
     * Resolved step names, the inline flow definitions keyed by name, and the
     * steps that were kept, in the same order as the names.
     */
    private class StepGroup(
        val names: List<String>,
        val inlineFlows: Map<String, ChainOption>,
        private val steps: List<StepEntry>,
    ) {
        /** Per-step overrides keyed by the same name in `names`, omitting defaults. */
        fun namedSteps(keyOf: (index: Int, id: String) -> String): Map<String, PipelineStepConfig> =
            names.indices.mapNotNull { index ->
                steps[index].toOverrides().takeIf { !it.isDefault }
                    ?.let { keyOf(index, names[index]) to it }
            }.toMap()
    }

    /**
     * The result of loadProject: decoded data plus side files read from disk, and every problem as
     * a `path: message` string.
     */
    data class Project(
        val data: ProjectData,
        val paramProfiles: List<Profile>,
        val paramSources: ParamSources,
        val translations: Translations?,
        val problems: List<String>,
        val networkMocks: List<NetworkMock>,
        val mockGroups: List<MockGroup>,
        val unitPaths: Map<String, String>,
    )

    companion object {
        /**
         * A folder counts as a project only when it is a directory and ProjectFiles finds its
         * project file there.
         */
        fun isProjectDirectory(dir: File): Boolean = dir.isDirectory && ProjectFiles.hasProjectFile(dir)

        /** Reads the scenario source files under [root], keyed by their project-relative path. */
        fun readProjectFiles(root: File, onError: (String, Throwable) -> Unit): Map<String, ProjectFiles.SourceFile> {
            // A root that is not a directory gives an empty map and no error.
            if (!root.isDirectory) return emptyMap()
            val rootFileName = ProjectFiles.fileNameFor(root)

            // Folders starting with a dot below the root are skipped; the root itself is always
            // entered.
            return root.walkTopDown()
                .onEnter { it == root || !it.name.startsWith(".") }
                .filter { it.isFile }
                .mapNotNull { file ->
                    val relativePath = file.relativeTo(root).invariantSeparatorsPath
                    // Files that are not scenario paths are dropped before they are read.
                    if (!ProjectFiles.isScenarioPath(relativePath)) return@mapNotNull null
                    // The project's own root file is stored under the canonical name; other root files are skipped.
                    val path = when (relativePath) {
                        // The root file named for this folder is stored as ProjectJson.FILE_NAME,
                        // and any file already at that name or at the legacy name is skipped, so
                        // exactly one project file reaches the loader.
                        rootFileName -> ProjectJson.FILE_NAME
                        ProjectJson.FILE_NAME, ProjectJson.LEGACY_FILE_NAME -> return@mapNotNull null
                        else -> relativePath
                    }
                    // A file that cannot be read is passed to onError and left out, and the walk
                    // goes on with the next file.
                    runCatching {
                        path to ProjectFiles.SourceFile(
                            text = file.readText(),
                            modifiedAt = file.lastModified(),
                        )
                    }.onFailure { error -> onError(path, error) }.getOrNull()
                }
                .toMap()
        }

        fun loadProject(project: File): Project {
            // Throws IllegalArgumentException with the folder path when the folder is not a
            // project.
            require(isProjectDirectory(project)) {
                "Not a Dev Scenario project (no elnonix-project.json): ${project.absolutePath}"
            }
            val problems = mutableListOf<String>()

            val diskFiles = readProjectFiles(project) { path, error -> problems.add("$path: ${error.message}") }

            // Decodes with a new IdIndex and random UUIDs as fresh ids.
            val decoded = ProjectFiles.decode(diskFiles, IdIndex()) { UUID.randomUUID().toString() }
            // Problems collect in this order: file reads, decode errors, notes about missing
            // references, then mock problems and side files.
            problems += decoded.unreadable.map { (path, detail) -> "$path: $detail" }
            problems += decoded.warnings

            val decodedMocks = MockFileEncoder.decode(MockFileManager.readFiles(project) { path, error ->
                problems.add("$path: ${error.message}")
            })
            problems += decodedMocks.problems
            // A missing side file gives null without a problem; one that cannot be read or decoded
            // adds a problem and also gives null.
            fun <T> optional(relativePath: String, serializer: KSerializer<T>): T? {
                val file = File(project, relativePath)
                if (!file.isFile) return null
                return runCatching { ProjectJson.decode(serializer, file.readText()) }
                    .onFailure { problems.add("$relativePath: ${it.message}") }
                    .getOrNull()
            }
            // Absent profiles become an empty list and absent param sources become
            // ParamSources.empty(), while translations stay null.
            return Project(
                data = decoded.data, paramProfiles = optional("profiles/params.json", ListSerializer(Profile.serializer()))
                    .orEmpty(),
                paramSources = optional("profiles/param-sources.json", ParamSources.serializer()) ?: ParamSources.empty(),
                translations = optional("translations.json", Translations.serializer()),
                problems = problems,
                networkMocks = decodedMocks.mocks,
                mockGroups = decodedMocks.groups,
                unitPaths = decoded.ids.toUnitMap(),
            )
        }
    }
}
