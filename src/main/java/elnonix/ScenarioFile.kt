/*
 * Holds one scenario as a serializable record: its name, ordering, tags and run options, plus
 * lists of mocks, mock rules, steps and watchers.
 */
package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps encoded data independent of this class's package; properties with
 * defaults may be absent when decoding.
 */
@Serializable
@SerialName("ge.devtool.app.projectformat.folder.ScenarioFile")
public data class ScenarioFile(
  val name: String,
  val order: Int = 0,
  val tags: List<String> = emptyList(),
  val externalKey: String? = null,
  val newSession: Boolean = false,
  val accessibilityReport: Boolean = false,
  val deviceProfile: String? = null,
  val language: String? = null,
  val translationApp: String? = null,
  val mocks: List<String> = emptyList(),
  val mockRules: List<String> = emptyList(),
  val steps: List<StepEntry> = emptyList(),
  val watchers: List<WatcherEntry> = emptyList(),
)
