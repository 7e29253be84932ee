package ge.devtool.app.e2e.engine.ds

/** A call into a functions unit that cannot be expanded, or a functions unit that does not read. */
class DsFunctionException(message: String) : IllegalArgumentException(message)
