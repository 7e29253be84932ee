package elnonix

/**
 * Finds, per source line, the spans inside raw (triple-quoted) and plain string literals.
 *
 * Raw literals may span lines, so that state is carried from one line to the next.
 * A `//` outside a literal ends the scan of its line.
 */
object StringLiteralScanner {
    /**
     * Returns one entry per '\n'-separated line. A '\r' stays part of the line.
     */
    fun literalRanges(source: String): List<LineSpans> {
        var inRaw = false
        return source.split('\n').map { line ->
            val startedInRaw = inRaw
            val raw = mutableListOf<IntRange>()
            val plain = mutableListOf<IntRange>()
            var rawStart = 0
            var i = 0
            while (i < line.length) {
                when {
                    // Inside a raw literal only the closing triple quote matters.
                    inRaw -> {
                        when {
                            // Escapes are not recognised in raw literals; the first triple quote
                            // closes one.
                            line.startsWith("\"\"\"", i) -> {
                                raw.add(rawStart until i)
                                inRaw = false
                                i += 3
                            }
                            else -> i++
                        }
                    }
                    line.startsWith("\"\"\"", i) -> {
                        inRaw = true
                        i += 3
                        rawStart = i
                    }
                    // A `//` inside a literal is never reached here, because literal spans are
                    // skipped first.
                    line.startsWith("//", i) -> i = line.length
                    line[i] == '"' -> {
                        val end = findStringEnd(line, i)
                        // The span includes both quote characters, for example 0 until 4 for "ab".
                        plain.add(i until end)
                        i = end
                    }
                    else -> i++
                }
            }
            // A raw literal still open runs to the end of the line.
            if (inRaw) raw.add(rawStart until line.length)
            // startsInRaw records the state at the line start, before this line's quotes
            // are scanned.
            LineSpans(raw = raw, quoted = plain, startsInRaw = startedInRaw)
        }
    }

    /** End of the plain string opening at [openIndex], exclusive; an unterminated one ends at the end of the line. */
    private fun findStringEnd(line: String, openIndex: Int): Int {
        var i = openIndex + 1
        while (i < line.length) {
            when (line[i]) {
                '\\' -> i += 2
                '"' -> return i + 1
                else -> i++
            }
        }
        return line.length
    }
}
