package elnonix

import ge.devtool.app.model.DevicePlatform
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One device requirement for a preset: either a specific device pinned by
 * [serial], or a number of devices of [platform] given by [anyCount].
 *
 * @property platform platform of the required device(s).
 * @property serial serial of a specific device. Null = any device of [platform].
 * @property label informational; shown next to the serial in [describe].
 * @property anyCount when serial is null, the number of devices of [platform]
 *                    to require.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.model.PresetDevice")
data class PresetDevice(
    val platform: DevicePlatform,
    val serial: String? = null,
    val label: String? = null,
    val anyCount: Int? = null,
) {
    /**
     * Human-readable description.
     * Pinned: `label (serial)` or just `serial`.
     * Any: `any N platform` (e.g. `any 2 ios`); N defaults to 1 when [anyCount] is null.
     */
    fun describe(): String =
        if (serial != null) (label?.let { "$it ($serial)" } ?: serial)
        else {
            // A null anyCount counts as 1 here, so a pinned-less preset built without a count
            // still describes as a single device; anyCount is not range-checked, so 0 or negative
            // values print as given.
            val n = anyCount ?: 1
            "any $n ${platform.name.lowercase()}"
        }

    /**
     * True exactly when the requirement is satisfied by any device of platform rather than a
     * pinned one.
     */
    val hasNoSerial: Boolean get() = serial == null

    companion object {
        /**
         * Clears anyCount so a pinned requirement never also carries a count.
         */
        fun forSerial(platform: DevicePlatform, serial: String, label: String?): PresetDevice =
            PresetDevice(platform, serial = serial, label = label, anyCount = null)

        /**
         * Leaves serial and label null, so describe uses the any-count form.
         */
        fun forAnyCount(platform: DevicePlatform, count: Int): PresetDevice =
            PresetDevice(platform, serial = null, label = null, anyCount = count)
    }
}
