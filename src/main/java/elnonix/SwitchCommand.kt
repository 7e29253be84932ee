package elnonix

import ge.devtool.app.e2e.engine.E2eCommand

/** `setLanguage("Spanish", app = "Shop")`: [language] is "" when none is given, [app] null when none is named. */
data class SwitchCommand(val language: String, val app: String?, private val parsed: E2eCommand) :
    E2eCommand(parsed.name, parsed.args, parsed.block, parsed.location)
