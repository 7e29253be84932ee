package elnonix

/** A tag and how many times it is used. */
data class TagUse(val tag: String, val count: Int)
