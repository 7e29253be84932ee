/*
 * Groups bundle slots under an id and name, and flattens their units into one list in slot order.
 */
package elnonix

data class BundleChain(
    val id: String,
    val name: String,
    val slots: List<BundleSlot>
) {
    val items: List<BundleUnit> get() = slots.flatMap { it.units }
}
