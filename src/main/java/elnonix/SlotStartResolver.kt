package elnonix

/** Resolves each step slot's continuation/clear start flags, display name, and retry flagging. */
internal object SlotStartResolver {

    /**
     * Neither a continuation nor a clear-state start.
     */
    val defaultSlot = SlotStart(isContinuation = false, clearState = false)

    /** The slot start for [scenario], taking the scenario's own new-session flag into account. */
    fun slotStartFor(scenario: ScenarioSpec, config: PipelineStepConfig, reset: Boolean): SlotStart =
        slotStartFromFlags(scenario.restart, config, reset)

    /**
     * Exactly one of three outcomes: continuation, static new session, or clear-state; reset alone
     * yields neither flag set.
     */
    fun slotStartFromFlags(
        chainedStartsNewSession: Boolean,
        config: PipelineStepConfig,
        reset: Boolean,
    ): SlotStart {
        // A reset overrides any new-session flag, so a reset slot is never static and never a
        // continuation.
        val static = !reset && (config.startsNewSession || chainedStartsNewSession)
        // Only an explicit true counts; null and false both leave the state switch alone.
        val dynamic = config.clearState == true
        // With no reset, no new-session flag and clearState null, the slot is a continuation,
        // (true, false). A reset with clearState true gives (false, true). A static start gives
        // (false, clearState).
        return SlotStart(
            isContinuation = !reset && !static && !dynamic,
            clearState = dynamic,
        )
    }

    /**
     * The copied config sets clearState true only when markers exist and the slot clears state.
     * Otherwise it is null, so the name's own filter decides. The attempt starts fresh only with
     * markers on a non-continuation slot.
     */
    fun resolveDisplayName(
        possiblyPipeline: String,
        config: PipelineStepConfig,
        attempt: Int,
        hasMarkers: Boolean,
        slotStart: SlotStart,
    ): String = resolveNameForAttempt(
        possiblyPipeline,
        config.copy(clearState = if (hasMarkers && slotStart.clearState) true else null),
        attempt,
        hasMarkers && !slotStart.isContinuation,
    )

    /**
     * Keeps the resolved name when the attempt starts fresh, or when a retry attempt is forced into a new
     * session; otherwise the filter commands are stripped from the name.
     */
    private fun resolveNameForAttempt(
        possiblyPipeline: String,
        config: PipelineStepConfig,
        attempt: Int,
        startFresh: Boolean,
    ): String {
        val resolved = resolveName(possiblyPipeline, config)
        // This checks the original name, not the resolved one, for the filter's state.
        val forceContinueName = isForced(config, possiblyPipeline)
        // A first attempt of a continuation slot gets the filter stripped. A retry with
        // startsNewSession keeps it.
        return when {
            // A retry (attempt > 0) keeps the filter when the step is forced into a new session; a
            // first attempt keeps it only when starting fresh.
            startFresh || (attempt > 0 && forceContinueName) -> resolved
            else -> E2eCommandFilter.stripFilterCommands(resolved)
        }
    }

    /** Whether this attempt starts a new session, either by config or by its resolved state switch. */
    private fun isForced(config: PipelineStepConfig, possiblyPipeline: String): Boolean =
        config.startsNewSession || resolveFlag(config, possiblyPipeline)

    /** The state switch this attempt uses: explicit flag, else the filter in the name. */
    private fun resolveFlag(config: PipelineStepConfig, possiblyPipeline: String): Boolean =
        config.clearState ?: E2eCommandFilter.isFilterActive(possiblyPipeline)

    /** Applies the explicit clear-state flag to the name's filter command, if one is set. */
    private fun resolveName(possiblyPipeline: String, config: PipelineStepConfig): String =
        config.clearState?.let { E2eCommandFilter.setFilterActive(possiblyPipeline, it) } ?: possiblyPipeline

    /** The chain start for one slot: does it continue the session, and reset the scenario's state switch first? */
    data class SlotStart(val isContinuation: Boolean, val clearState: Boolean)
}
