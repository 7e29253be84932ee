package elnonix

/** Limits offered for runs. */
object RunLimits {
    /** The maxRuns choices for a watcher, ascending; 5 is the default. */
    val RunLimitOptions: List<Int> = listOf(1, 2, 3, 5, 10)
}
