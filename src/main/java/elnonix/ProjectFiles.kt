/*
 * Converts between project data and a folder of text files, with encode and decode handing the
 * work to ProjectExporter and ProjectLoader. The rest picks the project file name, classifies
 * relative paths and derives file names. Squad names become file names in two steps: they are
 * sanitized for common file systems, then made unique ignoring case against a used set seeded with
 * the project's own reserved names.
 */
package elnonix

import java.io.File

object ProjectFiles {
    private val projectFileNames = setOf(
        ProjectJson.FILE_NAME, ProjectJson.LEGACY_FILE_NAME,
        "regression.json", "suites.json", "run-presets.json", "tags.json",
    )
    private val ignoredNames = listOf(
        ".crux", ".elnonix", ProjectJson.LEGACY_FILE_NAME, ".git",
        "profiles", "translations.json",
        "regression.json", "run-presets.json", "mutation-ignore.json",
        ProjectJson.FILE_NAME,
    )
    private val illegalCharsRegex = Regex("[/\\\\:*?\"<>|\\u0000-\\u001F]")
    private val reservedNameRegex = Regex("(?i)^(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?$")

    /** Prefer [ProjectJson.FILE_NAME]; fall back to [ProjectJson.LEGACY_FILE_NAME] when only that one exists. */
    fun fileNameFor(root: File): String =
        if (!File(root, ProjectJson.FILE_NAME).isFile && File(root, ProjectJson.LEGACY_FILE_NAME).isFile) {
            ProjectJson.LEGACY_FILE_NAME
        } else {
            ProjectJson.FILE_NAME
        }

    fun hasProjectFile(root: File): Boolean =
        File(root, ProjectJson.FILE_NAME).isFile || File(root, ProjectJson.LEGACY_FILE_NAME).isFile

    fun isDsFile(path: String): Boolean = path.endsWith(".ds")

    fun stripDsExtension(path: String): String = path.substringAfterLast('/').removeSuffix(".ds")

    fun encode(data: ProjectData): Encoded = ProjectExporter(data).export()

    fun decode(
        files: Map<String, SourceFile>,
        ids: IdIndex,
        newId: () -> String,
    ): Decoded = ProjectLoader(files, ids, newId).build()

    /** True when a relative path is one of the project's own files (top-level JSON, scenarios, `.ds` units, chains). */
    fun isScenarioPath(path: String): Boolean {
        if (path in projectFileNames) return true
        val parts = path.split('/')
        // Scenario, unit and chain files need at least three segments with the folder kind second,
        // so "p/units/a.ds" matches but "units/a.ds" does not.
        if (parts.size < 3) return false
        return when (parts[1]) {
            "scenarios" -> path.endsWith(".scenario.json")
            "units" -> isDsFile(path)
            "chains" -> path.endsWith(".chain.json")
            else -> false
        }
    }

    fun uniqueFileNames(squads: List<Squad>): Map<String, String> {
        val used = mutableSetOf<String>()
        // Seeding the reserved names means a squad called "Regression.json" is named
        // "Regression.json (2)".
        ignoredNames.forEach { used += it.lowercase() }
        return squads.associate { squad ->
            val name = sanitizeName(squad.name)
            squad.id to uniqueName(name, used)
        }
    }

    fun sanitizeName(source: String): String {
        // Illegal and control characters become underscores, then leading dots and trailing dots
        // or spaces go, so " ..a:b. " becomes "a_b".
        var name = source.replace(illegalCharsRegex, "_").trim().trimStart('.').trimEnd('.', ' ')
        // Trimming again because the cut can leave a trailing dot or space.
        if (name.length > 120) name = name.take(120).trimEnd('.', ' ')
        // Inputs such as "..." end up empty here.
        if (name.isEmpty()) name = "untitled"
        // Names such as "con" or "com1.txt" match in any case and gain an underscore before the
        // extension, so "Con" becomes "Con_" and "com1.txt" becomes "com1_.txt".
        if (name.matches(reservedNameRegex)) name = name.replace(reservedNameRegex, "\$1_\$2")
        return name
    }

    fun uniqueName(base: String, used: MutableSet<String>, suffix: String = ""): String {
        var name = base
        var n = 2
        // Set.add returns false for a taken key, so the loop tries "A (2)", "A (3)" and so on,
        // comparing in lowercase with the suffix appended. The winning key stays in used, while
        // the returned name omits the suffix.
        while (!used.add((name + suffix).lowercase())) {
            name = "$base ($n)"
            n++
        }
        return name
    }

    data class SourceFile(val text: String, val modifiedAt: Long)

    data class Encoded(val files: Map<String, String>, val ids: IdIndex)

    data class Decoded(
        val data: ProjectData,
        val ids: IdIndex,
        val unreadable: Map<String, String>,
        val warnings: List<String>,
    )
}
