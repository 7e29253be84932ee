package elnonix

/** The prefixes that tell the kinds of step keys apart. */
object ScenarioRules {
    /** A chain slot that runs another chain. */
    fun isChainRef(key: String): Boolean = key.startsWith("chain::")

    /** An inline step, whose source is stored with the scenario or chain itself. */
    fun isDirectSource(id: String): Boolean = id.startsWith("inline::")

    /** A step key that names one unit directly. */
    fun isSingleFlowRef(id: String): Boolean = id.startsWith("flow::")
}
