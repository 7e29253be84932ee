package elnonix

import kotlin.ranges.IntRange

/** One line's ranges of raw strings and of normal quoted strings, and whether the line starts inside a raw string. */
data class LineSpans(val raw: List<IntRange>, val quoted: List<IntRange>, val startsInRaw: Boolean)
