package elnonix

object QueueSorter {
    /**
     * Stably reorders plan filenames for the BALANCED split.
     *
     * Plans missing from [priority] keep their relative order at the front;
     * the others follow by descending priority value, ties by original position.
     */
    fun sortByPriority(
        files: List<String>,
        priority: Map<String, Long>,
    ): List<String> {
        // The indexed wrapper carries the original position through sortedWith
        // so ties resolve by index, not by sort stability.
        val unprioritizedFirst = Comparator<IndexedValue<String>> { a, b ->
            (priority.containsKey(a.value)).compareTo(priority.containsKey(b.value))
        }
        // Plans without a priority compare lower (false before true) and stay ahead of all
        // prioritized plans. The ?: 0L fallback only applies to pairs that are both unprioritized.
        val byPriority = Comparator<IndexedValue<String>> { a, b ->
            val n = unprioritizedFirst.compare(a, b)
            // The arguments are swapped to get descending order. For example, priorities 5 and 2
            // place 5 first.
            if (n != 0) n else (priority[b.value] ?: 0L).compareTo(priority[a.value] ?: 0L)
        }
        val byIndex = Comparator<IndexedValue<String>> { a, b ->
            val by = byPriority.compare(a, b)
            // Equal keys fall back to the original index, so the result never depends on the sort
            // algorithm.
            if (by != 0) by else a.index.compareTo(b.index)
        }
        return files.withIndex().sortedWith(byIndex).map { it.value }
    }
}
