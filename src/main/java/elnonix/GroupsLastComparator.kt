package elnonix

import java.util.Comparator

/** Sorts paths under `mocks/groups/` before all other paths. */
internal class GroupsLastComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val aIsGroup = a.startsWith("mocks/groups/")
        val bIsGroup = b.startsWith("mocks/groups/")
        // Swapped arguments put group paths first; same-kind paths compare equal.
        return compareValues(bIsGroup, aIsGroup) // groups first (true > false)
    }
}
