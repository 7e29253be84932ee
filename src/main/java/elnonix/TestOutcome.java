package elnonix;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Final state of a test: passed, failed or skipped.
 */
public enum TestOutcome {
    PASSED,
    FAILED,
    SKIPPED;

    private static final EnumEntries<TestOutcome> entries = EnumEntriesKt.enumEntries(values());
}
