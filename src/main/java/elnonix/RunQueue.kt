package elnonix

/**
 * What the engine consumes: either one shared queue drained by the listed
 * devices, or explicit per-device plan lists.
 */
sealed interface RunQueue {
    /**
     * The serials are the devices that drain the single items list.
     */
    data class SharedQueue(val items: List<String>, val serials: List<String>) : RunQueue
    /**
     * Each serial runs only its own list.
     */
    data class PerDevice(val itemsBySerial: Map<String, List<String>>) : RunQueue
}
