package elnonix

import ge.devtool.app.e2e.engine.E2eCommand

/** `dismissInterruptingDialogs(true/false)`: [isInterrupting] turns dismissing on; no argument means on. */
class DismissCommand(val isInterrupting: Boolean, parsed: E2eCommand) :
    E2eCommand(parsed.name, parsed.args, parsed.block, parsed.location)
