package elnonix

import ge.devtool.app.e2e.engine.E2eCommand

/** `tap(selector) { steps }`: a tap with the steps nested in it. */
class TapCommand(parsed: E2eCommand) : E2eCommand(parsed.name, parsed.args, parsed.block, parsed.location) {
    /** The nested steps; empty without a block. */
    val followUps: List<E2eCommand> get() = block.orEmpty()
}
