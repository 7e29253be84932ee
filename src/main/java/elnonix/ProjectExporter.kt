/*
 * Turns a ProjectData into a sorted map of file path to file text, plus an index that maps
 * path-based keys back to the original ids. export works in two phases. First it registers the
 * modules and fills the shared path maps: package layout, unit files, folder layout, scenario
 * paths and chain paths. Only then does it write scenarios, chains, regression, suites, presets,
 * tags and the manifest, because those writers look up the paths assigned in the first phase.
 * Items whose module cannot be resolved fall back to the first module, and are skipped when there
 * is no module at all.
 */
package elnonix

import ge.devtool.app.model.MockSelection
import kotlinx.serialization.KSerializer

internal class ProjectExporter(private val project: ProjectData) {
    /**
     * Output files keyed by relative path; insertion order does not matter because export sorts
     * them at the end.
     */
    private val files = LinkedHashMap<String, String>()
    /**
     * Keys such as "unit:<path>" or "scenario:<path>" mapped to the original item id.
     */
    private val index = LinkedHashMap<String, String>()

    // module id → relative path of the module folder.
    private val moduleNames = LinkedHashMap<String, String>()
    /**
     * Keyed by module path, not id; registerModule must run first, since later steps replace each
     * entry with copies that add units, unit overrides and scenario folders.
     */
    private val modules = LinkedHashMap<String, ModuleInfo>()
    // Packages: id → path of the package folder inside the module.
    private val packageNames = HashMap<String, String>()
    // unit id → path of its file.
    private val unitPaths = HashMap<String, String>()
    /**
     * folder id → path of the folder inside its module, filled by bindFolderName during
     * groupItems.
     */
    private val folderNames = HashMap<String, String>()
    // folder id → name of the module it belongs to.
    private val folderPaths = HashMap<String, String>()
    /**
     * scenario id → full file path; a scenario without an entry gets no file, and every reference
     * to it is dropped.
     */
    private val scenarioPaths = HashMap<String, String>()
    /**
     * chain id → full file path; a chain missing here is skipped the same way as scenarios.
     */
    private val chainPaths = HashMap<String, String>()
    /**
     * Per owning file path, the number of inline steps seen so far, used to number the "inline:"
     * index keys from 1.
     */
    private val inlineCounts = HashMap<String, Int>()

    fun export(): ProjectFiles.Encoded {
        // Models with no modules but with content are exported with a single module "main".
        val squads = listModules()
        val filesByModuleId = ProjectFiles.uniqueFileNames(squads)
        // getValue relies on uniqueFileNames returning a folder name for every squad it was given.
        for (squad in squads) registerModule(squad, filesByModuleId.getValue(squad.id))
        // Items with no known module go into the first module.
        val anchor = moduleNames.values.firstOrNull()
        squads.forEach { assignUnits(it) }
        assignUnitPaths(anchor)
        assignFolderPaths(anchor)
        assignScenarioPaths(anchor)
        assignChainPaths(anchor)

        // Chains run after scenarios, but both only read paths that the assign steps have already
        // filled.
        project.pipelines.forEach(::writeScenario)
        project.chains.forEach(::writeChain)
        writeRegression()
        writeSuites()
        writeRunPresets()

        TagsCodec.encode(project.projectTags)?.let { files["tags.json"] = it }
        val root = ProjectManifest(modules = modules.values.toList())
        files[ProjectJson.FILE_NAME] = encode(ProjectManifest.serializer(), root)
        // Sorting makes the file order and index order depend only on the paths, not on the order
        // of writes.
        return ProjectFiles.Encoded(files.toSortedMap(), IdIndex(index.toSortedMap()))
    }

    /** Modules for the layout: if there are no modules but there is content —
     *  a single "main". */
    private fun listModules(): List<Squad> {
        // Packages and folders alone do not count as content, so they produce no "main" module.
        val hasContent = project.flows.isNotEmpty() ||
            project.pipelines.isNotEmpty() ||
            project.chains.isNotEmpty()
        if (project.squads.isEmpty()) {
            // This synthetic id matches no item's squadId, so items reach "main" only through the
            // anchor fallback.
            return if (hasContent) listOf(Squad(id = "module-main", name = "main")) else emptyList()
        }
        return project.squads
    }

    private fun registerModule(squad: Squad, path: String) {
        moduleNames[squad.id] = path
        modules[path] = ModuleInfo(
            id = path,
            name = squad.name.takeIf { it != path },
        )
        index["module:$path"] = squad.id
    }

