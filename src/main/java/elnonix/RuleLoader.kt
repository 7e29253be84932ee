/*
 * Builds decoded mock rules and groups from an in-memory map of project paths to file text. load
 * parses every rule file before any group file, because parseGroup reads the failedRules set that
 * parseRule fills. Each parse catches IllegalArgumentException, records a one-line problem and
 * yields null, so the remaining files still load. Successful parses add their files to
 * loadedPaths, and each rule's own files go to sourcesByRule. The collections live on the
 * instance, so a second load call appends to what the first one filled.
 */
package elnonix

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockResponseStep
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.model.RequestRewrite
import ge.devtool.app.model.StreamScript

/**
 * Loads rules, groups and file-expanded bodies. Failures are collected per rule/group, so one
 * broken file never sinks the set.
 */
class RuleLoader(private val files: Map<String, String>) {
    private val problems = mutableListOf<String>()
    private val loadedPaths = mutableSetOf<String>()
    /**
     * Rule id to its rule file plus any body files it read.
     */
    private val sourcesByRule = mutableMapOf<String, Set<String>>()
    private val failedRules = mutableSetOf<String>()
    private val failedGroups = mutableSetOf<String>()

    fun load(): MockFileEncoder.Decoded {
        // An id is the path under mocks/rules without the suffix, so
        // mocks/rules/auth/login.mock.json becomes auth/login; LinkedHashMap keeps the sorted file
        // order.
        val mocks = listFiles("mocks/rules", ".mock.json")
            .mapNotNull { path -> parseRule(path)?.let { baseName(path, "mocks/rules", ".mock.json") to it } }
            .toMap(LinkedHashMap())
        val groups = listFiles("mocks/groups", ".group.json").mapNotNull { parseGroup(it, mocks.keys) }
        // Mocks come in the order the groups list them; rules no group claims follow after.
        val ordered = groups.flatMap { it.mockIds }.distinct()
            .filter { it in mocks }
            .let { it + (mocks.keys - it.toSet()) }
            .map { mocks.getValue(it) }
        return MockFileEncoder.Decoded(ordered, groups, problems, loadedPaths, sourcesByRule, failedRules, failedGroups)
    }

    /** Files under [dir] ending in [suffix], sorted case-insensitively. */
    private fun listFiles(dir: String, suffix: String): List<String> = files.keys
        .filter { it.startsWith("$dir/") && it.endsWith(suffix) }
        .sortedWith(String.CASE_INSENSITIVE_ORDER)

    /** Path relative to [dir] without [suffix]; used as the rule or group id. */
    private fun baseName(path: String, dir: String, suffix: String): String =
        path.removePrefix("$dir/").removeSuffix(suffix)

    private fun parseRule(path: String): NetworkMock? {
        val name = baseName(path, "mocks/rules", ".mock.json")
        // Body files read for this rule alone; they reach loadedPaths only if the whole rule
        // succeeds.
        val loaded = mutableListOf<String>()
        return try {
            // Errors from the require checks here and in resolveBody are IllegalArgumentException
            // and land in the catch below.
            val dto = ProjectJson.decode(RuleDto.serializer(), files.getValue(path))
            require(dto.kind in NetworkMock.KINDS) {
                "unknown kind \"${dto.kind}\" (${NetworkMock.KINDS.joinToString()})"
            }
            // Directory of the rule file, against which bodyFile names are resolved.
            val dir = path.substringBeforeLast('/')
            NetworkMock(
                name = name,
                jsonName = name.substringAfterLast('/'),
                id = name,
                urlPattern = dto.url,
                requestBodyContains = dto.bodyContains,
                status = dto.status,
                headersText = dto.headers,
                body = resolveBody(dir, dto.body, dto.bodyFile, loaded),
                tags = dto.tags,
                followUps = dto.followUps.map {
                    MockResponseStep(
                        afterCalls = it.afterCalls,
                        status = it.status,
                        headersText = it.headers,
                        body = resolveBody(dir, it.body, it.bodyFile, loaded),
                    )
                },
                method = dto.method,
                kind = dto.kind,
                stream = dto.stream,
                rewrite = if (dto.kind == "rewrite") dto.rewrite else null,
            ).also {
                // Reached only after construction succeeds, so a failed rule adds no paths.
                loadedPaths += path
                loadedPaths += loaded
                sourcesByRule[name] = (listOf(path) + loaded).toSet()
            }
        } catch (e: IllegalArgumentException) {
            failedRules += name
            // Only the first line of the message is kept; a null message becomes "not readable".
            reportError("$path: ${e.message?.lineSequence()?.firstOrNull() ?: "not readable"}")
        }
    }

    private fun parseGroup(path: String, mockIds: Set<String>): MockGroup? {
        val name = baseName(path, "mocks/groups", ".group.json")
        val dto = try {
            ProjectJson.decode(GroupDto.serializer(), files.getValue(path))
        } catch (e: IllegalArgumentException) {
            failedGroups += name
            return reportError("$path: ${e.message?.lineSequence()?.firstOrNull() ?: "not readable"}")
        }
        // Duplicates are removed first, so each missing id is reported once.
        val ids = dto.mockIds.distinct()
        // A member whose own rule file failed counts as found; its error is already reported.
        val (found, missing) = ids.partition { it in mockIds || it in failedRules }
        missing.forEach { problems += "$path: no rule \"$it\" in mocks/rules" }
        // The group file counts as loaded even when some members are missing.
        loadedPaths += path
        return MockGroup(name, name, mockIds = found)
    }

    /** Inline body, or the content of a file beside the rule; giving both is an error. */
    private fun resolveBody(dir: String, body: String?, bodyFile: String?, loaded: MutableList<String>): String {
        // Giving neither field yields an empty body.
        require(!(body != null && bodyFile != null)) { "has both body and bodyFile" }
        if (bodyFile == null) return body.orEmpty()
        // The body file must sit in the rule's own directory.
        require('/' !in bodyFile && '\\' !in bodyFile) { "bodyFile \"$bodyFile\" must be a file beside the rule" }
        val content = files["$dir/$bodyFile"] ?: throw IllegalArgumentException("body file \"$bodyFile\" not found")
        loaded += "$dir/$bodyFile"
        // File bodies get their newlines normalized; inline bodies are returned unchanged.
        return BodyDecoder.normalizeNewlines(content)
    }

    /**
     * The Nothing? return type lets callers write return reportError(...) from any function whose
     * return type is nullable.
     */
    private fun reportError(message: String): Nothing? {
        problems += message
        return null
    }
}
