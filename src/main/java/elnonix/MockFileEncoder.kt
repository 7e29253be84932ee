package elnonix

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock

/**
 * Serializes/deserializes mocks and groups to and from a bundle of external files.
 *
 * **Per-rule files.** Each mock rule = one `mocks/rules/<ruleName>.mock.json` +
 * a `<name>.body…` file next to that rule if it has a response body. Each slash in the rule name is one folder,
 * and nesting can be as deep as needed.
 *
 * **Groups.** `mocks/groups/<groupName>.group.json` holds the list of names of the rules in the group (`mockIds`).
 */
object MockFileEncoder {

    /**
     * Builds the file bundle from the in-memory state. Each entry is a workspace-
     * relative path → content. [ruleNames] (rule id → rule name) keeps the names assigned
     * by a previous build — so a rule round-trips to the same file; the same goes for [groupNames] (group id → name).
     * The returned [Encoded] also holds id → assigned name for each of them.
     *
     * @param rules         list of mock rules
     * @param groups        list of groups
     * @param ruleNames     rule id → rule name on disk (previous build) — keeps names
     * @param groupNames    group id → name on disk (previous build) — keeps names
     */
    fun encode(
        rules: List<NetworkMock>,
        groups: List<MockGroup>,
        ruleNames: Map<String, String> = emptyMap(),
        groupNames: Map<String, String> = emptyMap()
    ): Encoded {
        // LinkedHashMap keeps insertion order, so files come out as rule files, then their bodies,
        // then group files, in input order.
        val files = LinkedHashMap<String, String>()

        // Compute each rule's name up front (group membership refers to it).
        // A new rule's name is derived from its label; if there is a name from a previous build ([ruleNames]), it is used as is.
        val ruleName = buildFileNames(
            rules.map { it.id to mockLabel(it) },
            ruleNames,
            ".mock.json"
        )
        // getValue cannot fail here, because buildFileNames returns an entry for every rule id it
        // was given.
        rules.forEach { writeRuleFile(it, ruleName.getValue(it.id), files) }

        // Group files: the list of member rule names.
        val groupName = buildFileNames(
            groups.map { it.id to it.name },
            groupNames,
            ".group.json"
        )
        groups.forEach { group ->
            // Member ids that are not in the rule list are skipped.
            val mockTokens = group.mockIds.mapNotNull { ruleName[it] }
            // getValue is safe for the same reason: every group id was passed to buildFileNames.
            files["mocks/groups/${groupName.getValue(group.id)}.group.json"] =
                ProjectJson.encode(GroupDto.serializer(), GroupDto(mockIds = mockTokens))
        }
        return Encoded(files, ruleName, groupName)
    }

    /** Result of [encode]: the file bundle + id → assigned rule/group name. */
    data class Encoded(
        val files: Map<String, String>,
        val ruleNames: Map<String, String>,
        val groupNames: Map<String, String>
    )

    /**
     * Assigns id → sanitized, unique file name for the given list of labels.
     * An id found in [reuse] keeps that name as is.
     */
    private fun buildFileNames(
        labeled: List<Pair<String, String>>,
        reuse: Map<String, String>,
        suffix: String
    ): Map<String, String> {
        // Reused names count as already taken (compared in lowercase + [suffix]), so new names do not collide with them.
        val taken = labeled.mapNotNullTo(HashSet()) { (id, _) ->
            reuse[id]?.let { "$it$suffix".lowercase() }
        }
        /**
         * A reused name is returned as is, even if a fresh name already claimed it; only fresh
         * names are checked against taken. Example: reuse gives "login", so "login.mock.json" is
         * taken and a new rule labelled "Login" gets a different unique name.
         */
        return labeled.associate { (id, label) ->
            id to (reuse[id] ?: ProjectFiles.uniqueName(ProjectFiles.sanitizeName(label), taken, suffix))
        }
    }

