/*
 * Holds one scenario's review results; it has no findings only when the lint list and all four
 * advice lists are empty.
 */
package elnonix

data class ScenarioReview(
    val scenarioName: String,
    val lint: List<UnitLint>,
    val duplicates: List<String>,
    val placement: List<String>,
    val resetLoops: List<String>,
    val dialogDismissal: List<String>
) {
    fun collectAllFindings(): List<String> = duplicates + placement + resetLoops + dialogDismissal
    fun hasNoFindings(): Boolean = lint.isEmpty() && collectAllFindings().isEmpty()
}
