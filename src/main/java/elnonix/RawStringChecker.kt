package elnonix

/**
 * The rules for editing quoted values in a line without breaking the code
 * around them: where quoted bits begin and end, and when a value would break
 * the quoting if saved.
 */
object RawStringChecker {

    /**
     * Matches a $ followed by {, a letter or _, the forms a raw string would read as a variable
     * reference; a lone $ or $ before a digit passes.
     */
    private val variableRefPattern = Regex("""\$(\{|\p{L}|_)""")
    private val numberPattern = Regex("""-?\d+(\.\d+)?""")

    /** How a value sits in its line: bare, in a normal string, or in a raw string. */
    enum class QuoteStyle { ALONE, STRING, RAW }

    /** The quoted spans of the text. */
    fun splitLineSpans(line: String): List<LineSpans> = StringLiteralScanner.literalRanges(line)

    /** How the value at [index] is quoted (normal string, raw string, or bare). */
    fun quoteStyleAt(line: String, spans: LineSpans, index: Int): QuoteStyle {
        return when {
            // Raw spans are tested first, so an index inside a raw string is never reported as a
            // normal string.
            spans.raw.any { index in it } -> QuoteStyle.RAW
            (if (spans.raw.isEmpty()) StringLiteralScanner.literalRanges(line).single().quoted else spans.quoted).any { index in it } -> QuoteStyle.STRING
            else -> QuoteStyle.ALONE
        }
    }

    /** Why raw string text here can't be saved, or null if it can. */
    fun rawStringProblem(text: String, style: QuoteStyle): String? = when {
        // Only raw strings have these limits; a normal string or bare value is escaped on save
        // instead.
        style != QuoteStyle.RAW -> null
        "\"\"\"" in text || text.endsWith('"') ->
            "holds a \" that would end the raw string around it. Use a normal string."
        // Checked after the quote test, so text with both problems reports the quote.
        variableRefPattern.containsMatchIn(text) ->
            "holds a \$ that a raw string reads as a variable. Use a normal string."
        else -> lineBreakProblem(text)
    }

    /** Why the text can't go in one line, or null if it can. */
    fun lineBreakProblem(text: String): String? =
        if ('\n' in text || '\r' in text) "has a line break in it. Set it again as one line." else null

    /** Why the text can't be saved in this quoting because of an `@`, or null if it can. */
    fun atSignProblem(text: String, style: QuoteStyle): String? = when {
        // Each index is tested on its own, so one reference anywhere in the text is enough to
        // refuse it.
        style == QuoteStyle.RAW && text.indices.any { EscapeChecker.isReferenceAt(text, it) } ->
            "holds an @ that a raw string reads as a reference. Use a normal string."
        else -> null
    }

    /**
     * The value to write back for committed text in this quoting: raw as typed,
     * a normal string escaped, a bare value quoted (a bare number stays bare).
     *
     * @param escapeAt `true` to also escape every `@` that would be read as a reference.
     */
    fun toLiteral(text: String, style: QuoteStyle, escapeAt: Boolean = false): String = when (style) {
        // Written as typed, because a raw string has no escapes; rawStringProblem must pass first.
        QuoteStyle.RAW -> text
        QuoteStyle.STRING -> escape(text, escapeAt)
        // A bare number such as -3 or 2.5 stays bare, while 2. or 1e5 does not match and is
        // quoted.
        QuoteStyle.ALONE ->
            if (text.matches(numberPattern)) text else "\"${escape(text, escapeAt)}\""
    }

    private fun escape(text: String, escapeAt: Boolean): String {
        val sb = StringBuilder()
        for (i in text.indices) {
            val c = text[i]
            // Quote, backslash and $ are always escaped, so "a$b" is written as a\$b and the
            // string reads back as typed.
            if (c in "\"\\\$" || (escapeAt && EscapeChecker.isReferenceAt(text, i))) sb.append('\\')
            sb.append(c)
        }
        return sb.toString()
    }
}
