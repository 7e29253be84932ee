package elnonix

/** Get all unit IDs from a list of Watchers */
fun getUnitIds(watchers: List<WatcherRef>): List<String> {
    // Keeps input order and any repeated IDs; an empty list gives an empty list.
    return watchers.map { it.unitId }
}
