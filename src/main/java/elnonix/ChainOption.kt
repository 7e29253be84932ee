package elnonix

import kotlinx.serialization.Serializable

/** An inline step of a scenario or chain: its label and its unit source. */
@Serializable
data class ChainOption(val inline: String, val flow: String)
