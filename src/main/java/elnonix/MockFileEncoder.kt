package elnonix

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock

/**
 * Mock 와 그룹을 외부 파일 묶음으로 직렬화/역직렬화.
 *
 * **규칙별 파일(per-rule).** 각 모의 규칙 = `mocks/rules/<ruleName>.mock.json` 하나 +
 * 응답 본문이 있으면 해당 규칙 옆의 `<name>.body…` 파일. 규칙 이름의 슬래시 하나가 폴더
 * 하나이고, 중첩은 깊어도 된다.
 *
 * **그룹.** `mocks/groups/<groupName>.group.json` 에는 그룹에 포함된 규칙 이름 목록(`mockIds`)이 있다.
 */
object MockFileEncoder {

    /**
     * 인메모리 상태에서 파일 묶음을 빌드. 각 항목은 워크스페이스
     * 상대 경로 → 내용. [ruleNames] (rule id → 규칙 이름) 는 이전 빌드에서 배정된
     * 이름을 보존 — 그러면 규칙이 동일한 파일로 라운드트립된다; [groupNames] (group id → 이름) 도 동일.
     * 반환된 [Encoded] 에는 각각 id → 배정된 이름도 담긴다.
     *
     * @param rules         모의 규칙 목록
     * @param groups        그룹 목록
     * @param ruleNames     rule id → 디스크 규칙 이름 (이전 빌드) — 이름 보존
     * @param groupNames    group id → 디스크 이름 (이전 빌드) — 이름 보존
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

        // 각 규칙의 이름을 미리 계산(그룹 멤버십이 이를 참조한다).
        // 새 규칙의 이름은 레이블에서 파생되고, 이전 빌드의 이름([ruleNames])이 있으면 그대로 쓴다.
        val ruleName = buildFileNames(
            rules.map { it.id to mockLabel(it) },
            ruleNames,
            ".mock.json"
        )
        // getValue cannot fail here, because buildFileNames returns an entry for every rule id it
        // was given.
        rules.forEach { writeRuleFile(it, ruleName.getValue(it.id), files) }

        // 그룹 파일: 멤버 규칙의 이름 목록.
        val groupName = buildFileNames(
            groups.map { it.id to it.name },
            groupNames,
            ".group.json"
        )
        groups.forEach { group ->
            // 규칙 목록에 없는 멤버 id 는 건너뛴다.
            val mockTokens = group.mockIds.mapNotNull { ruleName[it] }
            // getValue is safe for the same reason: every group id was passed to buildFileNames.
            files["mocks/groups/${groupName.getValue(group.id)}.group.json"] =
                ProjectJson.encode(GroupDto.serializer(), GroupDto(mockIds = mockTokens))
        }
        return Encoded(files, ruleName, groupName)
    }

    /** [encode] 결과: 파일 묶음 + id → 배정된 규칙/그룹 이름. */
    data class Encoded(
        val files: Map<String, String>,
        val ruleNames: Map<String, String>,
        val groupNames: Map<String, String>
    )

    /**
     * 주어진 레이블 목록에 대해 id → 정제/유일 파일 이름을 배정.
     * [reuse] 에 있는 id 는 그 이름을 그대로 쓴다.
     */
    private fun buildFileNames(
        labeled: List<Pair<String, String>>,
        reuse: Map<String, String>,
        suffix: String
    ): Map<String, String> {
        // 재사용되는 이름은 이미 차지된 것으로 보고(소문자 + [suffix] 로 비교), 새 이름이 겹치지 않게 한다.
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

    /** 규칙의 가독성 레이블: 이름, 비어 있으면 `method url`. */
    private fun mockLabel(rule: NetworkMock): String {
        // A name that is only whitespace counts as empty and falls back to "method urlPattern",
        // e.g. "GET /api/users".
        val name = rule.name.trim()
        return name.ifEmpty { "${rule.method} ${rule.urlPattern}" }
    }

    /**
     * 규칙 하나를 `mocks/rules/<ruleName>.mock.json` 으로 출력. 응답 본문이
     * 있으면 규칙 옆의 `<name>.body…` 파일로 분리한다.
     */
    private fun writeRuleFile(r: NetworkMock, ruleName: String, files: MutableMap<String, String>) {
        // 재작성 규칙은 응답 필드를 뺀 형태로 저장한다.
        val mock = if (r.isRewrite) r.withoutResponse() else r
        // 본문 파일은 규칙 파일과 같은 폴더에 둔다.
        val bodyDir = ruleName.contains('/').let { nested ->
            if (nested) "mocks/rules/${ruleName.substringBeforeLast('/')}" else "mocks/rules"
        }
        // For "auth/login" the base is "login" and bodies go to "mocks/rules/auth"; a name with no
        // slash keeps the whole name as base.
        val base = ruleName.substringAfterLast('/')

        // 본문 파일 인덱스: 1 = 1차 응답, 후속 단계는 2..N.
        fun body(ruleBody: String, index: Int): String? {
            // An empty body writes no file and leaves bodyFile null, so on reading null stands
            // for an empty body.
            if (ruleBody.isEmpty()) return null    // 빈 본문은 파일 없음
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
        // 후속 단계의 본문도 같은 방식으로 파일로 분리된다.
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

    // ──────────────────── 디코딩 ────────────────────

    /** 그룹 이름 → 그룹 파일의 워크스페이스 상대 경로. */
    fun groupFilePath(name: String): String = "mocks/groups/$name.group.json"

    /** 그룹 파일에서 멤버 규칙 이름 목록을 읽는다. 형식이 잘못되었으면 null. */
    fun readGroupMockIds(json: String): List<String>? =
        try {
            // Only IllegalArgumentException is caught; any other exception from decoding still
            // propagates to the caller.
            ProjectJson.decode(GroupDto.serializer(), json).mockIds
        } catch (e: IllegalArgumentException) {
            null
        }

    /** [decode] 결과. */
    data class Decoded(
        val mocks: List<NetworkMock>,
        val groups: List<MockGroup>,
        val problems: List<String>,
        val files: Set<String>,
        val ruleFiles: Map<String, Set<String>>,
        val unreadableRules: Set<String>,
        val unreadableGroups: Set<String>
    )

    /** 로드된 파일 묶음을 인메모리 모델로 변환. */
    fun decode(files: Map<String, String>): Decoded = RuleLoader(files).load()
}