    /** Readable label for a rule: its name, or `method url` if the name is empty. */
    private fun mockLabel(rule: NetworkMock): String {
        // A name that is only whitespace counts as empty and falls back to "method urlPattern",
        // e.g. "GET /api/users".
        val name = rule.name.trim()
        return name.ifEmpty { "${rule.method} ${rule.urlPattern}" }
    }

    /**
     * Writes one rule as `mocks/rules/<ruleName>.mock.json`. If it has a response
     * body, the body is split out into a `<name>.body…` file next to the rule.
     */
    private fun writeRuleFile(r: NetworkMock, ruleName: String, files: MutableMap<String, String>) {
        // A rewrite rule is saved without its response fields.
        val mock = if (r.isRewrite) r.withoutResponse() else r
        // Body files go in the same folder as the rule file.
        val bodyDir = ruleName.contains('/').let { nested ->
            if (nested) "mocks/rules/${ruleName.substringBeforeLast('/')}" else "mocks/rules"
        }
        // For "auth/login" the base is "login" and bodies go to "mocks/rules/auth"; a name with no
        // slash keeps the whole name as base.
        val base = ruleName.substringAfterLast('/')

        // Body file index: 1 = first response, follow-up steps are 2..N.
        fun body(ruleBody: String, index: Int): String? {
            // An empty body writes no file and leaves bodyFile null, so on reading null stands
            // for an empty body.
            if (ruleBody.isEmpty()) return null    // no file for an empty body
            val (content, extension) = BodyDecoder.toFileContent(ruleBody)
            // The first body is "<base>.body<ext>"; the follow-up at list index 0 gets index 2,
            // giving "<base>.body.2<ext>", so the two never share a file name.
            val fileName = if (index == 1) "$base.body$extension" else "$base.body.$index$extension"
            files["$bodyDir/$fileName"] = content
            return fileName
        }

        // When the rule is a rewrite, withoutResponse has already been applied, so its body is
        // taken from that stripped copy.
        val relBody = body(mock.body, 1)
        // Follow-up step bodies are split out into files the same way.
        val steps = mock.followUps.mapIndexed { idx, f ->
            ResponseStep(
                afterCalls = f.afterCalls,
                status = f.status,
                headers = f.headersText,
                bodyFile = body(f.body, idx + 2)
            )
        }
        // A rewrite stores its [rewrite] rules; other mocks store none.
        val dto = RuleDto(
            url = mock.urlPattern,
            method = mock.method,
            bodyContains = mock.requestBodyContains,
            kind = mock.kind,
            status = mock.status,
            headers = mock.headersText,
            bodyFile = relBody,
            tags = mock.tags,
            followUps = steps,
            stream = mock.stream,
            rewrite = if (mock.isRewrite) mock.rewrite else null
        )
        // `mocks/rules/<dir>/<name>.mock.json`
        files["mocks/rules/$ruleName.mock.json"] = ProjectJson.encode(RuleDto.serializer(), dto)
    }

    // ──────────────────── Decoding ────────────────────

    /** Group name → workspace-relative path of the group file. */
    fun groupFilePath(name: String): String = "mocks/groups/$name.group.json"

    /** Reads the list of member rule names from a group file. null if the format is invalid. */
    fun readGroupMockIds(json: String): List<String>? =
        try {
            // Only IllegalArgumentException is caught; any other exception from decoding still
            // propagates to the caller.
            ProjectJson.decode(GroupDto.serializer(), json).mockIds
        } catch (e: IllegalArgumentException) {
            null
        }

    /** Result of [decode]. */
    data class Decoded(
        val mocks: List<NetworkMock>,
        val groups: List<MockGroup>,
        val problems: List<String>,
        val files: Set<String>,
        val ruleFiles: Map<String, Set<String>>,
        val unreadableRules: Set<String>,
        val unreadableGroups: Set<String>
    )

    /** Converts a loaded file bundle into the in-memory model. */
    fun decode(files: Map<String, String>): Decoded = RuleLoader(files).load()
}
