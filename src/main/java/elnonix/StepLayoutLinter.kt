package elnonix

/**
 * Step-layout checks: where units live and which units look like shared
 * steps.
 *
 * ### Folder names must add meaning
 * A folder in a unit's package path that is named after the unit's own
 * module adds nothing; a folder per screen or step group is suggested
 * instead.
 *
 * ### Scenario steps should be shared steps
 * A unit outside a shared module is reported when either
 *  - it is referenced from scenarios in **three or more modules**, or
 *  - its name carries a step word (launch, login, "open the ... tab",
 *    permissions).
 * The suggested fix is reuse or a move into a shared module (`move_flow`).
 */
object StepLayoutLinter {

    fun lintScenarios(units: List<ReviewUnit>, project: ReviewProject): List<String> {
        // Flagged units are skipped by both checks.
        val flows = units.filter { !it.isFlowFlagged }.map { it.flow }
        // Units in the same folder give the same folder text, so duplicates collapse; shared-step
        // warnings stay one per unit.
        return flows.mapNotNull { folderWarning(it, project) }.distinct() +
            flows.mapNotNull { sharedStepWarning(it, project) }
    }

    private fun folderWarning(flow: E2eFlow, project: ReviewProject): String? {
        // A unit whose module has no title is not reported.
        val title = project.findSquadTitle(flow.squadId) ?: return null
        val folders = packageFolderNames(flow.packageId, project.packages)
        // The match ignores case, so a folder "Payments" under module "payments" is reported.
        if (folders.none { it.equals(title, ignoreCase = true) }) return null
        return "Folder $title/units/${folders.joinToString("/")} is named " +
            "after its module: the folder adds nothing. Use a folder per " +
            "screen or step group (move_flow), or the module's Units."
    }

    /** Step words that mark a unit as a likely shared step. */
    private val sharedStepPattern = Regex(
        """\b(launch|log ?in|sign ?in|passcode|pin ?code|permissions?|""" +
            """open .*tab|.*tab open)\b""",
        RegexOption.IGNORE_CASE,
    )

    private fun sharedStepWarning(flow: E2eFlow, project: ReviewProject): String? {
        val title = project.findSquadTitle(flow.squadId) ?: return null
        if (SharedPathFilter.isShared(title)) return null
        // Modules are counted by distinct scenario squad; scenarios without a squad are left out.
        val usingModules = project.scenarios
            .filter { flow.id in it.flowIds }
            .mapNotNull { it.squadId }
            .toSet()
        val why = when {
            // The usage count is tested before the name pattern, so a unit that meets both gets
            // the usage reason.
            usingModules.size >= 3 ->
                "is used by scenarios in ${usingModules.size} modules"
            sharedStepPattern.containsMatchIn(flow.name) ->
                "looks like a step many features share"
            else -> return null
        }
        // With a shared module the advice is to move the unit there; otherwise creating one is
        // suggested.
        val fix = project.findSharedSquad()?.let { "reuse or move it to ${it.name} (move_flow)" }
            ?: "create a shared module, often named common, for such steps"
        return "Unit \"${flow.name}\" in $title $why: $fix."
    }

    /** Folder names from the topmost ancestor down to the package [start]. */
    private fun packageFolderNames(start: String?, packages: List<FlowPackage>): List<String> {
        // A parentId that matches no package ends the chain at that level.
        val byId = packages.associateBy { it.id }
        return generateSequence(start?.let { byId[it] }) { it.parentId?.let { id -> byId[id] } }
            .take(64) // at most 64 levels, so a parentId cycle cannot loop forever
            .map { it.name }
            .toList()
            .reversed()
    }
}
