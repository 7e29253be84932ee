/*
 * Maps each RunCondition to the short lowercase phrase that SkipReason.RunIfNotMet puts in its
 * message.
 */
package elnonix

fun describeCondition(condition: RunCondition): String = when (condition) {
    RunCondition.ALWAYS -> "always"
    RunCondition.IF_PREVIOUS_PASSED -> "previous passed"
    RunCondition.IF_PREVIOUS_FAILED -> "previous failed"
    RunCondition.IF_ANY_FAILED -> "any failed"
    RunCondition.IF_ALL_PASSED -> "all passed"
}
