package elnonix

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import java.io.File
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

object ProjectLoader {

    data class Project(
        val data: FlowsData,
        val paramProfiles: List<Profile>,
        val paramSources: ParamSources,
        val translations: TranslationSettings?,
        val problems: List<String>,
        val networkMocks: List<NetworkMock>,
        val mockGroups: List<MockGroup>,
        val unitPaths: Map<String, String>,
    )

    fun isProjectDirectory(dir: File): Boolean = dir.isDirectory && ProjectFiles.hasProjectFile(dir)

    /** Reads the scenario source files under [root], keyed by their project-relative path. */
    fun readProjectFiles(root: File, onError: (String, Throwable) -> Unit): Map<String, SourceFile> {
        /**
         * A missing or non-directory root yields an empty map rather than an error.
         */
        if (!root.isDirectory) return emptyMap()
        val rootFileName = ProjectFiles.fileNameFor(root)

        /**
         * Dot-named directories below the root are not entered; the root itself always is, even if
         * its name starts with a dot.
         */
        return root.walkTopDown()
            .onEnter { it == root || !it.name.startsWith(".") }
            .filter { it.isFile }
            .mapNotNull { file ->
                val relativePath = file.relativeTo(root).invariantSeparatorsPath
                // Paths that are not scenario files are dropped before any read, so their read
                // errors never reach onError.
                if (!ProjectFiles.isScenarioPath(relativePath)) return@mapNotNull null
                // The project's own root file is stored under the canonical name; other root files are skipped.
                val path = when (relativePath) {
                    // Under its own name this file would be skipped by the next branch, so it is
                    // renamed instead.
                    rootFileName -> "elnonix-project.json"
                    "elnonix-project.json", "crux-project.json" -> return@mapNotNull null
                    else -> relativePath
                }
                // One unreadable file is reported under its mapped path and dropped; the rest of
                // the walk goes on.
                runCatching {
                    path to SourceFile(
                        content = file.readText(),
                        lastModifiedMs = file.lastModified(),
                    )
                }.onFailure { error -> onError(path, error) }.getOrNull()
            }
            .toMap()
    }

    fun loadProject(project: File): Project {
        require(isProjectDirectory(project)) {
            "Not a Dev Scenario project (no elnonix-project.json): ${project.absolutePath}"
        }
        // Collects every read and decode failure so loading still returns a project instead of
        // throwing on the first bad file.
        val problems = mutableListOf<String>()

        val diskFiles = readProjectFiles(project) { path, error -> problems.add("$path: ${error.message}") }

        // Entities without a stored id get a fresh random one on each load, so such ids are not
        // stable across loads.
        val decoded = ProjectFiles.decode(diskFiles, SidecarData()) { UUID.randomUUID().toString() }
        problems += decoded.unreadable.map { (path, detail) -> "$path: $detail" }
        problems += decoded.warnings

        val decodedMocks = MockFileEncoder.decode(MockFileManager.readFiles(project) { path, error ->
            problems.add("$path: ${error.message}")
        })
        problems += decodedMocks.problems
        // A missing optional file is not a problem and yields null; a file that exists but fails
        // to decode is recorded in problems and also yields null.
        fun <T> optional(relativePath: String, serializer: KSerializer<T>): T? {
            val file = File(project, relativePath)
            if (!file.isFile) return null
            return runCatching { ProjectJson.decode(serializer, file.readText()) }
                .onFailure { problems.add("$relativePath: ${it.message}") }
                .getOrNull()
        }
        return Project(
            data = decoded.data, paramProfiles = optional("profiles/params.json", ListSerializer(Profile.serializer()))
                .orEmpty(),
            paramSources = optional("profiles/param-sources.json", ParamSources.serializer()) ?: ParamSources.empty(),
            translations = optional("translations.json", TranslationSettings.serializer()),
            problems = problems,
            networkMocks = decodedMocks.mocks,
            mockGroups = decodedMocks.groups,
            unitPaths = decoded.ids.unitPaths,
        )
    }
}
