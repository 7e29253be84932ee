package elnonix

/** A profile read by an import, with the line and unit it was read from. */
data class ImportedProfile(val profile: Profile?, private val line: Int, private val unitName: String?) {
    /** Where the reading came from. */
    fun describeLocation(): String = "line $line" + unitName?.let { " of '$it'" }.orEmpty()
}