    /**
     * A null id, or one that is not a registered module, falls back to existing (callers pass the
     * anchor).
     */
    private fun lookupName(id: String?, existing: String?): String? =
        id?.let { moduleNames[it] } ?: existing

    private fun assignUnits(squad: Squad) {
        val moduleName = moduleNames.getValue(squad.id)
        // Packages are matched by exact squadId, so under the synthetic "main" module no package
        // matches and the unit list is empty.
        val refs = groupItems(
            items = project.packages.filter { it.squadId == squad.id },
            idOf = { it.id },
            parentOf = { it.parentId },
            labelOf = { it.name },
            orderOf = { it.order },
            bind = { item, name -> bindPackageName(moduleName, item, name) },
        )
        modules[moduleName] = modules.getValue(moduleName).copy(units = refs)
    }

    /** Shared layout of a hierarchy (packages, folders): a child's path lies inside
     *  its parent's path. Returns a flat list of references (path, display
     *  name, order). */
    private fun <T> groupItems(
        items: List<T>,
        idOf: (T) -> String,
        parentOf: (T) -> String?,
        labelOf: (T) -> String,
        orderOf: (T) -> Int,
        bind: (T, String) -> Unit,
    ): List<FolderEntry> {
        val knownIds = items.map(idOf).toSet()
        // A parent id outside this item list is treated as a root, so such items are placed at the
        // top level.
        val byScope = items.groupBy { parentOf(it)?.takeIf(knownIds::contains) }
        val refs = mutableListOf<FolderEntry>()
        fun writeLevel(scope: String?, parentPath: String) {
            // Names only need to be unique among siblings, so the taken set is reset for each
            // level.
            val taken = mutableSetOf<String>()
            byScope[scope].orEmpty()
                .sortedWith(compareBy({ orderOf(it) }, { labelOf(it).lowercase() }))
                .forEach { item ->
                    val label = labelOf(item)
                    val name = ProjectFiles.uniqueName(ProjectFiles.sanitizeName(label), taken)
                    val path = if (parentPath.isEmpty()) name else "$parentPath/$name"
                    bind(item, path)
                    // The original label is kept only when sanitizing or de-duplication changed
                    // it.
                    refs += FolderEntry(path = path, name = label.takeIf { it != name }, order = orderOf(item))
                    // Depth-first: a parent's children are listed right after it, and each child's
                    // path is built from its parent's path.
                    writeLevel(idOf(item), path)
                }
        }
        writeLevel(null, "")
        return refs
    }

    private fun assignUnitPaths(anchor: String?) {
        val byFolder = HashMap<String, MutableSet<String>>()
        val unitRefs = HashMap<String, MutableMap<String, String>>()
        // Sorting by lowercase name, then id, keeps the de-duplication suffixes the same from run
        // to run.
        project.flows.sortedWith(compareBy({ it.name.lowercase() }, { it.id })).forEach { flow ->
            val moduleName = lookupName(flow.squadId, anchor) ?: return@forEach
            val pkg = flow.packageId?.let { id -> project.packages.firstOrNull { it.id == id } }
            // The package folder is used only when the package belongs to the same module;
            // otherwise the unit goes straight under "units".
            val pkgPart = pkg?.takeIf { moduleNames[it.squadId] == moduleName }?.let { packageNames[it.id] }
            // E.g. module "main", package path "core/net" and flow "Login" give the folder
            // "main/units/core/net" and the file "Login.ds".
            val folder = listOfNotNull(moduleName, "units", pkgPart).joinToString("/")
            val taken = byFolder.getOrPut(folder) { mutableSetOf() }
            val name = ProjectFiles.uniqueName(ProjectFiles.sanitizeName(flow.name), taken, ".ds")
            val path = "$folder/$name.ds"
            files[path] = flow.source
            unitPaths[flow.id] = path
            index["unit:$path"] = flow.id
            // The original flow name is recorded under the module-relative path whenever the file
            // name differs from it.
            if (name != flow.name) {
                unitRefs.getOrPut(moduleName) { sortedMapOf() }[path.removePrefix("$moduleName/")] = flow.name
            }
        }
        for ((moduleName, refs) in unitRefs) {
            // Only modules with at least one renamed unit get their unitOverrides set.
            modules[moduleName] = modules.getValue(moduleName).copy(unitOverrides = refs)
        }
    }

