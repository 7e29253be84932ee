/*
 * Converts ProjectTag lists to TagsFile JSON via ProjectJson and back, with decode restoring the
 * defaults encode strips.
 */
package elnonix

object TagsCodec {
    fun encode(tags: List<ProjectTag>): String? {
        // Empty input yields null, not a document with an empty array.
        if (tags.isEmpty()) return null
        // Blank descriptions and false locked flags become null.
        val serial = tags.map { t ->
            TagEntry(
                name = t.name,
                description = t.description.trim().ifEmpty { null },
                locked = t.locked.takeIf { it },
            )
        }
        return ProjectJson.encode(TagsFile.serializer(), TagsFile(tags = serial))
    }

    /** Tolerant: names that don't normalize are dropped; duplicates (by name) keep the first. */
    fun decode(s: String): List<ProjectTag> {
        val f = ProjectJson.decode(TagsFile.serializer(), s)
        return f.tags
            .mapNotNull { st ->
                val name = SuiteNames.normalizeName(st.name) ?: return@mapNotNull null
                // Null description and locked fields come back as empty text and false.
                ProjectTag(
                    name = name,
                    description = (st.description ?: "").trim(),
                    locked = st.locked == true,
                )
            }
            .distinctBy { it.name }
    }
}
