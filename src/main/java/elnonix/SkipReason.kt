/*
 * Models why a step did not run, and each case builds its own "not run:" message in describe.
 */
package elnonix

sealed interface SkipReason {
    fun describe(): String

    data object Cancelled : SkipReason {
        override fun describe() = "not run: run stopped"
    }

    data class BeforeStart(val startIndex: Int) : SkipReason {
        /**
         * startIndex is zero-based, so a start index of 2 shows as "step 3".
         */
        override fun describe() = "not run: run started from step ${startIndex + 1}"
    }

    data class RunIfNotMet(val condition: RunCondition, val why: String) : SkipReason {
        override fun describe() = "not run: run if ${describeCondition(condition)}, but $why"
    }

    data class Stopped(val failedName: String) : SkipReason {
        override fun describe() = "not run: stopped after \"$failedName\" failed"
    }
}