    private fun assignFolderPaths(anchor: String?) {
        project.pipelineFolders.forEach { folder ->
            resolveFolderName(folder, anchor)?.let { folderPaths[folder.id] = it }
        }
        // For each module, lay out its folders as a hierarchy.
        for (moduleName in modules.keys.toList()) {
            // Includes every folder assigned to this module, not only top-level ones; groupItems
            // turns parents outside the list into roots.
            val roots = project.pipelineFolders.filter { folderPaths[it.id] == moduleName }
            val refs = groupItems(
                items = roots,
                idOf = { it.id },
                parentOf = { it.scope },
                labelOf = { it.name },
                orderOf = { it.order },
                bind = { item, name -> bindFolderName(moduleName, item, name) },
            )
            modules[moduleName] = modules.getValue(moduleName).copy(scenarios = refs)
        }
    }

    private fun resolveFolderName(folder: Element, anchor: String?): String? {
        // An explicit squadId that maps to a registered module wins over inference.
        folder.squadId?.let { id -> moduleNames[id]?.let { return it } }
        val path = resolvePath(mutableSetOf(), anchor, folder.id)
        // When nothing can be inferred, the folder goes to the anchor module (null if there are no
        // modules).
        return path ?: anchor
    }

    /**
     * Depth-first: returns the module of the first pipeline found directly in this folder,
     * otherwise searches subfolders; a repeated id returns null, which stops cycles.
     */
    private fun resolvePath(visited: MutableSet<String>, anchor: String?, scopeId: String): String? {
        if (!visited.add(scopeId)) return null
        project.pipelines.firstOrNull { it.folderId == scopeId }
            ?.let { spec -> lookupName(spec.squadId, anchor) }
            ?.let { return it }
        project.pipelineFolders.filter { it.scope == scopeId }.forEach { inner ->
            resolvePath(visited, anchor, inner.id)?.let { return it }
        }
        return null
    }

    private fun assignScenarioPaths(anchor: String?) {
        val byFolder = HashMap<String, MutableSet<String>>()
        project.pipelines.sortedWith(compareBy({ it.name.lowercase() }, { it.id })).forEach { spec ->
            val moduleName = lookupName(spec.squadId, anchor) ?: return@forEach
            // The folder path is used only if that folder was placed in the same module; otherwise
            // the file goes straight under "scenarios".
            val folderPart = spec.folderId?.takeIf { folderPaths[it] == moduleName }?.let { folderNames[it] }
            val folder = listOfNotNull(moduleName, "scenarios", folderPart).joinToString("/")
            val taken = byFolder.getOrPut(folder) { mutableSetOf() }
            val name = ProjectFiles.uniqueName(ProjectFiles.sanitizeName(spec.name), taken, ".scenario.json")
            val path = "$folder/$name.scenario.json"
            scenarioPaths[spec.id] = path
        }
    }

    private fun assignChainPaths(anchor: String?) {
        val byFolder = HashMap<String, MutableSet<String>>()
        project.chains.sortedWith(compareBy({ it.name.lowercase() }, { it.id })).forEach { chain ->
            val moduleName = lookupName(chain.squadId, anchor) ?: return@forEach
            // Chains have no folder layout; all of a module's chains share one flat folder.
            val folder = "$moduleName/chains"
            val taken = byFolder.getOrPut(folder) { mutableSetOf() }
            val name = ProjectFiles.uniqueName(ProjectFiles.sanitizeName(chain.name), taken, ".chain.json")
            val path = "$folder/$name.chain.json"
            chainPaths[chain.id] = path
        }
    }

    private fun writeScenario(spec: ScenarioSpec) {
        // Scenarios without an assigned path produce no file and no index entry.
        val path = scenarioPaths[spec.id] ?: return
        index["scenario:$path"] = spec.id
        val steps = mutableListOf<StepEntry>()
        // Configs are keyed by position plus id, so the same step used twice can carry different
        // settings.
        spec.flowIds.forEachIndexed { nodeIndex, stepId ->
            resolveStep(
                owner = path,
                stepId = stepId,
                inline = spec.inlineNodes,
                config = spec.nodeConfigs[StepNames.indexedKey(nodeIndex, stepId)],
                resolve = ::resolveStepRef,
            )?.let(steps::add)
        }
        val body = ScenarioFile(
            name = spec.name,
            order = spec.order,
            tags = spec.tags,
            externalKey = spec.externalKey,
            newSession = spec.restart,
            accessibilityReport = spec.accessibilityReport,
            deviceProfile = spec.deviceProfileId,
            language = spec.translationLanguage,
            translationApp = spec.translationApp,
            mocks = MockSelection.groups(spec.mockGroupIds).sorted(),
            mockRules = MockSelection.rules(spec.mockGroupIds).sorted(),
            steps = steps,
            watchers = convertSteps(spec.watchBindings),
        )
        files[path] = encode(ScenarioFile.serializer(), body)
    }

