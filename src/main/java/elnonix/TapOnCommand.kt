package elnonix

import ge.devtool.app.e2e.engine.E2eCommand

/** `tapOn(selector)`. */
class TapOnCommand(parsed: E2eCommand) : E2eCommand(parsed.name, parsed.args, parsed.block, parsed.location)
