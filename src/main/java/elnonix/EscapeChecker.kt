package elnonix

/** Where an `@` in a text would be read as a reference. */
object EscapeChecker {
    /** True when [text] has an `@` at [i] followed by a letter or `_`, where a token can start. */
    fun isReferenceAt(text: String, i: Int): Boolean =
        text[i] == '@' && i + 1 < text.length && text[i + 1].let { it in 'A'..'Z' || it in 'a'..'z' || it == '_' }
}
