package elnonix

import java.io.File
import java.util.Comparator

/** Sorts `Pair<String, File>` by the path string (first element). */
internal class PairFirstComparator : Comparator<Pair<String, File>> {
    /**
     * Plain String order is case-sensitive, so "B.json" sorts before "a.json".
     */
    override fun compare(a: Pair<String, File>, b: Pair<String, File>): Int = compareValues(a.first, b.first)
}
