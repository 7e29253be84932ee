/*
 * Declares two execution modes, SCENARIO and CHAIN, with no attached behavior.
 */
package elnonix;

public enum ExecutionMode {
    SCENARIO,
    CHAIN
}
