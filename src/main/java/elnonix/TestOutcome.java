/*
 * Lists the three outcomes a test can have: passed, failed or skipped.
 */
package elnonix;

public enum TestOutcome {
    PASSED,
    FAILED,
    SKIPPED
}
