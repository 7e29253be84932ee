package elnonix

import ge.devtool.app.model.MockSelection
import kotlinx.serialization.KSerializer

/**
 * Builds the project data from parsed project files.
 *
 * Ids come from the overrides in [options] or, for keys without one, from [nameProvider].
 * Files that fail to parse are recorded as errors; references that cannot be resolved
 * are recorded as notes and left out.
 */
internal class ProjectLoader(
    private val files: Map<String, ProjectFiles.SourceFile>,
    private val options: ImportOptions,
    private val nameProvider: () -> String,
) {
    /** Name key (`module:…`, `unit:…`, …) to the generated id. */
    private val generatedNames = mutableMapOf<String, String>()

    /**
     * Memoised per key, so a key asked for twice gets the same id and nameProvider runs at most
     * once for it. Every key used ends up in generatedNames, which is returned as the overrides
     * for the next import.
     */
    private fun resolveName(nameKey: String): String = generatedNames.getOrPut(nameKey) {
        options.overrides[nameKey] ?: nameProvider()
    }

    /** File path to its parse error message. */
    private val errors = mutableMapOf<String, String>()
    /** Messages about references that were left out. */
    private val notes = mutableListOf<String>()

    private val modules = mutableListOf<Module>()
    /** Elnonix module id to generated module id. */
    private val moduleIds = HashMap<String, String>()

    private val units = mutableListOf<TestUnit>()
    /** Unit folder key (`module/path`) to the generated package id. */
    private val unitKeyToId = HashMap<String, String>()
    /** Units read from the module unit files. */
    private val targetUnits = mutableListOf<TargetUnit>()
    /** Unit file path to the generated unit id. */
    private val unitRefIds = HashMap<String, String>()

    /** Scenario folders of all modules. */
    private val folders = mutableListOf<ScenarioFolder>()

    private val folderIds = HashMap<String, String>()

    private val scenarioIds = HashMap<String, String>()
    private val chainIds = HashMap<String, String>()

    fun build(): ProjectFiles.ImportResult {
        val projectModules = collectModules(readProjectFile())
        // The passes run in order: module ids must exist before units and folders use getValue on
        // moduleIds, and unit folder ids must exist before target units look up their parent
        // folder.
        projectModules.forEach { addModule(it) }
        projectModules.forEach { addUnits(it) }
        projectModules.forEach { addTargetUnits(it) }
        projectModules.forEach { addScenarios(it) }
        val scenarioDecoded = loadJsonFiles("scenarios", ".scenario.json", ScenarioFile.serializer())
        val chainDecoded = loadJsonFiles("chains", ".chain.json", ChainFile.serializer())
        // Ids for every decoded scenario and chain are assigned before any is built, because a
        // chain slot may refer to any scenario or chain, including one that sorts after it.
        scenarioDecoded.keys.forEach { scenarioIds[it] = resolveName("scenario:$it") }
        chainDecoded.keys.forEach { chainIds[it] = resolveName("chain:$it") }
        val builtScenarios = scenarioDecoded.map { (ref, file) -> buildScenario(ref, file) }
        val builtChains = chainDecoded.map { (ref, file) -> buildChain(ref, file) }
        val regression = readRegression()
        val suites = readSuites()
        val tags = readTags()
        val runPresets = readRunPresets()

        return ProjectFiles.ImportResult(
            DecodedProject(
                modules,
                units,
                targetUnits,
                builtScenarios,
                folders,
                builtChains,
                regression,
                suites,
                runPresets,
                tags,
            ),
            ImportOptions(generatedNames.toSortedMap()),
            errors,
            notes,
        )
    }

    private fun readProjectFile(): ProjectConfig {
        val text = files["elnonix-project.json"] ?: return ProjectConfig()
        // Parse failures are recorded and fall back to an empty config, so import goes on with
        // modules found only from folders.
        return runCatching { ProjectJson.decode(ProjectConfig.serializer(), text.text) }.getOrElse {
            // Falls back to the exception class name when the message is null; every read below
            // records errors the same way.
            errors["elnonix-project.json"] = it.message ?: it::class.simpleName.orEmpty()
            ProjectConfig()
        }
    }

    /** Read modules declared in the project, plus undeclared module folders found in the files. */
    private fun collectModules(config: ProjectConfig): List<ModuleInfo> {
        val seen = mutableSetOf<String>()
        val result = mutableListOf<ModuleInfo>()
        // A repeated module id keeps only its first declaration.
        config.modules.forEach { module ->
            if (seen.add(module.id)) result.add(module)
        }
        // Only paths with a slash can name a module folder. Undeclared folders are added in sorted
        // order after the declared ones, so repeated imports list modules the same way.
        files.keys.filter { ProjectFiles.isScenarioPath(it) && it.contains('/') }
            .map { it.substringBefore('/') }
            .distinct()
            .sorted()
            .filter { prefix -> result.none { it.id == prefix } }
            .forEach { result.add(ModuleInfo(it)) }
        return result
    }

    private fun addModule(module: ModuleInfo) {
        val generatedId = resolveName("module:${module.id}")
        moduleIds[module.id] = generatedId
        modules.add(Module(generatedId, module.name ?: module.id))
    }

    private fun addUnits(module: ModuleInfo) {
        findEntries(module, "units", module.units) { ProjectFiles.isDsFile(it) }.forEach { (path, entry) ->
            val generatedId = resolveName("package:${module.id}/$path")
            unitKeyToId["${module.id}/$path"] = generatedId
            units.add(TestUnit(
                id = generatedId,
                scenarioId = moduleIds.getValue(module.id),
                name = entry?.alias ?: path.substringAfterLast('/'),
                parentFolderId = parentPath(path)?.let { unitKeyToId["${module.id}/$it"] },
                orderIndex = entry?.order ?: 0,
            ))
        }
    }

    private fun addTargetUnits(module: ModuleInfo) {
        val prefix = "${module.id}/units/"
        files.filterKeys { it.startsWith(prefix) && ProjectFiles.isDsFile(it) }
            .toSortedMap()
            .forEach { (relativePath, file) ->
                val generatedId = resolveName("unit:$relativePath")
                unitRefIds[relativePath] = generatedId
                // Folder of the unit file under `module/units/`, empty for a file directly in it;
                // e.g. `core/units/ui/login.ds` gives `ui`, which looks up `core/ui` in
                // unitKeyToId.
                val unitFolder = relativePath.removePrefix(prefix).substringBeforeLast('/', "")
                targetUnits.add(TargetUnit(
                    id = generatedId,
                    scenarioId = moduleIds.getValue(module.id),
                    name = module.unitOverrides[relativePath.removePrefix("${module.id}/")]
                        ?: ProjectFiles.stripDsExtension(relativePath),
                    source = file.text,
                    updatedAtMillis = file.modifiedAt,
                    createdAtMillis = file.modifiedAt,
                    parentFolderId = unitFolder.takeUnless { it.isEmpty() }
                        ?.let { unitKeyToId["${module.id}/$it"] },
                ))
            }
    }

    private fun addScenarios(module: ModuleInfo) {
        findEntries(module, "scenarios", module.scenarios) {
            isUnderFolder(it, "scenarios", ".scenario.json")
        }.forEach { (path, entry) ->
            val generatedId = resolveName("folder:${module.id}/$path")
            folderIds["${module.id}/$path"] = generatedId
            folders.add(ScenarioFolder(
                id = generatedId,
                scenarioId = moduleIds.getValue(module.id),
                parentFolderId = parentPath(path)?.let { folderIds["${module.id}/$it"] },
                name = entry?.alias ?: path.substringAfterLast('/'),
                orderIndex = entry?.order ?: 0,
            ))
        }
    }

    private fun readRegression(): List<RegressionTarget> {
        val text = files["regression.json"] ?: return emptyList()
        val regression = runCatching { ProjectJson.decode(RegressionFile.serializer(), text.text) }.getOrElse {
            errors["regression.json"] = it.message ?: it::class.simpleName.orEmpty()
            // Returns from readRegression itself, not only from the lambda, so no entries are
            // read.
            return emptyList()
        }
        return regression.entries.mapNotNull { entry ->
            when {
                // Scenario is checked before chain; an entry that sets neither is skipped without
                // a note. Duplicate targets are removed by distinct below.
                entry.scenario != null ->
                    scenarioIds[entry.scenario]?.let { RegressionTarget(RegressionTargetType.SCENARIO, it) }
                        ?: run {
                            reportMissing("regression.json", "scenario", entry.scenario)
                            null
                        }
                entry.chain != null ->
                    chainIds[entry.chain]?.let { RegressionTarget(RegressionTargetType.CHAIN, it) }
                        ?: run {
                            reportMissing("regression.json", "chain", entry.chain)
                            null
                        }
                else -> null
            }
        }.distinct()
    }

    private fun readSuites(): List<Suite> {
        val text = files["suites.json"] ?: return emptyList()
        return runCatching { SuitesFile.decode(text.text) }.getOrElse {
            errors["suites.json"] = it.message ?: it::class.simpleName.orEmpty()
            emptyList()
        }
    }

    private fun readRunPresets(): List<ExecutionPreset> {
        val text = files["run-presets.json"] ?: return emptyList()
        return runCatching { RunPresetsFile.decode(text.text) }.getOrElse {
            errors["run-presets.json"] = it.message ?: it::class.simpleName.orEmpty()
            emptyList()
        }
    }

    private fun readTags(): List<Tag> {
        val text = files["tags.json"] ?: return emptyList()
        return runCatching { TagsCodec.decode(text.text) }.getOrElse {
            errors["tags.json"] = it.message ?: it::class.simpleName.orEmpty()
            emptyList()
        }
    }

    private fun <T> loadJsonFiles(subfolder: String, suffix: String, serializer: KSerializer<T>): Map<String, T> {
        val result = mutableListOf<Pair<String, T>>()
        // Sorted by path, so errors and generated ids come in a stable order. A file that fails to
        // parse is recorded in errors and given no id, so references to it become notes.
        files.filterKeys { isUnderFolder(it, subfolder, suffix) }.toSortedMap().forEach { (path, source) ->
            runCatching { path to ProjectJson.decode(serializer, source.text) }
                .onSuccess { result.add(it) }
                .onFailure { errors[path] = it.message ?: it::class.simpleName.orEmpty() }
        }
        // Keys are distinct paths, so toMap drops nothing; sorted order is kept.
        return result.toMap()
    }

    private fun buildScenario(
        ref: String,
        file: ScenarioFile
    ): Scenario {
        val stepGroup = buildStepGroup(ref, file.steps) { resolveUnitRef(ref, it) }
        val moduleKey = ref.substringBefore('/')
        // Path below `/scenarios/` without the file name, empty for a file at the scenarios root,
        // which then gets no folder.
        val folderPath = ref.substringAfter("/scenarios/").substringBeforeLast('/', "")
        // getValue cannot fail here: every ref in scenarioDecoded got an id in build.
        return Scenario(
            scenarioIds.getValue(ref),
            file.name,
            moduleIds[moduleKey],
            stepGroup.names,
            stepGroup.inlineFlows,
            file.enabled,
            file.group,
            file.stopOnFailure,
            stepGroup.namedSteps { index, id -> StepNames.indexedKey(index, id) },
            folderPath.takeIf { it.isNotEmpty() }?.let { folderIds["$moduleKey/$it"] },
            file.tags.mapNotNull { TagNormalizer.normalize(it) }.distinct(),
            file.description,
            file.timeoutSeconds,
            file.environment,
            file.baseUrl,
            MockSelection.merge(file.mocks, file.mockRules),
            buildWatchers(ref, file.watchers),
        )
    }

    private fun buildChain(ref: String, file: ChainFile): Chain {
        val stepGroup = buildStepGroup(ref, file.slots) { resolveChainRef(ref, it) }
        val generatedId = chainIds.getValue(ref)
        val moduleId = moduleIds[ref.substringBefore('/')]
        val slotConfigs = stepGroup.namedSteps { index, id -> StepNames.slotKey(index, id) }
        val selectedMocks = MockSelection.merge(file.mocks, file.mockRules)
        val tags = file.tags.mapNotNull { TagNormalizer.normalize(it) }.distinct()
        return Chain(
            generatedId,
            file.name,
            moduleId,
            stepGroup.names,
            stepGroup.inlineFlows,
            file.description,
            file.stopOnFailure,
            slotConfigs,
            file.environment,
            file.baseUrl,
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
        val names = mutableListOf<String>()
        val kept = mutableListOf<StepEntry>()
        val inlines = mutableMapOf<String, ChainOption>()
        var inlineIndex = 0
        // Steps whose reference cannot be resolved are dropped from both names and kept, so the
        // two lists stay the same length and index-aligned for StepGroup.namedSteps.
        steps.forEach { step ->
            val name = if (step.inline != null || step.flow != null) {
                // Incremented before use, so the first inline step gets index 1. Only inline steps
                // count, not resolved references.
                inlineIndex++
                val encoded = inlineName(ref, inlineIndex)
                inlines[encoded] = ChainOption(step.inline ?: "Inline flow", step.flow.orEmpty())
                encoded
            } else {
                resolve(step)
            }
            if (name != null) {
                names.add(name)
                kept.add(step)
            }
        }
        return StepGroup(names, inlines, kept)
    }

    private fun inlineName(ref: String, index: Int): String {
        val nameKey = "inline:$ref#$index"
        // Inline steps get ids keyed by scenario or chain path and 1-based position, e.g.
        // `inline:core/scenarios/a.scenario.json#2`. A fresh id carries the `inline::` prefix; an
        // id taken from overrides is used as given.
        return generatedNames.getOrPut(nameKey) {
            options.overrides[nameKey] ?: "inline::${nameProvider()}"
        }
    }

    /**
     * Always returns null, so callers can use it after an elvis operator to skip the step.
     */
    private fun reportMissing(ref: String, reference: String, target: String): String? {
        notes.add("$ref: $reference \"$target\" not found; that step is skipped")
        return null
    }

    private fun buildWatchers(ref: String, watchers: List<WatcherEntry>): List<ParamBinding> =
        watchers.mapNotNull { watcher ->
            unitRefIds[watcher.unit]?.let { ParamBinding(it, watcher.maxRuns.takeIf { runs -> runs >= 0 } ?: 5) } ?: run {
                notes.add("$ref: watcher unit \"${watcher.unit}\" not found; that watcher is left out")
                null
            }
        }

    private fun resolveUnitRef(ref: String, entry: StepEntry): String? =
        entry.unit?.let { unitRefIds[it] ?: reportMissing(ref, "unit", it) }

    /**
     * Map a chain slot to a scenario id or a `chain::`-prefixed chain id; targets
     * that cannot be found are reported. Inline slots were handled before this call.
     */
    private fun resolveChainRef(ref: String, entry: StepEntry): String? = when {
        // When a slot sets both, scenario wins over chain.
        entry.scenario != null ->
            scenarioIds[entry.scenario] ?: reportMissing(ref, "scenario", entry.scenario)
        entry.chain != null ->
            chainIds[entry.chain]?.let { "chain::$it" } ?: reportMissing(ref, "chain", entry.chain)
        else -> null
    }

    /** Whether [path] has the form `module/subfolder/…` and ends with [suffix]. */
    private fun isUnderFolder(path: String, subfolder: String, suffix: String): Boolean {
        // Needs at least three segments, module/subfolder/file, so a file directly under the
        // module does not count.
        if (!path.endsWith(suffix)) return false
        val parts = path.split('/')
        return parts.size >= 3 && parts[1] == subfolder
    }

    /** Return the relative folder under the unit/scenario root, if present. */
    private fun parentPath(path: String): String? = path.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }

    /** Return all folder prefixes for path (`ui`, then `ui/signup`, etc.). */
    private fun pathPrefixes(path: String): List<String> {
        val parts = path.split('/')
        return parts.indices.map { parts.take(it + 1).joinToString("/") }
    }

    /** Collect declared and file-backed items as entries, with alias metadata when present. */
    private fun findEntries(
        module: ModuleInfo,
        subfolder: String,
        declared: List<ItemRef>,
        accept: (String) -> Boolean,
    ): List<Pair<String, ItemRef?>> {
        val byKey = declared.associateBy { it.key }
        val folder = "${module.id}/$subfolder/"
        val fileBacked = files.keys
            .filter { it.startsWith(folder) && accept(it) }
            .map { it.removePrefix(folder).substringBeforeLast('/', "") }
            .filter { it.isNotEmpty() }
        // Path prefixes expand each key into its ancestors (`ui/signup` gives `ui` and
        // `ui/signup`). Sorting by slash count puts parents before children, so the parent id is
        // already in the map when a child looks it up. sortedBy is stable, so entries of equal
        // depth keep their first-seen order: declared keys first, then folders found in files.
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
}
