package elnonix

// Builders for step ids and indexed keys.
object StepNames {
    // Step id in the form `step_<order>_<name>`.
    fun stepId(order: Int, name: String): String = "step_${order}_$name"

    // Key in the form `<order>_<name>`.
    fun indexedKey(order: Int, name: String): String = "${order}_$name"
}
