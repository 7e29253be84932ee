package elnonix

import ge.devtool.app.e2e.engine.DsKind

/** The external key a flow names for itself; [value] is null when it names none. */
class Selector(val value: String?) {
    /**
     * Only top-level statements are read, so an externalKey nested in a block is ignored. The
     * first string or raw argument is taken, skipping others.
     */
    companion object {
        /** The string argument of the first top-level `externalKey("…")` statement of [source]. */
        fun fromSource(source: String): Selector = Selector(
            AppRegistry.parseCommands(source).firstOrNull { it.name == "externalKey" }
                ?.args?.firstOrNull { it.kind == DsKind.STRING || it.kind == DsKind.RAW }
                ?.let(CommandTools::tokenText),
        )
    }
}
