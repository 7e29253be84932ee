package elnonix

import ge.devtool.app.storage.AtomicFiles
import java.io.File

/**
 * Persists a [MutationIgnore] list as a single JSON file inside the project folder.
 */
public object MutationIgnoreStore {

    private const val FILE = "mutation-ignore.json"

    /**
     * Loads the ignore list stored in [dir], or the empty default when there's no file. A file that's present
     * but unreadable or invalid is an error, not a silent empty list.
     */
    public fun load(dir: File): MutationIgnore {
        val file = File(dir, FILE)
        return if (file.isFile) read(file) else MutationIgnore()
    }

    /**
     * Reads and decodes [file].
     */
    public fun read(file: File): MutationIgnore {
        // Unlike load, read treats a missing file as an error.
        require(file.isFile) { "No ignore list at ${file.path}" }
        return try {
            ProjectJson.decode(MutationIgnore.serializer(), file.readText())
        } catch (t: Throwable) {
            // Any decode failure, including parse errors, is rethrown as IllegalArgumentException
            // naming the file, with the cause kept.
            throw IllegalArgumentException("${file.name} is not a valid ignore list: ${t.message}", t)
        }
    }

    /**
     * Writes [ignore] to `mutation-ignore.json` in [dir], or **removes** that file when [ignore] is empty.
     */
    public fun save(dir: File, ignore: MutationIgnore) {
        val file = File(dir, FILE)
        if (ignore.isEmpty) {
            // Deleting when empty keeps the folder free of a file holding nothing; load then
            // returns the same empty default, so save and load round-trip. A missing file makes
            // delete return false, which is ignored.
            file.delete()
            return
        }
        AtomicFiles.writeText(file, ProjectJson.encode(MutationIgnore.serializer(), ignore))
    }
}