    private fun writeChain(chain: PipelineChain) {
        val path = chainPaths[chain.id] ?: return
        index["chain:$path"] = chain.id
        val steps = mutableListOf<StepEntry>()
        // Slots may point at scenarios or at "chain::"-prefixed chains; resolveChainRef tells them
        // apart.
        chain.pipelineIds.forEachIndexed { linkIndex, linkId ->
            resolveStep(
                owner = path,
                stepId = linkId,
                inline = chain.inlineFlows,
                config = chain.slotConfigs[StepNames.indexedKey(linkIndex, linkId)],
                resolve = ::resolveChainRef,
            )?.let(steps::add)
        }
        val body = ChainFile(
            name = chain.name,
            accessibilityReport = chain.accessibilityReport,
            deviceProfile = chain.deviceConfigProfileId,
            language = chain.translationLanguage,
            translationApp = chain.translationApp,
            mocks = MockSelection.groups(chain.activeMockGroupIds).sorted(),
            mockRules = MockSelection.rules(chain.activeMockGroupIds).sorted(),
            slots = steps,
            watchers = convertSteps(chain.watchers),
            tags = chain.tags,
        )
        files[path] = encode(ChainFile.serializer(), body)
    }

    /**
     * Watchers whose unit has no exported path are dropped.
     */
    private fun convertSteps(bindings: List<WatcherRef>): List<WatcherEntry> = bindings
        .mapNotNull { binding ->
            unitPaths[binding.unitId]?.let { WatcherEntry(unit = it, maxRuns = binding.maxRuns) }
        }

    private fun writeRegression() {
        val entries = project.regression.mapNotNull { ref ->
            when (ref.kind) {
                ExecutionMode.SCENARIO -> scenarioPaths[ref.id]?.let { RegressionEntry(scenario = it) }
                ExecutionMode.CHAIN -> chainPaths[ref.id]?.let { RegressionEntry(chain = it) }
            }
        }.distinct()
        // No regression file is written when nothing resolves.
        if (entries.isNotEmpty()) {
            files["regression.json"] = encode(RegressionFile.serializer(), RegressionFile(entries))
        }
    }

    private fun writeSuites() {
        SuitesCodec.encode(project.suites)?.let { files["suites.json"] = it }
    }

    private fun writeRunPresets() {
        RunPresetsCodec.toJson(project.presets)?.let { files["run-presets.json"] = it }
    }

    private fun resolveStep(
        owner: String,
        stepId: String,
        inline: Map<String, ChainOption>,
        config: PipelineStepConfig?,
        resolve: (String) -> StepEntry?,
    ): StepEntry? {
        // Direct-source steps take their body from the inline map; if that entry is missing, the
        // step is dropped and the counter does not advance.
        val base = if (ScenarioRules.isDirectSource(stepId)) {
            val option = inline[stepId] ?: return null
            // merge returns the new count: the first inline step in an owner gets number 1, the
            // next one 2.
            val number = inlineCounts.merge(owner, 1, Int::plus)!!
            index["inline:$owner#$number"] = stepId
            StepEntry(inline = option.inline, flow = option.flow)
        } else {
            resolve(stepId) ?: return null
        }
        // A slot config, when present, is applied on top of the resolved entry.
        return config?.let { base.applyOverrides(it) } ?: base
    }

    private fun resolveStepRef(id: String): StepEntry? =
        unitPaths[id]?.let { StepEntry(unit = it) }

    private fun resolveChainRef(id: String): StepEntry? =
        if (ScenarioRules.isChainRef(id)) {
            // The "chain::" prefix is removed to get the chain id used as the key of chainPaths.
            chainPaths[id.removePrefix("chain::")]?.let { StepEntry(chain = it) }
        } else {
            scenarioPaths[id]?.let { StepEntry(scenario = it) }
        }

    private fun <T> encode(serializer: KSerializer<T>, value: T): String =
        ProjectJson.encode(serializer, value)

    // These record the path of a package/folder inside the module and write it to the index.
    private fun bindPackageName(moduleName: String, item: FlowPackage, name: String) {
        // name here is the full path inside the module, e.g. "core/net", which unit and scenario
        // folders are built from.
        packageNames[item.id] = name
        index["package:$moduleName/$name"] = item.id
    }

    private fun bindFolderName(moduleName: String, item: Element, name: String) {
        folderNames[item.id] = name
        index["folder:$moduleName/$name"] = item.id
    }

    companion object
}
