package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Constants serialize by name, so renaming one breaks previously stored values.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.regression.split.SplitMode")
enum class SplitMode {
    /** One shared queue; every selected device runs the next plan. */
    SAME,

    /** One shared queue, reordered by priority (see [QueueSorter]). */
    BALANCED,

    /** Each device gets an explicit plan list (see [RunSplit.manual]). */
    MANUAL,
}
