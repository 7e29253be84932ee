/*
 * Keeps the current and legacy project file names and one shared Json configuration used to write
 * and read project files.
 */
package elnonix

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** Shared JSON settings for project files. */
object ProjectJson {
    const val FILE_NAME = "elnonix-project.json"
    const val LEGACY_FILE_NAME = "crux-project.json"

    /**
     * Defaults and nulls are left out on write, and unknown keys are skipped on read.
     */
    private val json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
        encodeDefaults = false
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    fun <T> encode(serializer: KSerializer<T>, value: T): String = json.encodeToString(serializer, value) + "\n"

    fun <T> decode(serializer: KSerializer<T>, text: String): T = json.decodeFromString(serializer, text)
}
