package elnonix

import ge.devtool.app.e2e.engine.E2eCommand

/** `launchApp(…, clearState = true)`: the step that starts the app, [active] when it clears state first. */
data class ToggleCommand(val active: Boolean, private val parsed: E2eCommand) :
    E2eCommand(parsed.name, parsed.args, parsed.block, parsed.location)
