package elnonix

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How the resolved queue is distributed across the run's devices. */
@Serializable
@SerialName("ge.devtool.app.e2e.regression.split.RunSplit")
data class RunSplit(
    val mode: SplitMode,
    /** serial → plan file names; only meaningful in [SplitMode.MANUAL]. */
    val manual: Map<String, List<String>> = emptyMap(),
) {
    /**
     * The ready-made values share their instances; manual builds a new one for each assignment.
     */
    companion object {
        /** One shared queue, every device takes the next plan. */
        val SAME = RunSplit(SplitMode.SAME)

        /** Shared queue with the priority order rearranged. */
        val BALANCED = RunSplit(SplitMode.BALANCED)

        /** A per-device-list the user picked by hand. */
        fun manual(assignment: Map<String, List<String>>) =
            RunSplit(SplitMode.MANUAL, assignment)
    }
}
