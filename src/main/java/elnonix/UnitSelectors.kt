/*
 * Pairs a flow with its ordered selectors and a set copy for overlap checks.
 */
package elnonix

class UnitSelectors(
    val descriptor: E2eFlow,
    val selectors: List<String>,
) {
    val selectorSet: Set<String> = selectors.toSet()
}
