package elnonix;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Selects how flows are run: as a scenario or as a chain.
 */
public enum ExecutionMode {
    SCENARIO,
    CHAIN;

    private static final EnumEntries<ExecutionMode> entries = EnumEntriesKt.enumEntries(values());
}
