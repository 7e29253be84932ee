package elnonix

import ge.devtool.app.model.DevicePlatform

/** An online device identified by its serial, tagged with its platform. */
data class OnlineDevice(val serial: String, val platform: DevicePlatform)
