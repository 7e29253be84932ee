package elnonix

import java.io.File
import java.io.IOException
import java.nio.file.Files

/**
 * Reads mock files (`mocks/rules/` and `mocks/groups/`) from a directory,
 * and syncs a map of `"mocks/.../x.json"` entries back out.
 */
object MockFileManager {

    /**
     * Reads all mock files under [devDir] and returns them as a map of
     * `"mocks/.../filename"` → content (UTF-8).
     *
     * Only reads files inside `mocks/rules/` and `mocks/groups/`.
     *
     * @param onError called per file with (path, exception) when a file cannot be
     *   read. Defaults to a no-op. Files that fail are left out of the result.
     */
    fun readFiles(devDir: File, onError: (path: String, exception: Throwable) -> Unit = { _, _ -> }): Map<String, String> =
        listMockFiles(devDir).mapNotNull { (relative, file) ->
            runCatching { relative to file.readText() }
                .onFailure { onError(relative, it) }
                .getOrNull()
        }.toMap()

    /**
     * Syncs [files] (relative-path → content, e.g. `"mocks/rules/x.json"`)
     * back into [devDir]:
     * 1. Renames files whose path differs only in case from a key of [files].
     * 2. Writes each [files] entry, skipping write if content unchanged.
     * 3. Deletes the mock files of [existingPaths] that are not in [files].
     * 4. Clears empty parent directories left behind after deletion.
     *
     * Does NOT JSON-parse the input.
     */
    fun syncMocks(devDir: File, files: Map<String, String>, existingPaths: Set<String>) {
        // Paths outside mocks/rules or mocks/groups, or with a ".." segment, are never deleted
        // even when missing from files.
        val deletables = (existingPaths - files.keys).filter { isMockPath(it) }

        // Resolve case-only renames before any writes or deletions.
        val renamed = renameMatching(devDir, deletables, files.keys)

        // Write (with idempotency check)
        for ((relative, content) in files) {
            val file = File(devDir, relative)
            // Unchanged files are not rewritten, so their mtime, and thus contentHash, stays the
            // same.
            if (!file.isFile || file.readText() != content) {
                file.parentFile.mkdirs()
                file.writeText(content)
            }
        }

        // Delete orphans and clean up empty directories
        val mocksRoot = File(devDir, "mocks")
        // Process group paths before rule paths
        for (relative in deletables.sortedWith(GroupsLastComparator())) {
            val file = File(devDir, relative)
            if (file.isFile) {
                // Skip delete when the rename already moved this exact file
                // onto its target (same file on disk).
                val rename = renamed[relative]
                // On a case-insensitive filesystem the old and new names resolve to one file, so
                // deleting it would lose the renamed file.
                val renameTransferredThisFile = rename != null && isSameFile(file, File(devDir, rename))
                if (renameTransferredThisFile) continue
                // A failed delete throws and stops the remaining deletions. Writes already made
                // stay on disk.
                if (!file.delete()) {
                    throw IOException("Can't delete $relative")
                }
                // Walk up this file's own parent chain, pruning empty dirs inside mocks/.
                // Never deletes the mocks/ root itself.
                generateSequence(file.parentFile, ::parentOf)
                    .takeWhile { isEmptyDirUnder(mocksRoot, it) }
                    .forEach { it.delete() }
            }
        }
    }

    private fun renameMatching(
        devDir: File,
        deletables: List<String>,
        targets: Set<String>,
    ): Map<String, String> {
        // Pairs each deletable with the first target equal ignoring case, e.g.
        // "mocks/rules/A.json" to "mocks/rules/a.json". Exact matches cannot occur because
        // deletables exclude files.keys.
        val renamed = deletables.mapNotNull { path ->
            targets
                .firstOrNull { it.equals(path, ignoreCase = true) }
                ?.let { path to it }
        }
        for ((from, to) in renamed) {
            val source = File(devDir, from)
            // The result of renameTo is not checked. A source that is already gone is skipped.
            if (source.isFile) source.renameTo(File(devDir, to))
        }
        return renamed.toMap()
    }

    /**
     * A missing target or an I/O error counts as a different file, so the deletion goes ahead.
     */
    private fun isSameFile(source: File, target: File): Boolean = try {
        target.exists() && Files.isSameFile(source.toPath(), target.toPath())
    } catch (_: IOException) {
        false
    }

    /**
     * Fingerprint of the on-disk mock tree.
     *
     * Covers path + size + mtime. `.hashCode()` is deterministic within a given
     * file set (String and Long hash by value); the ordering of [listMockFiles]
     * (path-ascending within each mock directory) is stable for the same set.
     */
    fun contentHash(devDir: File): Int = listMockFiles(devDir)
        .map { (relative, file) -> Triple(relative, file.length(), file.lastModified()) }
        .hashCode()

    /**
     * Lists every non-hidden file inside each mock directory, skipping hidden
     * directories, sorted by relative path within each mock directory.
     *
     * Shared by [readFiles] and [contentHash].
     */
    private fun listMockFiles(devDir: File): List<Pair<String, File>> =
        mockDirs.flatMap { sub ->
            val dir = File(devDir, sub)
            // A missing mock directory yields no entries because only regular files pass the
            // filter. Rules entries come before groups entries, and keys use '/' on every
            // platform.
            dir.walkTopDown()
                .onEnter { it == dir || !it.name.startsWith(".") }
                .filter { it.isFile && !it.name.startsWith(".") }
                .map { it.relativeTo(devDir).invariantSeparatorsPath to it }
                .sortedWith(PairFirstComparator())
                .toList()
        }

    // ── private helpers ───────────────────────────────────────────────

    private val mockDirs = listOf("mocks/rules", "mocks/groups")

    // A mock path lies under one of the mock directories and has no ".." segment.
    private fun isMockPath(path: String): Boolean =
        mockDirs.any { path.startsWith("$it/") } && ".." !in path.split('/')

    /**
     * Returns null above the filesystem root, which ends the parent sequence.
     */
    private fun parentOf(file: File): File? = file.parentFile

    // Returns true only if `dir` is strictly inside `mocksRoot/` and is empty.
    // Guards against touching the `mocks/` root itself or any path outside it.
    private fun isEmptyDirUnder(mocksRoot: File, dir: File): Boolean = dir != mocksRoot && dir.startsWith(mocksRoot) && (dir.list()?.isEmpty() == true)
}
