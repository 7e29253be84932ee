package ge.devtool.app.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** File writes that a reader never sees half done. */
object AtomicFiles {

    /**
     * Writes [text] (UTF-8) to a temp file in [file]'s directory, then moves it onto [file] in one step.
     * The temp file is removed if anything fails.
     */
    fun writeText(file: File, text: String) {
        // The temp file sits in the target's directory because an atomic move works only within
        // one file system.
        val tmp = File.createTempFile(".${file.name}", ".tmp", file.absoluteFile.parentFile)
        try {
            tmp.writeText(text)
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp path is gone, so this delete does nothing then.
            tmp.delete()
        }
    }
}
