package elnonix

/**
 * Turns a preset's device list into concrete devices to run on.
 *
 * A [PresetDevice] with a serial names exactly one device; one without
 * selects any online device of its platform, not claimed by another entry
 * of the same preset. Entries the online devices cannot satisfy are
 * recorded as notes instead of being retargeted onto a different device.
 */
object PresetResolver {
    /**
     * Ready always carries at least one device. If no entry matches any online device, the result
     * is Unavailable, whatever notes were collected.
     */
    fun resolve(preset: RunPreset, online: List<OnlineDevice>): DeviceReadiness {
        val selection = SelectionState(online, preset.devices)
        val resolved = buildList {
            // Entries are handled in preset order, so an earlier platform entry takes the first
            // free matching devices. distinctBy keeps the first occurrence when two serial entries
            // name the same device.
            for (wanted in preset.devices) addAll(selection.selectFor(wanted))
        }.distinctBy { it.serial }

        if (resolved.isEmpty()) {
            // An empty device list still yields a readable message rather than an empty string.
            val wanted = preset.devices.joinToString { it.describe() }.ifEmpty { "none set" }
            return DeviceReadiness.Unavailable(
                "None of the devices of preset \"${preset.name}\" is online: $wanted."
            )
        }
        return DeviceReadiness.Ready(
            devices = resolved,
            split = preset.split,
            notes = selection.notes,
            retries = preset.retries,
            failFast = preset.failFast,
        )
    }

    private class SelectionState(
        private val devices: List<OnlineDevice>,
        presetDevices: List<PresetDevice>,
    ) {
        /**
         * Every explicit serial is claimed up front, even one listed after a platform entry, so
         * platform entries never take a device another entry names.
         */
        private val claimedSerials: MutableSet<String> =
            presetDevices.mapNotNull { it.serial }.toHashSet()
        val notes: MutableList<String> = mutableListOf()

        fun selectFor(device: PresetDevice): List<OnlineDevice> {
            // Serial entries skip the claimed check; they always get their own device when it is
            // online.
            device.serial?.let { serial ->
                val found = devices.firstOrNull { it.serial == serial }
                if (found == null) notes += "${device.describe()} is not online; skipped"
                return listOfNotNull(found)
            }
            // A missing count means one device; a count of 0 selects nothing and adds no note.
            val wanted = device.anyCount ?: 1
            val matching = devices
                .filter { it.platform == device.platform && it.serial !in claimedSerials }
                .take(wanted)
            claimedSerials += matching.map { it.serial }
            // A shortfall is noted, but the devices that were found are still used.
            if (matching.size < wanted) {
                notes += "${device.describe()}: ${matching.size} online"
            }
            return matching
        }
    }
}
