package elnonix

/** Either the ready devices with their run settings, or the reason none are available. */
sealed interface DeviceReadiness {
    data class Ready(
        val devices: List<OnlineDevice>,
        val split: SplitMode,
        val notes: List<String>,
        val retries: Int,
        val failFast: Boolean,
    ) : DeviceReadiness

    /**
     * Returned instead of a Ready with an empty device list, carrying a reason.
     */
    data class Unavailable(val reason: String) : DeviceReadiness
}
